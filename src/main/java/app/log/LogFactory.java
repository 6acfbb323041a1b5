/*
 * Supplies one process-wide Logger, an AndroidLogger created when the class initializes, so
 * callers log through the Logger interface; getInstance always returns that same object.
 */
package app.log;

public final class LogFactory {

	/* ============================================================================================================== *
	 * Static Fields
	 * ============================================================================================================== */
	
	private static Logger instance = new AndroidLogger();
	
	/* ============================================================================================================== *
	 * Static Methods
	 * ============================================================================================================== */
	
	public static Logger getInstance() {
		return instance;
	}
}
