/*
 * Listener told about position changes and when preparation completes.
 */
package app.ui;

public interface PlaybackListener {
    void onPositionChanged(int position);

    void onPrepared();
}
