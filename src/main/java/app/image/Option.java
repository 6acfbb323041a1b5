/*
 * A typed option identified solely by its string key, carrying an optional default value and an
 * updater that writes the key bytes and a value into a message digest. Equality and hash use only
 * the key, so two options with the same key but different defaults or updaters count as the same
 * map key.
 */
package app.image;
import com.bumptech.glide.load.Key;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

import com.bumptech.glide.util.Preconditions;

public final class Option<T> {
    private static final Updater<Object> NO_OP_UPDATER = new Updater<Object>() {
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        }
    };

    private final String key;
    private final Updater<T> updater;
    /**
     * Filled lazily by getKeyBytes with no lock, so concurrent first calls may each encode the
     * key, which only repeats work.
     */
    private volatile byte[] keyBytes;
    @Nullable
    private final T value;

    public interface Updater<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    private Option(String key, @Nullable T value, Updater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public static <T> Option<T> create(String key, T value, Updater<T> updater) {
        return new Option<>(key, value, updater);
    }

    /**
     * A shared updater that ignores its inputs, so keyOnly and keyAndValue options add nothing to
     * a digest; the unchecked cast holds because it never reads the value.
     */
    private static <T> Updater<T> noOpUpdater() {
        return (Updater<T>) NO_OP_UPDATER;
    }

    private byte[] getKeyBytes() {
        if (this.keyBytes == null) {
            this.keyBytes = this.key.getBytes(Key.CHARSET);
        }
        return this.keyBytes;
    }

    public static <T> Option<T> keyOnly(String key) {
        return new Option<>(key, null, noOpUpdater());
    }

    public static <T> Option<T> keyAndValue(String key, T value) {
        return new Option<>(key, value, noOpUpdater());
    }

    @Nullable
    public T getValue() {
        return this.value;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Option) {
            Option option = (Option) obj;
            return this.key.equals(option.key);
        }
        return false;
    }

    public void updateDigest(@NonNull T value, @NonNull MessageDigest messageDigest) {
        this.updater.update(getKeyBytes(), value, messageDigest);
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public String toString() {
        return "Option{key='" + this.key + "'}";
    }
}
