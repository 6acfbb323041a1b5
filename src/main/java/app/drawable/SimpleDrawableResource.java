/*
 * Concrete Glide resource for plain Drawables. of() returns null for a null drawable instead of
 * letting the base constructor throw, and recycle releases nothing.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableResource extends DrawableResource<Drawable> {
    private SimpleDrawableResource(Drawable drawable) {
        super(drawable);
    }

    static Resource<Drawable> of(Drawable drawable) {
        return (drawable != null) ? new SimpleDrawableResource(drawable) : null;
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public int getSize() {
        // Estimates four bytes per intrinsic pixel, so 100 by 50 gives 20000. The floor of 1
        // covers zero or negative products, such as one dimension of -1 with the other positive.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {
        // nop
    }
}
