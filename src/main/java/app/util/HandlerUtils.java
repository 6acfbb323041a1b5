/*
 * Thin wrappers that post what-coded messages to an Android Handler, either delayed or carrying a
 * string as the message object.
 */
package app.util;

import android.os.Handler;

public final class HandlerUtils {

	public static void sendEmptyMessage(Handler handler ,int what){
		sendEmptyMessageDelayed(handler, what, 0L);
	}

	public static void sendStringMessage(Handler handler, int what, String content){
		handler.sendMessage(handler.obtainMessage(what, content));
	}

	public static void sendEmptyMessageDelayed(Handler handler ,int what, long delayMillis){
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}

}
