/*
 * Geometric values: the value at index i is base times exponent raised to the power i, computed in
 * double precision and then truncated to long.
 */
package app.sequence;

public class GeometricValues implements ValueFunction {
	
	/* ============================================================================================================== *
	 * Fields
	 * ============================================================================================================== */
	
	private final long base;
	private final int	exponent;

    /* ============================================================================================================== *
     * Constructors
     * ============================================================================================================== */

	public GeometricValues(long base, int exponent) {
		super();
		
		// Store Parameters
		this.base     = base;
		this.exponent = exponent;
	}
	
	/* ============================================================================================================== *
	 * Interface Methods
	 * ============================================================================================================== */
	
	@Override
	public long valueAt(int index) {
		// Math.pow works in double, so the cast back to long truncates toward zero. With base 3
		// and exponent 2, index 4 gives 3 * 16 = 48, and index -1 gives 3 * 0.5 = 1.5, truncated
		// to 1. A result beyond the long range saturates at Long.MAX_VALUE or Long.MIN_VALUE.
		return (long)((double)base * Math.pow(exponent, index));
	}
}
