package jp.co.dalvozo.newsstand.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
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

    /**
     * Loads a cover into the view, then starts the fragment's postponed enter transition, whether
     * the image loaded or failed, so the screen never waits for a cover that won't come.
     */
    public void loadForTransition(Fragment fragment, String url, Object version, ImageView view) {
        createRequest(url, version).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                fragment.startPostponedEnterTransition();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                fragment.startPostponedEnterTransition();
                return false;
            }
        }).into(view);
    }

    /** A request for an image, to add listeners to before it goes into a view. */
    public RequestBuilder<Drawable> createRequest(String url, Object version) {
        return Glide.with(context).load(url).signature(new ObjectKey(String.valueOf(version)));
    }
}
