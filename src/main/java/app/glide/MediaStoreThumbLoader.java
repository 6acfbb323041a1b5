/*
 * Supplies thumbnail streams for media store video Uris. The factory keeps a context and builds
 * each loader with it, and each loader keeps the application context. handles accepts only media
 * store video Uris. buildLoadData returns video thumbnail load data keyed by the Uri only when two
 * checks pass: the size counts as thumbnail size and the frame option equals -1. Any other request
 * gets null, leaving it to other registered loaders.
 */
package app.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

import android.content.Context;
import android.net.Uri;



import java.io.InputStream;


public class MediaStoreThumbLoader implements ModelLoader<Uri, InputStream> {

  public static class MediaStoreThumbLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

    @Override
    public void teardown() {
    }


    private final Context context;

    public MediaStoreThumbLoaderFactory(Context context) {
      this.context = context;
    }

    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new MediaStoreThumbLoader(context);
    }
  }

  private final Context context;

  public MediaStoreThumbLoader(Context context) {
    // Keeps the application context rather than the one passed in, so the loader does not outlive
    // a shorter-lived context.
    this.context = context.getApplicationContext();
  }

  // Only requests whose frame option is -1 are served by this loader
  private boolean isThumbnailRequest(Options options) {
    // The value is boxed; the null check runs first because comparing a null Long with -1L would
    // unbox it and throw.
    Long frameTimeMicros = options.get(VideoDecoder.TARGET_FRAME);
    return frameTimeMicros != null && frameTimeMicros == -1L;
  }

  @Override
  public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height,
                                Options options) {
    // Both checks must hold: a request for a specific frame time, or a size beyond thumbnail size,
    // returns null even for a video Uri.
    if (MediaStoreUtil.isThumbnailSize(width, height) && isThumbnailRequest(options)) {
      // The key wraps only the Uri, so size and frame options do not enter the source key.
      return new ModelLoader.LoadData<InputStream>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
    }
    return null;
  }

  @Override
  public boolean handles(Uri uri) {
    return MediaStoreUtil.isMediaStoreVideoUri(uri);
  }
}
