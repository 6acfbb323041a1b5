/*
 * Loads one bitmap from a URL in the background for an ImageView. It first checks
 * TweetApi.BitmapCache, and otherwise downloads and decodes the image, caching any result. On the
 * UI thread it shows the bitmap, or a no-image drawable when loading failed, then makes the view
 * visible. It then reports to the optional callback.
 */
package app.tweets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import app.callbacks.BooleanCallback;
import app.util.FileUtils;

import java.io.InputStream;
import java.net.URL;

import jp.co.dalvozo.library.DrawableResourceIds;

public final class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
    public ImageLoadTask(final ImageView imageView, final BooleanCallback callback) {
        this.imageView = imageView;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Object... args) {
        // The first execute argument must be the URL string; a missing or non-String argument
        // throws before any lookup.
        String url = (String) args[0];
        Bitmap bitmap = TweetApi.BitmapCache.get(url);

        // キャッシュにない場合はWebから取得
        if (bitmap == null) {
            InputStream in = null;
            try {
                URL resUrl = new URL(url);
                in = resUrl.openStream();
                // decodeStream returns null for data it cannot decode, and BitmapCache.put ignores
                // null, so failed decodes are not cached.
                bitmap = BitmapFactory.decodeStream(in);
                TweetApi.BitmapCache.put(url, bitmap);
            } catch (Exception e) {
                // Do nothing
            } finally {
                // Runs on success and failure alike, releasing whatever stream openStream
                // returned.
                FileUtils.closeQuietly(in);
            }
        }
        // Null here covers every failure, including a bad URL, a network error or undecodable
        // data.
        return bitmap;
    }

    @Override
    protected void onPreExecute() {
        // Do nothing
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // With no view the display step is skipped, but the callback still runs.
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(DrawableResourceIds.noImage);
            }
            imageView.setVisibility(View.VISIBLE);
        }

        // The callback receives true whether the real image or the placeholder was shown.
        if (callback != null)
            callback.onResult(true);
    }

    private ImageView imageView;

    private BooleanCallback callback;
}
