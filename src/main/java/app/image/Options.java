/*
 * Holds option values keyed by Option. As a cache key it passes each stored pair through that
 * option's updater into a digest. Equality and hashing follow the stored map, so two instances
 * with the same entries are equal.
 */
package app.image;

import androidx.annotation.Nullable;

import java.security.MessageDigest;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import com.bumptech.glide.load.Key;

public final class Options implements Key {

    private final SimpleArrayMap<Option<?>, Object> values = new ArrayMap<>();

    private static <T> void updateValue(Option<T> option, Object value, MessageDigest messageDigest) {
        option.updateDigest((T) value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < this.values.size(); i++) {
            updateValue(this.values.keyAt(i), this.values.valueAt(i), messageDigest);
        }
    }

    @Nullable
    public <T> T get(Option<T> option) {
        // containsKey is used rather than a null check, so an explicitly stored null comes back as
        // null, while an absent option falls back to the option's own default.
        return this.values.containsKey(option) ? (T) this.values.get(option) : option.getValue();
    }

    public void putAll(Options other) {
        this.values.putAll(other.values);
    }

    public <T> Options put(Option<T> option, T value) {
        this.values.put(option, value);
        return this;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Options) {
            Options other = (Options) obj;
            return this.values.equals(other.values);
        }
        return false;
    }

    public int hashCode() {
        return this.values.hashCode();
    }

    public String toString() {
        return "Options{values=" + this.values + "}";
    }
}
