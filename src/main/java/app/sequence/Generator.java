package app.sequence;

/**
 * Produces the values a Sequence walks through.
 */
public interface Generator {
}
