/*
 * Rotates ASCII letters 13 places while keeping their case, and passes every other character
 * through unchanged; applying it twice restores the input, so decoding is the same operation.
 */
package app.base;

public class Rot13Codec {
    public static String decodeRot13(String str) {
        return Rot13Codec.rot13(str);
    }

    public static String rot13(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt >= 'a' && charAt <= 'm') {
                // '\r' is 13, so 'a' becomes 'n' and, in the reverse branch, 'n' becomes 'a'.
                charAt = (char) (charAt + '\r');
            } else if (charAt >= 'A' && charAt <= 'M') {
                charAt = (char) (charAt + '\r');
            } else if (charAt >= 'n' && charAt <= 'z') {
                charAt = (char) (charAt - '\r');
            } else if (charAt >= 'N' && charAt <= 'Z') {
                charAt = (char) (charAt - '\r');
            }
            sb.append(charAt);
        }
        return sb.toString();
    }
}
