/*
 * Contract for decoding a source of type T into a Resource of Z at a requested width and height;
 * handles lets callers test a source first.
 */
package app.image;

import java.io.IOException;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceDecoder<T, Z> {
    Resource<Z> decode(T source, int width, int height, Options options) throws IOException;

    boolean handles(T source, Options options) throws IOException;
}
