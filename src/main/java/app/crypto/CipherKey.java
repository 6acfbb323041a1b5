/*
 * Wraps a DES SecretKey that only the factory of builds; it rejects null or any array not exactly
 * 8 bytes, and PaddedCipher reads the package-visible key.
 */
package app.crypto;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An 8-byte DES key.
 */
public final class CipherKey {
    final SecretKey key;

    private CipherKey(SecretKey key) {
        this.key = key;
    }

    public static CipherKey of(byte[] bytes) throws InvalidKeyException {
        if (bytes == null || bytes.length != 8) {
            throw new InvalidKeyException("a key has 8 bytes");
        }
        return new CipherKey(new SecretKeySpec(bytes, "DES"));
    }
}
