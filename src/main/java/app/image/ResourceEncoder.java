package app.image;

import androidx.annotation.NonNull;

import app.engine.Resource;

public interface ResourceEncoder<T> extends Encoder<Resource<T>> {
    /**
     * The strategy may differ with the options passed in.
     */
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
