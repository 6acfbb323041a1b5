/*
 * Encrypts and decrypts byte arrays with DES in CBC mode and the chosen padding. Each call creates
 * and initialises a new Cipher, so an instance keeps no cipher state between calls. Decrypt passes
 * on key, block-size and padding errors as checked exceptions; any other security failure, such as
 * the transformation being unavailable, becomes an IllegalStateException.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES in CBC mode with a fixed IV (the first block of the bytes given), so equal input always
 * encrypts to equal output: stored accounts are found by comparing their encrypted bytes.
 */
public final class PaddedCipher {
    public enum Padding {
        PKCS5("PKCS5Padding");

        final String name;

        Padding(String name) {
            this.name = name;
        }
    }

    private final CipherKey key;
    private final String transformation;
    private final IvParameterSpec iv;

    public PaddedCipher(CipherKey key, Padding padding, byte[] iv) {
        this.key = key;
        this.transformation = "DES/CBC/" + padding.name;
        // Arrays.copyOf cuts a longer IV down to its first 8 bytes and pads a shorter one with
        // zeros; a null IV throws.
        this.iv = new IvParameterSpec(Arrays.copyOf(iv, 8));
    }

    private byte[] run(int mode, byte[] data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key.key, iv);
            return cipher.doFinal(data);
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // Rethrown unchanged, so the GeneralSecurityException branch below does not wrap them.
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws InvalidKeyException, IllegalBlockSizeException {
        try {
            return run(Cipher.ENCRYPT_MODE, data);
        } catch (BadPaddingException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(byte[] data) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        return run(Cipher.DECRYPT_MODE, data);
    }
}
