/*
 * Turns a URL model into load data whose fetcher streams the resource over HTTP, with a timeout
 * read from the request options. The factory owns one model cache and passes that same cache to
 * every loader it builds, so all loaders from one factory share cached models. buildLoadData first
 * swaps the incoming model for an instance already cached under the same key, or caches it on
 * first sight, and then builds the fetcher from the chosen instance.
 */
package app.glide;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;


import java.io.InputStream;


/**
 * Model loader that fetches a stream for a URL model, reusing cached models.
 */
public class HttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
  /**
   * Timeout option handed to the stream fetcher, 2500 by default.
   */
  public static final Option<Integer> TIMEOUT = Option.memory(
      "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500
  );

  public static class HttpUrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

    @Override
    public void teardown() {
    }


    /**
     * The capacity is 500 entries; because the cache is a factory field, each loader returned by
     * build shares it rather than getting its own.
     */
    private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<>(500L);

    @Override
    public ModelLoader<GlideUrl, InputStream> build(
      MultiModelLoaderFactory multiFactory) {
      return new HttpUrlLoader(cache);
    }
  }

  private final ModelCache<GlideUrl, GlideUrl> modelCache;

  public HttpUrlLoader(ModelCache<GlideUrl, GlideUrl> modelCache) {
    this.modelCache = modelCache;
  }

  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl model, int width,
                                int height, Options options) {
    GlideUrl url = model;
    if (modelCache != null) {
      // Width and height are fixed at 0, so the cache key depends on the model alone and not on
      // the requested size.
      url = modelCache.get(model, 0, 0);
      // On a miss the model is stored as its own value and used directly; on a hit the cached
      // instance replaces the incoming one.
      if (url == null) {
        modelCache.put(model, 0, 0, model);
        url = model;
      }
    }
    // When the options carry no timeout, the 2500 default declared on TIMEOUT is returned.
    int timeout = options.get(TIMEOUT);
    return new ModelLoader.LoadData<>(url, new HttpUrlFetcher(url, timeout));
  }

  @Override
  public boolean handles(GlideUrl url) {
    // Accepts every URL model; there is no scheme or host check here.
    return true;
  }
}
