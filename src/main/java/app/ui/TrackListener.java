/*
 * Listener told the track number when a track starts, changes or ends.
 */
package app.ui;

public interface TrackListener {
    void onTrackChange(int track);

    void onTrackEnd(int track);

    void onTrackStart(int track);
}
