/*
 * An encoder for Resource of T that also picks an encode strategy from the options it receives;
 * that Options parameter is the library's type, not this package's.
 */
package app.image;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.EncodeStrategy;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceEncoder<T> extends Encoder<Resource<T>> {
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
