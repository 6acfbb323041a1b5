/*
 * Logger that forwards debug and info calls unchanged to android.util.Log and returns its result.
 */
package app.log;

import android.util.Log;

public class AndroidLogger implements Logger {

	public AndroidLogger() {
		super();
		
	}
	
	@Override
	public int debug(String tag, String msg) {
		return Log.d(tag, msg);
	}

	@Override
	public int info(String tag, String msg) {
		return Log.i(tag, msg);
	}
}
