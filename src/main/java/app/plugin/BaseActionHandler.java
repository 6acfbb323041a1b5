/*
 * ActionHandler base that reports itself supported by default and whose GlideBuilder setup does
 * nothing.
 */
package app.plugin;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

public abstract class BaseActionHandler extends ActionHandler {

	public boolean isSupported() {
		return true;
	}
	
	public void setup(Context context, GlideBuilder renderer) {
	}
}
