/*
 * String helpers: prefixing, MD5 hex digests, null and empty defaults, a check for Java-style
 * numeric literals, a digits-only test, and replacing each line break with one space.
 */
package app.util;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

	/**
	 * Adds pref only when origin does not already start with it, so applying it twice gives the
	 * same result as once.
	 */
	public static String prependIfMissing(String pref, String origin){
		if(!origin.startsWith(pref)){
			return pref + origin;
		} else {
			return origin;
		}
	}

	/**
	 * Hashes the UTF-8 bytes and returns 32 lowercase hex digits. Any exception, including one
	 * from a null argument, gives null.
	 */
	public static String md5(String string)
	{
		try
		{
			byte[] bytes = string.getBytes("UTF-8");
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] digester = digest.digest(bytes);
			String bytesAsHexString = toHexString(digester);
			return bytesAsHexString;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, zero-padded below 0x10, so 0x0a gives "0a". A
	 * null array makes the BigInteger construction throw, so null is returned.
	 */
	public static String toHexString(byte[] bytes)
	{
		try
		{
			new BigInteger(1,bytes);
			StringBuilder sb = new StringBuilder() ;
			for (byte b : bytes){
				int n = b & 0xff ;
				if (n < 0x10){
					sb.append("0");
				}
				sb.append(Integer.toHexString(n));
			}
			return  sb.toString();
		}catch(Exception e){
			return null;
		}
	}


	public static String nullToEmpty(String f){
		return f == null ? "" : f;
	}

	/**
	 * Null and empty input both fall back to def.
	 */
	public static String defaultIfEmpty(String f, String def) {
		return TextUtils.isEmpty(f) == true ? def : f;
	}

	/**
	 * Accepts Java-like numeric literals: an optional leading minus, hex after 0x, octal after a
	 * leading 0, and decimals with at most one point. An exponent may carry a sign, and one
	 * trailing type letter d, f or l is allowed, with l refused after a point or exponent. For
	 * example, "1e-5" passes, while "1e" and "09" fail.
	 */
	public static boolean isNumericLiteral(String source){
		if(TextUtils.isEmpty(source)){
			return false;
		}
		char[] chars = source.toCharArray();
		int strLen = chars.length;
		boolean foundDigit = false;
		boolean point = false;
		boolean expp = false;
		boolean def = false;
		int index = 0;
		if(chars[0] == '-')index++;
		if (strLen > index + 1 && chars[index] == '0') {
			if(chars[index + 1] == 'x' || chars[index + 1] == 'X'){
				index += 2;
				if (index == strLen) {
					return false;
				}
				for(int i = index; i< chars.length; i++) {
					if (chars[i] >= '0' && chars[i] <= '9')
						continue;
					if (chars[i] >= 'a' && chars[i] <= 'f')
						continue;
					if (chars[i] >= 'A' && chars[i] <= 'F')
						continue;
					return false;
				}
				return true;
			}
			else if (Character.isDigit(chars[index + 1])){
				for(int i = index + 1; i< chars.length; i++) {
					if (chars[i] >= '0' && chars[i] <= '7')
						continue;
					return false;
				}
				return true;
			}
		}
		strLen--;
		char c;
		// the last character is checked separately below unless a sign is still pending
		while(index < strLen || (index < strLen+1 && def && !foundDigit)){
			c = chars[index++];
			if (c >= '0' && c <= '9') {
				foundDigit = true;
				def=false;
			}else if (c == '.') {
				if (point || expp) return false;
				point = true;
			} else if (c == 'e' || c == 'E') {
				if (expp) return false;
				if (!foundDigit) return false;
				def=true;
				expp = true;
			} else if (c == '+' || c == '-') {
				if (!def) return false;
				foundDigit=false;
				def=false;
			} else
				return false;
		}
		if (index < chars.length) {
			char lc = chars[index];
			if(lc >= '0' && lc<= '9')
				return true;
			if(lc == 'e' || lc == 'E')
				return false;
			if (lc == '.') {
				if (point || expp) {
					return false;
				} else {
					return foundDigit;
				}
			}
			if (!def && (lc == 'd' || lc == 'D'
					|| lc == 'f' || lc == 'F')) {
				return foundDigit;
			}
			if (lc == 'l' || lc == 'L') {
				return foundDigit && !expp && !point;
			}
			return false;
		} else { 
			return !def && foundDigit;
		}
	}

	/**
	 * Only ASCII 0-9 count, so other Unicode digits fail, and so does an empty string.
	 */
	public static boolean isDigits(String source){
		Pattern pattern = Pattern.compile("^[0-9]+$");
		Matcher match=pattern.matcher(source);
		return match.matches();
	}

	/**
	 * A CRLF pair becomes a single space, because the alternation tries \r\n before \r. Null or
	 * empty input is returned unchanged.
	 */
	public static String replaceNewlines(String source) {
		if (TextUtils.isEmpty(source)) {
			return source;
		}
		Pattern pCRLF = Pattern.compile("(\r\n|\r|\n)");
        return pCRLF.matcher(source).replaceAll(" ");
    }
}
