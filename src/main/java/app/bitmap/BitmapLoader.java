package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.book.SearchResults;
import app.book.SpineMetadata;
import app.book.TileMapMetadata;
import app.util.FileUtils;

import java.io.InputStream;

/**
 * Wrapper around loading of scaled bitmaps.
 */
public class BitmapLoader {
    /**
     * Zero until withSampleSize is called; the value is handed unchanged to every BitmapLoader2
     * call.
     */
    private int sampleSize = 0;

    private BitmapLoader() {}

    private Bitmap decodeWithOptions(String filename, BitmapFactory.Options opts) {
        return BitmapLoader2.decodeBitmap(filename, sampleSize, opts);
    }

    public static BitmapLoader getInstance() {
        return BitmapLoader.Holder.INSTANCE;
    }

    /**
     * Mutates the shared singleton, so the new sample size applies to every holder of the
     * instance, not just this caller.
     */
    public static BitmapLoader withSampleSize(int size) {
        BitmapLoader loader = BitmapLoader.Holder.INSTANCE;
        loader.sampleSize = size;

        return loader;
    }

    /**
     * load bitmap with the current sample size
     *
     * @param filename bitmap path
     * @return bitmap
     */
    public Bitmap loadBitmap(String filename) {
        return BitmapLoader2.loadBitmap(filename, sampleSize);
    }

    /**
     * load scaled bitmap with the current sample size
     *
     * @param filename bitmap path
     * @param width target width
     * @param height target height
     */
    public Bitmap loadScaledBitmap(String filename, int width, int height) {
        return BitmapLoader2.loadSampledBitmap(filename, sampleSize, width, height);
    }

    /**
     * Open the input stream for bitmap images.
     * <p>
     * See {@link BitmapLoader2#openStream} for details
     * </p>
     *
     * @param filepath The path to the file to be opened.
     * @return  The opened input stream.
     */
    public InputStream openStream(String filepath) {
        return BitmapLoader2.openStream(filepath, sampleSize);
    }

    /**
     * Load a bitmap with specified scale.
     *
     * @param filename The name of the file (with its path) to be loaded
     * @param scale The scaling ratio, ranges from 0 to 1
     */
    public Bitmap loadSampled(String filename, float scale) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false; // Creates a bitmap into memory
        // The value to be used to sub-sample the original image for its width and height.
        opts.inSampleSize = (int) (1.0f / scale);
        // BitmapFactory needs a sample size of at least 1; scale greater than 1 would otherwise
        // produce 0.
        if (opts.inSampleSize < 1) opts.inSampleSize = 1;
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565; // for creating smaller buffers.

        return decodeWithOptions(filename, opts);
    }

    /**
     * Combine (concatenate) n bitmaps together into a new bitmap.
     * See {@link BitmapLoader#loadSampled} for details.
     *
     * @param dir The directory that stores the set of images as files
     * @param filenames A list of filenames (without the dir)
     * @param scale The scaling, ranges from 0 to 1
     * @param direction Specify the direction for concatenation:
     *                     0 for combining left to right, any other value for right to left
     * @return The combined bitmap, or null if an image could not be loaded or the result is empty
     */
    public synchronized Bitmap combineBitmaps(String dir, String filenames[], float scale,
                                              int direction) {
        boolean exception = false;
        int combWidth = 0;
        int combHeight = 0;
        Bitmap bitmaps[] = new Bitmap[filenames.length];

        // Gets the size information of these bitmap
        for (int i = 0; i < filenames.length; i++) {
            if (dir == null) {
                bitmaps[i] = loadSampled(filenames[i], scale);
            }
            else {
                bitmaps[i] = loadSampled(FileUtils.joinPath(dir, filenames[i]), scale);
            }

            // Stops at the first failure; later slots stay null, which the cleanup loop tolerates.
            if (bitmaps[i] == null) {
                exception = true;
                break;
            }

            // Widths add up because the images are laid side by side; height is the tallest image,
            // shorter ones leave the bottom unfilled.
            combWidth += bitmaps[i].getWidth();

            if (combHeight < bitmaps[i].getHeight()) {
                combHeight = bitmaps[i].getHeight();
            }
        }

        // If any of the bitmap-creation failed
        if (exception) {
            for (int i = 0; i < filenames.length; i++) {
                if (bitmaps[i] != null) {
                    bitmaps[i].recycle();
                }
            }
            return null;
        }
        // Catches an empty filename list and zero-sized images, both of which would make
        // createBitmap throw.
        if (combWidth * combHeight <= 0) {
            return null;
        }
        // Creates a canvas and draws the bitmaps on it successively
        Bitmap comb = Bitmap.createBitmap(combWidth, combHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(comb);
        // Defines the starting position for a left-to-right or right-to-left concatenation
        int index = 0, step = 1, x = 0;

        // Right-to-left starts from the last file and walks backwards, while x still grows from 0,
        // so the last file ends up leftmost.
        if (direction != 0) {
            index = filenames.length - 1;
            step *= -1;
        }

        for (int i = 0; i < filenames.length; i++, index += step) {
            if (bitmaps[index] != null) {
                canvas.drawBitmap(bitmaps[index], x, 0, null);
                x += bitmaps[index].getWidth();

                // Each source bitmap is recycled as soon as it is drawn, keeping at most one extra
                // copy alive per image.
                bitmaps[index].recycle();
                bitmaps[index] = null;
            }
        }

        return comb;
    }

    /**
     * Reads the tile-map metadata.
     *
     * @param filepath The path to the file to be opened.
     * @return The tile-map's metadata.
     */
    public TileMapMetadata readInfo(String filepath) {
        return BitmapLoader2.loadConfig(filepath, sampleSize);
    }

    public SpineMetadata readDescriptor(String filepath) {
        return BitmapLoader2.loadMeta(filepath, sampleSize);
    }

    /**
     * Loads the specified metadata file.
     *
     * @param filepath The fully-qualified path to the specified file to be loaded
     * @return Returns a new object filled with the specified file info
     */
    public SearchResults readMeta(String filepath) {
        return BitmapLoader2.loadLayout(filepath, sampleSize);
    }

    /**
     * Holder idiom: the instance is created on first access to getInstance or withSampleSize, and
     * class loading makes that thread-safe.
     */
    private static class Holder {
        /** The single instance */
        static final BitmapLoader INSTANCE = new BitmapLoader();
    }
}
