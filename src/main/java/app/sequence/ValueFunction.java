/*
 * Maps an integer position to a long value; Sequence evaluates it at its current index to produce
 * value().
 */
package app.sequence;

public interface ValueFunction {

	/* ============================================================================================================== *
	 * Interface Methods
	 * ============================================================================================================== */
	
	long valueAt(int index);
}
