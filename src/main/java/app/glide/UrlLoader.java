package app.glide;

import app.uri.g_2;
import app.uri.n_2;
import app.uri.o_2;
import app.uri.r_2;

import java.io.InputStream;
import java.net.URL;

import app.image.h_2;

/**
 * Loads an {@link InputStream} from a {@link URL}.
 */
public class UrlLoader implements n_2<URL, InputStream> {

  @SuppressWarnings("WeakerAccess")
  public static class UrlLoaderFactory implements o_2<URL, InputStream> {
    @Override
    public n_2<URL, InputStream> a(r_2 multiFactory) {
      // Every request from the created loader is forwarded to this delegate.
      return new UrlLoader(multiFactory.d(g_2.class, InputStream.class));
    }
  }

  private final n_2<g_2, InputStream> delegate;

  public UrlLoader(n_2<g_2, InputStream> delegate) {
    this.delegate = delegate;
  }

  @Override
  public n_2.a_2<InputStream> a(URL url, int width, int height,
                                h_2 options) {
    // The URL is wrapped as it is; size and options pass straight through.
    return delegate.a(new g_2(url), width, height, options);
  }

  @Override
  public boolean b(URL url) {
    // Accepts every URL; no scheme filtering happens here.
    return true;
  }
}
