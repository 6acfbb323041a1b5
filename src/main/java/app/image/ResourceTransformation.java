/*
 * A Key that turns a Resource of T into one sized to a target width and height, using a Context.
 */
package app.image;
import com.bumptech.glide.load.Key;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceTransformation<T> extends Key {
    Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int width, int height);
}
