package app.glide;

import android.content.Context;
import android.net.Uri;

import app.uri.n_2;
import app.uri.o_2;
import app.uri.r_2;

import java.io.InputStream;

import app.image.h_2;

public class LocalUriLoader implements n_2<Uri, InputStream> {

  public static class LocalUriLoaderFactory implements o_2<Uri, InputStream> {

    private final Context context;

    public LocalUriLoaderFactory(Context context) {
      this.context = context;
    }

    @Override
    public n_2<Uri, InputStream> a(r_2 multiFactory) {
      // Each call builds a new loader from the same stored context.
      return new LocalUriLoader(context);
    }
  }

  private final Context context;

  public LocalUriLoader(Context context) {
    // Keeps the application context so a loader never holds on to an Activity.
    this.context = context.getApplicationContext();
  }

  @Override
  public n_2.a_2<InputStream> a(Uri uri, int width, int height, h_2 options) {
    if (v0.b_2.d(width, height)) {
      return new n_2.a_2<InputStream>(new q1.b_2(uri), v0.c_2.f(context, uri));
    }
    // Null means this loader produces nothing when the width and height check fails.
    return null;
  }

  @Override
  public boolean b(Uri uri) {
    return v0.b_2.a(uri);
  }
}
