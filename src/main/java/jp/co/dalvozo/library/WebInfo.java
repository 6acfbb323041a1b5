package jp.co.dalvozo.library;

/**
 * A loading status reported to the session: state, progress, item index and message.
 */
public class WebInfo {
    final int state;
    final int progress;
    final int index;
    final String message;

    public WebInfo(int state, int progress, int index, String message) {
        this.state = state;
        this.progress = progress;
        this.index = index;
        this.message = message;
    }
}
