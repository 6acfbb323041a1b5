/*
 * Glide decoder that accepts every Drawable whatever the options, ignores the requested width and
 * height, and wraps the source unchanged; a null source yields a null resource through
 * SimpleDrawableResource.of.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    public DrawableDecoder() { }

    @Override
    public boolean handles(Drawable source, Options options) {
        return true;
    }

    @Override
    public Resource<Drawable> decode(Drawable source, int width, int height, Options options) {
        return SimpleDrawableResource.of(source);
    }
}
