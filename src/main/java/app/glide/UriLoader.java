package app.glide;

import android.net.Uri;

import app.uri.g_2;
import app.uri.n_2;
import app.uri.o_2;
import app.uri.r_2;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.image.h_2;

/**
 * Converts http and https {@code Uri}s to URL models and delegates the remaining work
 * to a URL stream loader.
 */
public class UriLoader implements n_2<Uri, InputStream> {

  @SuppressWarnings("WeakerAccess")
  public static class UriLoaderFactory implements o_2<Uri, InputStream> {
    @Override
    public n_2<Uri, InputStream> a(r_2 multiFactory) {
      // The delegate is obtained once per created loader and reused for all of its requests.
      return new UriLoader(multiFactory.d(g_2.class, InputStream.class));
    }
  }

  private static final Set<String> supportedSchemes = Collections.unmodifiableSet(
    new HashSet<String>(Arrays.asList(
      "http", "https")));

  private final n_2<g_2, InputStream> urlLoader;

  public UriLoader(n_2<g_2, InputStream> urlLoader) {
    this.urlLoader = urlLoader;
  }

  @Override
  public n_2.a_2<InputStream> a(Uri model, int width, int height,
                                h_2 options) {
    // The full Uri string becomes the URL model; width, height and options pass through unchanged.
    return urlLoader.a(new g_2(model.toString()), width, height, options);
  }

  @Override
  public boolean b(Uri uri) {
    // Exact, case-sensitive match: "HTTP" is rejected, and so is a null scheme from a relative
    // Uri, because HashSet.contains(null) returns false.
    return supportedSchemes.contains(uri.getScheme());
  }
}
