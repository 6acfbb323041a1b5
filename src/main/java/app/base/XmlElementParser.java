/*
 * Serves as an abstract base holding an XmlPullParser along with the current tag name and text,
 * which subclasses share while parsing. It also provides a static check that tells whether a
 * string is a numeric literal.
 */
package app.base;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public abstract class XmlElementParser {

    protected String currentTag = null;

    protected String currentText = null;

    protected XmlPullParser parser;

    // Accepts decimal, hex (0x) and octal integers, decimals, exponents and type suffixes
    protected static boolean isNumber(String str) {
        // Null or empty input is not a number.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        char[] charArray = str.toCharArray();
        int length = charArray.length;
        int i = 0;
        // A leading minus is skipped; a leading plus reaches the sign branch while signs are not
        // allowed, so it is rejected.
        if (charArray[0] == '-') {
            i = 1;
        }
        // A leading 0 followed by another character selects the hex or octal path; "0.5" falls
        // through because '.' is neither x nor a digit.
        if (length > i + 1 && charArray[i] == '0') {
            char c = charArray[i + 1];
            if (c == 'x' || c == 'X') {
                i += 2;
                // A bare "0x" has no digits and is rejected.
                if (i == length) {
                    return false;
                }
                while (i < charArray.length) {
                    char c2 = charArray[i];
                    if ((c2 < '0' || c2 > '9') && ((c2 < 'a' || c2 > 'f') && (c2 < 'A' || c2 > 'F'))) {
                        return false;
                    }
                    i++;
                }
                // For example "0x1F" passes and "0x1G" fails.
                return true;
            } else if (Character.isDigit(c)) {
                // Octal path: "017" passes, but "018" fails on the 8.
                for (int i2 = i + 1; i2 < charArray.length; i2++) {
                    char c3 = charArray[i2];
                    if (c3 < '0' || c3 > '7') {
                        return false;
                    }
                }
                return true;
            }
        }
        int last = length - 1;
        boolean allowSigns = false;
        boolean foundDigit = false;
        boolean hasDecimalPoint = false;
        boolean hasExponent = false;
        // The last character is checked separately below unless a sign may still follow
        while (i < last || (i < last + 1 && allowSigns && !foundDigit)) {
            char c4 = charArray[i];
            if (c4 >= '0' && c4 <= '9') {
                allowSigns = false;
                foundDigit = true;
            } else if (c4 == '.') {
                if (hasDecimalPoint || hasExponent) {
                    return false;
                }
                hasDecimalPoint = true;
            } else if (c4 == 'e' || c4 == 'E') {
                if (hasExponent || !foundDigit) {
                    return false;
                }
                allowSigns = true;
                hasExponent = true;
            } else if (c4 == '+' || c4 == '-') {
                if (!allowSigns) {
                    return false;
                }
                allowSigns = false;
                // After the exponent sign, a fresh digit is required, so "1e+" does not count as
                // complete.
                foundDigit = false;
            } else {
                return false;
            }
            i++;
        }
        if (i >= charArray.length) {
            return !allowSigns && foundDigit;
        }
        char c5 = charArray[i];
        // A digit as the final character always passes, as with "1.5".
        if (c5 >= '0' && c5 <= '9') {
            return true;
        }
        if (c5 != 'e' && c5 != 'E') {
            // A trailing point needs an earlier digit and no earlier point or exponent: "1."
            // passes, while "." and "1.2." fail.
            if (c5 == '.') {
                if (hasDecimalPoint || hasExponent) {
                    return false;
                }
                return foundDigit;
            } else if (!allowSigns && (c5 == 'd' || c5 == 'D' || c5 == 'f' || c5 == 'F')) {
                // A d or f suffix needs a digit before it: "2f" and "1.5D" pass, but "f" fails.
                return foundDigit;
            } else {
                if (c5 != 'l' && c5 != 'L') {
                    return false;
                }
                // The long suffix fits plain integers only: "10L" passes, but "1.0L" and "1e5L"
                // fail.
                if (!foundDigit || hasExponent || hasDecimalPoint) {
                    return false;
                }
                return true;
            }
        }
        // A trailing e or E is an exponent with no digits, so it fails.
        return false;
    }
}
