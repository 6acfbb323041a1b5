/*
 * Logging contract that takes a tag and a message per call and returns an int, which AndroidLogger
 * takes from android.util.Log.
 */
package app.log;

public interface Logger {

	/* ============================================================================================================== *
	 * Interface Methods
	 * ============================================================================================================== */
	
	int debug(String tag, String msg);
	
	int info(String tag, String msg);
}
