/*
 * Callback that delivers a loaded bitmap together with its index.
 */
package app.listener;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onImageLoaded(int index, Bitmap bmp);
}
