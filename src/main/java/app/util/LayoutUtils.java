package app.util;

import jp.co.dalvozo.mecl.BitmapUtils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.bitmap.BitmapLoader;
import app.book.BookInfo;

import java.util.ArrayList;

import jp.co.dalvozo.library.DimenRes;
import jp.co.dalvozo.library.ReaderSettings;

/**
 * Utility class for layout and image loading operations
 */
public final class LayoutUtils {
    
    /**
     * Calculate image width from the display width minus the margins
     * 
     * @param activity The current activity
     * @param divisor Number of parts the available width is divided into
     * @return The calculated image width
     */
    public static int computeImageWidth(Activity activity, int divisor) {
        Point displaySize = DisplayUtils.getDisplaySize(activity);
        Resources resources = activity.getResources();
        
        // Calculate available width after margins
        int marginWidth = (int) (resources.getDimension(DimenRes.pageMargin) * 2.0f);
        // Example: a 1080 px wide display with a 16 px page margin leaves 1080 - 32 = 1048.
        int availableWidth = displaySize.x - marginWidth;
        
        // Calculate individual image width and apply scale factor
        float scaleFactor = 0.45f;
        // Integer division happens before scaling: 1048 / 3 = 349, then 349 * 0.45 = 157.05,
        // truncated to 157. A divisor of 0 throws ArithmeticException.
        int imageWidth = (int) (availableWidth / divisor * scaleFactor);
        
        return imageWidth;
    }
    
    /**
     * Build text label from composite page image array
     * 
     * @param layout Layout configuration (1 lists the pages in reverse order)
     * @param pageImages Array list of page images
     * @return Formatted text label showing page numbers
     */
    public static String buildPageLabel(int layout, ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageImages) {
        StringBuilder labelBuilder = new StringBuilder();
        
        // An empty list yields an empty string.
        for (int i = 0; i < pageImages.size(); i++) {
            BookInfo.PageInfo.PageSpread.PageImage pageImage = pageImages.get(i);
            
            // Layout 1 prepends each number, so pages [0, 1, 2] give "3  -  2  -  1". Any other
            // layout value gives "1  -  2  -  3".
            if (layout == 1) {
                if (i != 0) {
                    labelBuilder.insert(0, "  -  ");
                }
                // Page numbers are zero-based here, so labels show them plus one, written as
                // decimal text.
                labelBuilder.insert(0, pageImage.getPageNumber() + 1);
            } else {
                if (i != 0) {
                    labelBuilder.append("  -  ");
                }
                labelBuilder.append(pageImage.getPageNumber() + 1);
            }
        }
        
        return labelBuilder.toString();
    }
    
    /**
     * Load image into ImageView, retrying once if it is not available yet
     * 
     * @param imageUrl The image URL or path
     * @param imageView The target ImageView
     * @param width Target width
     * @param height Target height
     */
    public static void loadImage(String imageUrl, ImageView imageView, int width, int height) {
        // First attempt; a miss schedules at most one later retry.
        loadImageOrDeferred(imageUrl, imageView, width, height, false);
    }
    
    /**
     * Load image from cache or schedule deferred loading
     * 
     * @param imageUrl The image URL or path
     * @param imageView The target ImageView
     * @param width Target width
     * @param height Target height
     * @param isDeferring Whether this is already the retried load
     */
    private static void loadImageOrDeferred(String imageUrl, ImageView imageView, int width, int height, boolean isDeferring) {
        // Set tag for image view to track current image
        imageView.setTag(imageUrl);
        
        ReaderSettings readerSettings = ReaderSettings.getInstance();
        
        String paddedUrl = readerSettings.getEngineSettingsOwner().getTextById(imageUrl);
        
        // A null or empty padded value means nothing is loaded and no retry is scheduled.
        if (!TextUtils.isEmpty(paddedUrl)) {
            try {
                // Request the key and handle the result in the callback
                readerSettings.addAnnotation(paddedUrl, 10000, (key, keyWidth, keyHeight) -> {
                    showCachedOrRetry(readerSettings, imageUrl, width, height, imageView, isDeferring, key, keyWidth, keyHeight);
                });
            } catch (Exception e) {
                // Ignored
            }
        }
    }
    
    /**
     * Show cached image or schedule retry
     */
    private static void showCachedOrRetry(ReaderSettings readerSettings, String imageUrl, int width, int height,
                                         ImageView imageView, boolean isDeferring, String key, int keyWidth, int keyHeight) {
        // Look up the image path for the key
        String imagePath = readerSettings.getLocalizedText(key);
        // Stays null when the path does not exist, because the && short-circuit skips loading a
        // missing file.
        Bitmap loadedBitmap = null;
        
        // Try to load the cached image
        if (FileUtils.pathExists(imagePath) && 
            (loadedBitmap = BitmapLoader.getInstance().loadScaledBitmap(imagePath, width, height)) != null) {
            
            // Fit bitmap to required size
            Bitmap fittedBitmap = BitmapUtils.createScaledBitmap(loadedBitmap, width, height);
            imageView.setImageBitmap(fittedBitmap);
            imageView.setVisibility(View.VISIBLE);
            
            // Recycle the loaded bitmap when the platform check allows it
            if (ViewUtils.isNougatOrLater()) {
                loadedBitmap.recycle();
            }
            
        } else if (!isDeferring) {
            // Schedule retry after delay
            imageView.postDelayed(() -> {
                // The retry passes isDeferring as true, so a second miss stops here instead of
                // looping. The delay is mediumAnimDuration.
                loadDeferred(imageUrl, imageView, width, height);
            }, readerSettings.mediumAnimDuration);
        }
    }
    
    /**
     * Deferred image loading
     */
    private static void loadDeferred(String imageUrl, ImageView imageView, int width, int height) {
        // Same path as loadImage, but marked as the retry so it cannot schedule another one.
        loadImageOrDeferred(imageUrl, imageView, width, height, true);
    }
    
    /**
     * Callback interface for bundle operations
     */
    public interface BundleCallback {
        void onResult(Bundle bundle);
    }
}
