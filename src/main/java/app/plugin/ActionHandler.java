/*
 * Base handler whose configure hook does nothing until a subclass overrides it.
 */
package app.plugin;

import android.content.Context;

import render.ViewBinder;
import render.ViewRenderer;

public abstract class ActionHandler {

	public void configure(Context context, ViewRenderer viewRenderer, ViewBinder viewBinder) {
	}
}
