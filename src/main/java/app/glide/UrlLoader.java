/*
 * Adapts java.net.URL models to the URL-model stream loader that the multi factory registers,
 * wrapping each URL in a GlideUrl and forwarding width, height and options unchanged.
 */
package app.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;


import java.io.InputStream;
import java.net.URL;


/**
 * Loads an {@link InputStream} from a {@link URL}.
 */
public class UrlLoader implements ModelLoader<URL, InputStream> {

  @SuppressWarnings("WeakerAccess")
  public static class UrlLoaderFactory implements ModelLoaderFactory<URL, InputStream> {

    @Override
    public void teardown() {
    }

    @Override
    public ModelLoader<URL, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // The delegate is resolved from the registry once, when this loader is built.
      return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
    }
  }

  private final ModelLoader<GlideUrl, InputStream> delegate;

  public UrlLoader(ModelLoader<GlideUrl, InputStream> delegate) {
    this.delegate = delegate;
  }

  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(URL url, int width, int height,
                                Options options) {
    // The delegate's result, including null, is returned without change.
    return delegate.buildLoadData(new GlideUrl(url), width, height, options);
  }

  @Override
  public boolean handles(URL url) {
    // Accepts every URL; whether it can be served is left to the delegate.
    return true;
  }
}
