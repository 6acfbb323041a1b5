/*
 * Generator that only carries a position fixed at construction. The field is final and has no
 * setter, so an instance never changes after it is built and can be passed between Sequence
 * objects as it is.
 */
package app.sequence;

public class IndexedGenerator implements Generator {
	
	/* ============================================================================================================== *
	 * Fields
	 * ============================================================================================================== */
	
	private final int index;

    /* ============================================================================================================== *
     * Constructors
     * ============================================================================================================== */

	public IndexedGenerator(int index) {
		super();
		
		// Store Parameters
		this.index = index;
	}
}
