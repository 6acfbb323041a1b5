/*
 * ActionHandler base that reports itself supported by default and whose Renderer setup does
 * nothing.
 */
package app.plugin;

import android.content.Context;

import render.Renderer;

public abstract class BaseActionHandler extends ActionHandler {

	public boolean isSupported() {
		return true;
	}
	
	public void setup(Context context, Renderer renderer) {
	}
}
