/*
 * Callback receiving loaded text together with its integer index.
 */
package app.ui;

public interface TextCallback {
    void onTextLoaded(int index, String text);
}
