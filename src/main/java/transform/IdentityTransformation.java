package transform;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

/**
 * A transformation that returns the given resource unchanged.
 */
public final class IdentityTransformation<T> implements Transformation<T> {
    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private IdentityTransformation() {}

    @Override
    public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {}

    private static final Transformation<?> instance = new IdentityTransformation<>();

    /**
     * One shared instance serves every T. The unchecked cast holds because transform only returns the
     * resource it was given.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> IdentityTransformation<T> getInstance() {
        return (IdentityTransformation<T>)instance;
    }
}
