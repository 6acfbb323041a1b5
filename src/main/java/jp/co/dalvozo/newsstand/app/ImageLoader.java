package jp.co.dalvozo.newsstand.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads covers and article images from the server into views, through Glide. The version (a
 * cover version, file name or publish date) keys the cache, so a changed image is fetched again.
 */
public class ImageLoader {
    private final Context context;

    ImageLoader(Context context) {
        this.context = context;
    }

    /** A request for an image as a bitmap, to hand to a target of one's own. */
    public RequestBuilder<Bitmap> load(String url, Object version) {
        return Glide.with(context).asBitmap().load(url).signature(new ObjectKey(String.valueOf(version)));
    }

    public void load(String url, Object version, ImageView view) {
        createRequest(url, version).into(view);
    }

    /** A small version of the image, for lists. */
    public void loadThumbnail(String url, Object version, ImageView view) {
        createRequest(url, version).thumbnail(0.25f).into(view);
    }

    /** A request for an image, to add listeners to before it goes into a view. */
    public RequestBuilder<Drawable> createRequest(String url, Object version) {
        return Glide.with(context).load(url).signature(new ObjectKey(String.valueOf(version)));
    }
}
