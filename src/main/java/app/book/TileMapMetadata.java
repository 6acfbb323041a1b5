/*
 * Describes a tiled image map: overall width and height, per-tile width and height, and an ordered
 * list of layers, each with a level, a type string and an ordered list of image sources. Layers
 * and images are only appended through addLayer and addImage, but getLayers and getImages return
 * the live lists, so callers can change them directly. All sizes default to 0 and types to
 * "unknown", and no setter checks its input.
 */
package app.book;

import app.util.StringUtils;

import java.util.ArrayList;

public class TileMapMetadata extends BaseMetadata implements Cloneable {
    private int width;
    private int height;
    private int tileWidth;
    private int tileHeight;
    private ArrayList<Layer> layers;

    /**
     * No dimension is validated, so a tile size of 0 stays 0 until a setter changes it.
     */
    public TileMapMetadata() {
        super();
        width = 0;
        height = 0;

        tileWidth = 0;
        tileHeight = 0;

        layers = new ArrayList<Layer>();
    }

    public void addLayer(Layer obj) {
        layers.add(obj);
    }

    @Override
    public TileMapMetadata clone() {
        // Shallow copy: both instances share the same layers list and Layer objects, so addLayer
        // on one changes the other.
        try {
            return (TileMapMetadata) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<Layer> getLayers() {
        return layers;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setTileHeight(int h) {
        tileHeight = h;
    }

    public void setTileWidth(int w) {
        tileWidth = w;
    }

    public void setWidth(int w) {
        width = w;
    }

    @Override
    public String toString() {
        // Reports the number of layers rather than their contents; with two layers added, the
        // output ends in "layerList.size=2 }".
        return "{ "
                + "width=" + getWidth()
                + ", height=" + getHeight()
                + ", tileWidth=" + getTileWidth()
                + ", tileHeight=" + getTileHeight()
                + ", layerList.size=" + getLayerCount()
                + " }";
    }

    /**
     * Level starts at 0 and type at "unknown"; images are kept in the order they were added.
     */
    public static class Layer implements Cloneable {
        private int level;
        private String type;
        private ArrayList<LayerImage> images;

        public Layer() {
            level = 0;
            type = "unknown";

            images = new ArrayList<LayerImage>();
        }

        public void addImage(LayerImage obj) {
            images.add(obj);
        }

        @Override
        public Layer clone() {
            // Shallow copy: the copy shares the images list, so addImage on either layer is seen
            // by both.
            try {
                return (Layer) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public ArrayList<LayerImage> getImages() {
            return images;
        }

        public int getImageCount() {
            return images.size();
        }

        public int getLevel() {
            return level;
        }

        public String getType() {
            return StringUtils.nullToEmpty(type);
        }

        public void setLevel(int obj) {
            level = obj;
        }

        public void setType(String obj) {
            type = obj;
        }

        @Override
        public String toString() {
            return "{ "
                    + "level=" + getLevel()
                    + ", type=" + getType()
                    + ", imgList.size=" + getImageCount()
                    + " }";
        }

        /**
         * Holds a single source string, null until set; getSrc routes it through nullToEmpty.
         */
        public static class LayerImage implements Cloneable {
            private String src;

            public LayerImage() {
                src = null;
            }

            @Override
            public LayerImage clone() {
                // The only field is a String, so the copy is independent.
                try {
                     return (LayerImage) super.clone();
                } catch (CloneNotSupportedException e) {
                   throw new InternalError(e.toString());
                }
             }

            public String getSrc() {
                return StringUtils.nullToEmpty(src);
            }

            public void setSrc(String obj) {
                src = obj;
            }

            @Override
            public String toString() {
                return "{ "
                        + "src=" + getSrc()
                        + " }";
            }
        }
    }
}
