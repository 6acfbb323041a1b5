package jp.co.dalvozo.viewer;

/**
 * Where media playback on a page stands: position, whether it plays, and whether it is shown
 * full screen.
 */
public class RegionData {
    private final int position;
    private final boolean playing;
    private final boolean fullScreen;

    public RegionData(int position, boolean playing, boolean fullScreen) {
        this.position = position;
        this.playing = playing;
        this.fullScreen = fullScreen;
    }

    public int getPosition() {
        return position;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
