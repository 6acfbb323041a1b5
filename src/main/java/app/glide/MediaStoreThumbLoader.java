package app.glide;

import android.content.Context;
import android.net.Uri;

import app.uri.n_2;
import app.uri.o_2;
import app.uri.r_2;

import e1.z_2;

import java.io.InputStream;

import app.image.h_2;

public class MediaStoreThumbLoader implements n_2<Uri, InputStream> {

  public static class MediaStoreThumbLoaderFactory implements o_2<Uri, InputStream> {

    private final Context context;

    public MediaStoreThumbLoaderFactory(Context context) {
      this.context = context;
    }

    @Override
    public n_2<Uri, InputStream> a(r_2 multiFactory) {
      return new MediaStoreThumbLoader(context);
    }
  }

  private final Context context;

  public MediaStoreThumbLoader(Context context) {
    // Keeps the application context so a loader never holds on to an Activity.
    this.context = context.getApplicationContext();
  }

  // Only requests whose frame option is -1 are served by this loader
  private boolean isThumbnailRequest(h_2 options) {
    Long frameTimeMicros = options.c(z_2.d);
    // The null check must come first, because comparing with -1L unboxes the Long and would throw
    // on null.
    return frameTimeMicros != null && frameTimeMicros == -1L;
  }

  @Override
  public n_2.a_2<InputStream> a(Uri uri, int width, int height,
                                h_2 options) {
    // Both the size check and the -1 frame option are required; otherwise null is returned.
    if (v0.b_2.d(width, height) && isThumbnailRequest(options)) {
      return new n_2.a_2<InputStream>(new q1.b_2(uri), v0.c_2.g(context, uri));
    }
    return null;
  }

  @Override
  public boolean b(Uri uri) {
    return v0.b_2.c(uri);
  }
}
