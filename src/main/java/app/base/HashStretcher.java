/*
 * Derives a lowercase hex string by applying SHA-256 a given number of times. Each round hashes
 * the previous round's hex digest followed by the two joined inputs.
 */
package app.base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashStretcher {
    private static String toHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bArr) {
            // Each byte becomes exactly two hex digits, high nibble first, so leading zeros
            // survive: a 32-byte digest always gives 64 characters.
            sb.append(Integer.toHexString((b >> 4) & 15));
            sb.append(Integer.toHexString(b & 15));
        }
        return sb.toString();
    }

    private static String sha256Hex(String str) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset, so non-ASCII input hashes differently where
        // that charset differs.
        instance.update(str.getBytes());
        return toHex(instance.digest());
    }

    // Hashes repeatedly, each round prepending the previous hash to the joined inputs
    public static String stretch(String str, String str2, int i) {
        if (i > 0) {
            // Because str3 starts empty, round one hashes only str+str2; with a count of 2, round
            // two hashes hex(round one)+str+str2.
            String str3 = "";
            String concat = str.concat(str2);
            for (int i2 = 0; i2 < i; i2++) {
                try {
                    str3 = sha256Hex(str3.concat(concat));
                } catch (NoSuchAlgorithmException e) {
                    // A missing SHA-256 provider yields an empty string rather than an exception.
                    return "";
                }
            }
            return str3;
        }
        throw new IllegalArgumentException("stretch count must be a positive number.");
    }
}
