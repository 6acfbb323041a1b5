/*
 * Holds a sliced page's size and its zoom levels as plain mutable beans that callers fill through
 * setters and read back. Each Tile carries its own path, rectangle, load state, bitmap and fade
 * alpha, so whatever loads a tile and whatever draws it work on the same object. release walks
 * every level and only clears bitmap fields, leaving each tile's path, rectangle, state and alpha
 * as they were.
 */
package model;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The tile pyramid of a sliced page: one {@link TilePage} per zoom level, each split into tiles
 * that are loaded, faded in and dropped one by one.
 */
public class TileMap {

    private int width;
    private int height;
    private TilePage[] pages;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public TilePage[] getPages() {
        return pages;
    }

    public void setPages(TilePage[] pages) {
        this.pages = pages;
    }

    /**
     * Indexes the array directly, so pages must have been set and level must lie in
     * 0..pages.length-1, or this throws.
     */
    public TilePage getPage(int level) {
        return pages[level];
    }

    /** Recycles every loaded tile bitmap. */
    public void release() {
        // Calling release before setPages does nothing.
        if (pages == null) {
            return;
        }
        for (TilePage page : pages) {
            // A level whose tiles array was never set is skipped rather than failing the whole
            // release.
            if (page.tiles == null) {
                continue;
            }
            for (Tile tile : page.tiles) {
                if (tile.bitmap != null) {
                    // Recycling frees the pixel memory. Setting the field to null afterwards means
                    // a second release does not recycle the same bitmap again.
                    tile.bitmap.recycle();
                    tile.bitmap = null;
                }
            }
        }
    }

    /** One zoom level. */
    public static class TilePage {
        private int width;
        private int height;
        private Tile[] tiles;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public Tile[] getTiles() {
            return tiles;
        }

        public void setTiles(Tile[] tiles) {
            this.tiles = tiles;
        }
    }

    /** One tile image: its file, its place on the level, its load state and its fade alpha. */
    public static class Tile {
        private String path;
        /**
         * The Rect is final and reused: setRect writes into it and getRect hands out this same
         * instance, so changes made through the returned Rect change the tile.
         */
        private final Rect rect = new Rect();
        /**
         * The meaning of each state value is set by callers. A new tile starts at 0.
         */
        private int state;
        private Bitmap bitmap;
        /**
         * Starts at 0. addAlpha adds with no bound, so four addAlpha(64) calls on a new tile give
         * 256.
         */
        private int alpha;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Rect getRect() {
            return rect;
        }

        public void setRect(int left, int top, int right, int bottom) {
            rect.set(left, top, right, bottom);
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        public void addAlpha(int delta) {
            alpha += delta;
        }
    }
}
