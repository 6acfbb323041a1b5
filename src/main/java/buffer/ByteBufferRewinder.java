package buffer;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.data.DataRewinder;

/**
 * DataRewinder that always returns the buffer with its position reset to the beginning.
 * This can be used when the same {@link ByteBuffer} is read more than once.
 */
public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {
  private final ByteBuffer buffer;

  /**
   * Keeps the caller's buffer itself; every rewindAndGet() hands back this same instance.
   */
  public ByteBufferRewinder(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public void cleanup() {
    // Nothing to release.
  }

  /**
   * Resets only the position, not the limit or mark, so a buffer whose limit was shrunk by an
   * earlier read is returned with that limit.
   */
  @Override
  public @NonNull ByteBuffer rewindAndGet() {
    ((Buffer) buffer).position(0);
    return buffer;
  }

  /**
   * Factory for producing {@link ByteBufferRewinder}s from {@link ByteBuffer}s.
   */
  public static class Factory implements DataRewinder.Factory<ByteBuffer> {
    @NonNull
    @Override
    public Class<ByteBuffer> getDataClass() {
      return ByteBuffer.class;
    }

    @NonNull
    @Override
    public DataRewinder<ByteBuffer> build(@NonNull ByteBuffer data) {
      // Each call wraps the given buffer without copying, so rewinders built from one buffer share
      // its position.
      return new ByteBufferRewinder(data);
    }
  }
}
