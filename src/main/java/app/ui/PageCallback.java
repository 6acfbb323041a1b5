/*
 * Callback taking a string value and two integers per event.
 */
package app.ui;

public interface PageCallback {
    void onEvent(String value, int first, int second);
}
