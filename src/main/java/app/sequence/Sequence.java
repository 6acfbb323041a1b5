/*
 * Immutable cursor over a ValueFunction. It keeps an index, computes value() on demand, and moves
 * by returning new Sequence objects, passing the same function and Generator along unchanged.
 */
package app.sequence;

public class Sequence {

	/* ============================================================================================================== *
	 * Fields
	 * ============================================================================================================== */
	
	private final int 		 index;
	private final ValueFunction function;
	private final Generator		 generator;
	
	/* ============================================================================================================== *
	 * Constructors
	 * ============================================================================================================== */
	
	public Sequence(int index, ValueFunction function, Generator generator) {
		super();
		
		// Store Parameters
		this.index 	   = index;
		this.function  = function;
		this.generator = generator;
	}

    /**
     * Starts at index 0, which reset() relies on to go back to the first value.
     */
    public Sequence(ValueFunction function, Generator generator) {
        this(0, function, generator);
    }

    /* ============================================================================================================== *
	 * Methods
	 * ============================================================================================================== */
	
	public long value() {
		// Nothing is cached, so each call runs the function again at the stored index.
		return function.valueAt(index);
	}
	
	public Sequence reset() {
		return new Sequence(function, generator);
	}
	
	public Sequence next() {
		// The receiver is left untouched; a Sequence at index Integer.MAX_VALUE wraps to
		// Integer.MIN_VALUE on the next step.
		return new Sequence(index + 1, function, generator);
	}
}
