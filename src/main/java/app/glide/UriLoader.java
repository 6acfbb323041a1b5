/*
 * Lets http and https Uris load through whatever URL-model stream loader the multi factory
 * registers. handles accepts only those two schemes. buildLoadData wraps the Uri's string form in
 * a URL model and passes width, height and options to the delegate unchanged, returning its result
 * as is, null included.
 */
package app.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.net.Uri;


import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


/**
 * Converts http and https {@code Uri}s to URL models and delegates the remaining work
 * to a URL stream loader.
 */
public class UriLoader implements ModelLoader<Uri, InputStream> {

  @SuppressWarnings("WeakerAccess")
  public static class UriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

    @Override
    public void teardown() {
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // The delegate is resolved from the registry when the loader is built, so it is whichever
      // URL-model stream loader is registered at that point.
      return new UriLoader(multiFactory.build(GlideUrl.class, InputStream.class));
    }
  }

  /**
   * Matching is exact and case sensitive, so a scheme of "HTTP" is rejected; a Uri with no scheme
   * gives a null from getScheme, which contains reports as absent.
   */
  private static final Set<String> supportedSchemes = Collections.unmodifiableSet(
    new HashSet<String>(Arrays.asList(
      "http", "https")));

  private final ModelLoader<GlideUrl, InputStream> urlLoader;

  public UriLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
    this.urlLoader = urlLoader;
  }

  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(Uri model, int width, int height,
                                Options options) {
    // Uses the full text of the Uri, including query and fragment, as the URL string.
    return urlLoader.buildLoadData(new GlideUrl(model.toString()), width, height, options);
  }

  @Override
  public boolean handles(Uri uri) {
    return supportedSchemes.contains(uri.getScheme());
  }
}
