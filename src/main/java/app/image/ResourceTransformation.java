package app.image;

import android.content.Context;

import androidx.annotation.NonNull;

import app.engine.Resource;

/**
 * Extends CacheKey, so each transformation must add itself to the disk cache key.
 */
public interface ResourceTransformation<T> extends CacheKey {
    Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int width, int height);
}
