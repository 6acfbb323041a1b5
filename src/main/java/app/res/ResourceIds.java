/*
 * Holds themeResId as a compile-time int constant for other code.
 */
package app.res;

public final class ResourceIds {
	
	public static final int themeResId = 2131886128;
}
