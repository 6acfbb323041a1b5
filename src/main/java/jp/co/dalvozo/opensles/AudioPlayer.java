/*
 * Contract for an audio player that is given a file path, prepared, started, paused, sought and
 * released. The two listener types receive the player itself, so one listener can serve several
 * players.
 */
package jp.co.dalvozo.opensles;

public interface AudioPlayer {

    int getCurrentPosition();

    int getDuration();

    float getMaxPlaybackRate();

    float getMinPlaybackRate();

    float getPlaybackRate();

    boolean isPlaying();

    void pause();

    void prepare() throws java.io.IOException;

    void release();

    void reset();

    void seekTo(int position);

    void setDataSource(String path);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setPlaybackRate(float rate);

    void start();

    interface OnErrorListener {
        /**
         * OpenSLESPlayer, the implementation shown, ignores the returned boolean.
         */
        boolean onError(AudioPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(AudioPlayer mp);
    }
}
