/*
 * Marker interface that adds nothing to IntAndStringCallback beyond its own name.
 */
package app.listener;

import app.callbacks.IntAndStringCallback;

public interface BaseCallback extends IntAndStringCallback {
}
