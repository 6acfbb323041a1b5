/*
 * Callback reporting a new integer value for an integer id.
 */
package app.ui;

public interface IntCallback {
    void onValueChanged(int id, int value);
}
