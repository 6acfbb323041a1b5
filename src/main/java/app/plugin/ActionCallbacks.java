/*
 * Deprecated callback contract that prepares either with a Renderer or with a separate
 * ViewRenderer and ViewBinder.
 */
package app.plugin;

import android.content.Context;

import render.Renderer;
import render.ViewBinder;
import render.ViewRenderer;

@Deprecated
public interface ActionCallbacks {

	void prepare(Context context, Renderer renderer);
	
	void prepareWithOptions(Context context, ViewRenderer viewRenderer, ViewBinder viewBinder);
}
