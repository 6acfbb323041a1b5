package jp.co.dalvozo.viewer;

/**
 * Taps on the page-turn overlay: the backward and forward edges, and the middle for the menu.
 */
public interface SpeechControlListener {
    void onBackward();
    void onForward();
    void onMenu();
}
