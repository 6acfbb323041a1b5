package app.glide;

import app.uri.g_2;
import app.uri.m_2;
import app.uri.n_2;
import app.uri.o_2;
import app.uri.r_2;

import java.io.InputStream;

import app.image.h_2;
import u0.j_2;

/**
 * Model loader that fetches a stream for a URL model, reusing cached models.
 */
public class HttpUrlLoader implements n_2<g_2, InputStream> {
  /**
   * Timeout option handed to the stream fetcher, 2500 by default.
   */
  public static final t0.g_2<Integer> TIMEOUT = t0.g_2.f(
      "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500
  );

  public static class HttpUrlLoaderFactory implements o_2<g_2, InputStream> {

    /**
     * One instance per factory, shared by every loader this factory creates.
     */
    private final m_2<g_2, g_2> cache = new m_2<>(500L);

    @Override
    public n_2<g_2, InputStream> a(
      r_2 multiFactory) {
      return new HttpUrlLoader(cache);
    }
  }

  private final m_2<g_2, g_2> modelCache;

  public HttpUrlLoader(m_2<g_2, g_2> modelCache) {
    this.modelCache = modelCache;
  }

  @Override
  public n_2.a_2<InputStream> a(g_2 model, int width,
                                int height, h_2 options) {
    g_2 url = model;
    // Without a cache, each request uses the model exactly as given.
    if (modelCache != null) {
      // Size arguments are fixed at 0, so the lookup does not depend on the requested width and
      // height.
      url = modelCache.a(model, 0, 0);
      if (url == null) {
        // On a miss, the model is stored under itself and then used unchanged.
        modelCache.b(model, 0, 0, model);
        url = model;
      }
    }
    int timeout = options.c(TIMEOUT);
    return new n_2.a_2<>(url, new j_2(url, timeout));
  }

  @Override
  public boolean b(g_2 url) {
    // Accepts every model.
    return true;
  }
}
