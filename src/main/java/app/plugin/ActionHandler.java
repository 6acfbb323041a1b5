/*
 * Base handler whose configure hook does nothing until a subclass overrides it.
 */
package app.plugin;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;

public abstract class ActionHandler {

	public void configure(Context context, Glide viewRenderer, Registry viewBinder) {
	}
}
