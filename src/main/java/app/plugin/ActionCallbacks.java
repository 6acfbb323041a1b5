/*
 * Deprecated callback contract that prepares either with a GlideBuilder or with a separate
 * Glide and Registry.
 */
package app.plugin;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;

@Deprecated
public interface ActionCallbacks {

	void prepare(Context context, GlideBuilder renderer);
	
	void prepareWithOptions(Context context, Glide viewRenderer, Registry viewBinder);
}
