/*
 * Supplies thumbnail streams for media store image Uris. The factory keeps a context and builds
 * each loader with it, and each loader keeps the application context. handles accepts only media
 * store image Uris. buildLoadData returns image thumbnail load data keyed by the Uri only when the
 * requested size counts as thumbnail size, and null otherwise, so larger requests are left to
 * other registered loaders.
 */
package app.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import android.content.Context;
import android.net.Uri;


import java.io.InputStream;


public class LocalUriLoader implements ModelLoader<Uri, InputStream> {

  public static class LocalUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

    @Override
    public void teardown() {
    }


    private final Context context;

    public LocalUriLoaderFactory(Context context) {
      this.context = context;
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new LocalUriLoader(context);
    }
  }

  private final Context context;

  public LocalUriLoader(Context context) {
    // Keeps the application context rather than the one passed in, so the loader does not hold
    // onto a shorter-lived context.
    this.context = context.getApplicationContext();
  }

  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
    if (MediaStoreUtil.isThumbnailSize(width, height)) {
      // The key wraps only the Uri, so the requested width and height do not become part of the
      // source key.
      return new ModelLoader.LoadData<InputStream>(new ObjectKey(uri), ThumbFetcher.buildImageFetcher(context, uri));
    }
    // Null tells the loading pipeline this loader has nothing for a non-thumbnail size.
    return null;
  }

  @Override
  public boolean handles(Uri uri) {
    return MediaStoreUtil.isMediaStoreImageUri(uri);
  }
}
