/*
 * Lets Glide load http and https Uris by turning each into a GlideUrl and passing it to the loader
 * Glide has for GlideUrl. UrlLoaderFactory gets that loader from the MultiModelLoaderFactory when
 * it builds, and width, height and options are passed on unchanged.
 */
package app.uri;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.Options;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


/**
 * Loads data for Uris with the http or https scheme by passing them as {@link GlideUrl}s to another
 * {@link ModelLoader}.
 */
public class UrlUriLoader <Data> implements ModelLoader<Uri, Data> {

  /**
   * Matched exactly and case-sensitively against the Uri's scheme.
   */
  private static final Set<String> schemes =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("http", "https")));

  private final ModelLoader<GlideUrl, Data> modelLoader;

  public UrlUriLoader(ModelLoader<GlideUrl, Data> modelLoader) {
    this.modelLoader = modelLoader;
  }

  @Override
  public LoadData<Data> buildLoadData(Uri uri, int width, int height, Options options) {
    // The whole Uri string, including query and fragment, becomes the GlideUrl.
    return modelLoader.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
  }

  @Override
  public boolean handles(Uri uri) {
    return schemes.contains(uri.getScheme());
  }

  /**
   * Loads {@link InputStream}s for {@link Uri}s with network schemes.
   */
  public static class UrlLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

      @Override
      public void teardown() {
      }


    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // Takes whichever GlideUrl-to-InputStream loader is registered with Glide when this factory
      // is built.
      return new UrlUriLoader<InputStream>(multiFactory.build(GlideUrl.class, InputStream.class));
    }

  }
}
