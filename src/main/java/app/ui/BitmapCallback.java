/*
 * Callback receiving a loaded bitmap together with its integer index.
 */
package app.ui;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(int index, Bitmap bitmap);
}
