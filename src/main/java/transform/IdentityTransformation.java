package transform;

import android.content.Context;

import java.security.MessageDigest;

import app.image.k_2;

import w0.u_2;

/**
 * A transformation that returns the given resource unchanged.
 */
public final class IdentityTransformation<T> implements k_2<T> {
    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private IdentityTransformation() {}

    @Override
    public u_2<T> b(Context context, u_2<T> resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public void a(MessageDigest messageDigest) {}

    private static final k_2<?> instance = new IdentityTransformation<>();

    /**
     * One shared instance serves every T. The unchecked cast holds because b only returns the
     * resource it was given.
     */
    @SuppressWarnings({"unchecked"})
    public static <T> IdentityTransformation<T> getInstance() {
        return (IdentityTransformation<T>)instance;
    }
}
