/*
 * Plays one audio or video item inside a page, using a placeholder image, an optional SurfaceView
 * and an overlay of playback controls at the bottom. openContent registers the content with the
 * shared ReaderSettings, and onEvent later reports whether it is ready. play can run before or
 * after that report, and before or after the surface exists, so pendingStart and pendingSurface
 * remember a deferred request that onEvent or surfaceCreated replays. Once ready, play either
 * opens the media file directly or has a background thread write a copy into internal storage
 * first, which then posts back and replays. The prepared listener goes on into startPlayback, and
 * the inner PlayerControls shares the MediaPlayer and the state flags with the outer view.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.ui.PageCallback;
import app.util.FileUtils;
import app.util.GeometryUtils;
import util.ViewAnimations;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.IntegerIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

import widget.LoadingLayout;


import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * release sets controls to null, and play, onStop and onLayout all dereference it, so release has
 * to be the last call made on this view.
 */
public class PlayerView extends LoadingLayout implements Releasable, PageCallback {

    /**
     * Content name from openContent. onEvent ignores reports for any other name, and the name is
     * also the relative path of the internal copy.
     */
    private String contentPath = null;
    /**
     * Type code from openContent. Flags reads it to decide whether a surface and controls are
     * used, and setThumbnail picks the placeholder image from it.
     */
    private int displayMode = 0;

    /**
     * Static, and reassigned by every constructor to ReaderSettings.getInstance(), so all
     * instances share the same object.
     */
    private static ReaderSettings settings;

    private ImageView placeholder = null;
    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * True from play until onStop, showThumbnail or release. Prepared, size-changed and post-copy
     * restart callbacks that arrive while it is false do nothing.
     */
    private boolean active = false;
    /**
     * Set only by an onEvent with error code 0. openContent resets it for each new item.
     */
    private boolean prepared = false;
    /**
     * Set by an onEvent with a nonzero code and never cleared in this class. From then on, play
     * still sets up the surface and controls but stops before loading media.
     */
    private boolean error = false;
    /**
     * Records that play ran before the content was reported ready, so that onEvent can replay it
     * or close the progress display.
     */
    private boolean pendingStart = false;
    private boolean surfaceReady = false;
    /**
     * Records that play reached the loading step before the surface existed. surfaceCreated
     * replays it.
     */
    private boolean pendingSurface = false;
    /**
     * Only full-screen items enable this. It decides whether onTouchEvent consumes touches.
     */
    private boolean touchEnabled = false;

    /**
     * Video size in pixels, reported by onVideoSizeChanged. Both stay 0 until then, and
     * layoutVideo treats a zero product as an unknown size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Item passed to play, giving the start position, whether to keep playing, and the full-screen
     * flag. startPlayback sets it to null after the first start, so later resumes do not seek back
     * to it.
     */
    private RegionData playState = null;
    /**
     * Writer thread for the internal copy. play checks it so that only one copy runs at a time per
     * view.
     */
    private Thread prepareThread = null;
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            surfaceReady = true;

            if (pendingSurface) {

                // Posting runs play after this holder callback has returned. The flag is cleared
                // so that a later surface re-creation does not replay the request.
                post(this::playPending);
                pendingSurface = false;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // With this false, the next play sets pendingSurface and waits for a new surface
            // instead of attaching a destroyed one.
            surfaceReady = false;
        }

        private void playPending() {

            play(playState);
        }
    };

    private ViewerCallback2 listener = null;
    private PlayerControls controls;

    public PlayerView(Context context) {

        super(context);

        settings = ReaderSettings.getInstance();
        controls = new PlayerControls();
    }

    public static boolean isRecoverable(int errorCode) {

        // For example, -100 and -31 count as recoverable, while -200 and anything lower do not.
        return (errorCode > -200);
    }

    private void onMediaPrepared(MediaPlayer mediaPlayer) {

        // Playback may have been stopped while the file was preparing; in that case the prepared
        // result is dropped.
        if (!active) {

            return;
        }

        // Enabling the controls reads getDuration for the seek bar range, so it can only happen
        // once the player is prepared.
        controls.setControlsEnabled(true);
        hideProgress();

        if (Flags.hasSurface(displayMode)) {

            setBackgroundColor(0xFF000000);
        }

        startPlayback();
    }

    private void onMediaCompletion(MediaPlayer mediaPlayer) {

        // Reaching the end takes the same path as an explicit stop: the placeholder returns, the
        // listener is told, and the overlay is removed.
        onStop();
    }

    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

        if (!active) {

            return;
        }

        videoWidth = width;
        videoHeight = height;

        // Re-fits the surface as soon as the real frame size is known.
        layoutVideo();
    }

    // MARK: - Internal Methods

    /**
     * メディアを一時停止する。
     */
    private void pausePlayback() {

        // Posted by startPlayback when the saved state is paused, so it runs after start() has
        // returned.
        mediaPlayer.pause();
    }

    /**
     * 進捗表示を閉じる。
     */
    private void resetPlayback() {

        // Posted from the copy thread when it runs out of memory, because views must be touched on
        // the UI thread.
        hideProgress();
    }

    /**
     * メディアを再生し直す。
     */
    private void restartPlayback() {

        // The user may have stopped playback while the copy was being written. In that case the
        // replay is skipped.
        if (active) {

            // 再生し直す
            play(playState);
        }
    }

    /**
     * サブスレッドでファイルを書き出す。<p>
     * 書き出しが成功した場合は {@link PlayerView#restartPlayback()} を呼び出す。
     */
    private void writeEncryptedCopy(String meclPath, String tempPath) {

        int result = 0;

        try {

            // ファイルを書き出して保存
            result = MrswMeCLSupporter.writeEncryptFile(meclPath, tempPath, settings.getDisplayMode());

        } catch (OutOfMemoryError e) {

            // メモリ不足で終了した場合は進捗表示を閉じる
            post(this::resetPlayback);
            return;
        }

        // Only a result of 0 counts as success. On replay, play now finds the copy on disk and
        // opens it.
        if (result == 0) {

            // 再生し直す
            post(this::restartPlayback);
        }
    }

    /**
     * Also serves as the pause action for taps, canClose and the play/pause button. It pauses only
     * if the player is playing, then refreshes progress, the play icon and the placeholder image.
     */
    private void showPausedState() {

        if (mediaPlayer == null) {

            return;
        }

        if (mediaPlayer.isPlaying()) {

            mediaPlayer.pause();
        }

        controls.updateProgress();

        if (controls.playPauseButton != null) {

            controls.playPauseButton.setImageResource(DrawableIds.buttonPlay);
        }

        if (placeholder != null) {

            if (Flags.hasSurface(displayMode)) {

                if (Flags.isImageType(displayMode)) {

                    placeholder.setImageResource(DrawableIds.thumbnailVideoActive);

                } else {

                    placeholder.setImageResource(DrawableIds.thumbnailVideo);
                }

            } else {

                placeholder.setImageResource(DrawableIds.thumbnailAudio);
            }
        }
    }

    private void startPlayback() {

        if (mediaPlayer == null) {

            return;
        }

        if (surfaceHolder != null) {

            // Sizes the surface buffer to the video frame size last reported by
            // onVideoSizeChanged.
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }

        if (!mediaPlayer.isPlaying()) {

            // Resumes from the saved position. For example, an item at 42000 ms with isPlaying
            // false seeks to 42000 ms, starts, and then the posted pause leaves it paused at 42 s.
            if (playState != null && playState.getPosition() > 0) {

                mediaPlayer.seekTo(playState.getPosition());
                controls.updateProgress();
            }

            mediaPlayer.start();

            if (playState != null && !playState.isPlaying()) {

                post(this::pausePlayback);

            } else {

                if (controls.playPauseButton != null) {

                    controls.playPauseButton.setImageResource(DrawableIds.buttonPause);
                }

                if (placeholder != null) {

                    placeholder.setImageResource(DrawableIds.thumbnailPlaying);
                }
            }

            playState = null;
            // progressTask reschedules itself only while the player is playing, so one post is
            // enough to drive the progress display.
            post(controls.progressTask);

        } else {

            // If the player is already playing, calling this works as a toggle and pauses it.
            showPausedState();
        }

        // The controls are shown on every start or pause. When no controls layout exists,
        // toggleControls does nothing.
        if (!controls.visible) {

            controls.toggleControls(true);
        }
    }

    private void showSurface() {

        if (placeholder != null) {

            placeholder.setVisibility(View.INVISIBLE);
        }

        if (surfaceView != null) {

            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fits the video inside the view without changing its aspect ratio, by placing margins around
     * a MATCH_PARENT surface. For example, a 1080x600 view and a 1920x1080 video give scale =
     * min(0.5625, 0.5556) = 0.5556. That yields 1067x600, marginW = 13, and left/right margins of
     * 7 and 6.
     */
    private void layoutVideo() {

        if (surfaceView != null) {

            float scale = 1;

            // Sizes are never negative, so a positive product means both width and height are
            // known. Otherwise scale stays 1 and a 0x0 size makes the margins take up the whole
            // view.
            if (videoWidth * videoHeight > 0) {

                // The divisors have a floor of 160 px, so a view that has not been measured yet
                // still gives a usable scale.
                float dw = Math.max(getWidth(), 160);
                float dh = Math.max(getHeight(), 160);
                scale = Math.min(dw / videoWidth, dh / videoHeight);
            }

            int videoW = Math.round(videoWidth * scale);
            int videoH = Math.round(videoHeight * scale);
            int marginW = getWidth() - videoW;
            int marginH = getHeight() - videoH;

            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // With integer halving, any odd leftover pixel goes to the left or top margin.
            params.setMargins(marginW - marginW / 2, marginH - marginH / 2,
                    marginW / 2, marginH / 2);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        }
    }

    // MARK: - Static Methods

    public static String getErrorMessage(Context context, int errorCode) {

        // Maps a load or playback error code to a user-facing string.
        switch (errorCode) {

            case -100:
            {
                return context.getResources().getString(ResourceIdTable.mediaErrorMinus100);
            }
            case -99:
            {
                // The code is turned into its decimal text, so -99 becomes "-99", and that text
                // fills the format placeholder.
                String errCode = "" + errorCode;
                return String.format(context.getResources().getString(ResourceIdTable.mediaErrorFormatMinus99), errCode);
            }
            case -32:
            {
                String errCode = "" + errorCode;
                return String.format(context.getResources().getString(ResourceIdTable.mediaErrorFormatMinus32), errCode);
            }
            case -31:
            {
                String errCode = "" + errorCode;
                return String.format(context.getResources().getString(ResourceIdTable.mediaErrorFormatMinus31), errCode);
            }
            case -1:
            case -10:
            case -11:
            case -12:
            case -13:
            case -14:
            case -15:
            case -16:
            {
                String errCode = "" + errorCode;
                return String.format(context.getResources().getString(ResourceIdTable.mediaErrorFormatMinus1), errCode);
            }
            case 10:
            case 11:
            {
                String errCode = "" + errorCode;
                return String.format(context.getResources().getString(ResourceIdTable.mediaErrorFormat10), errCode);
            }
        }

        // Used for every code not listed above, including 0 and every positive code except 10 and
        // 11.
        return context.getResources().getString(ResourceIdTable.mediaErrorDefault);
    }

    /**
     * プレースホルダを表示する。
     */
    private void showThumbnail() {

        if (placeholder != null) {

            placeholder.setVisibility(View.VISIBLE);
        }

        if (surfaceView != null) {

            surfaceView.setVisibility(View.INVISIBLE);
        }

        // Clears the black background that onMediaPrepared sets for surface modes.
        setBackgroundColor(0);
        // Clearing active makes pending prepared and size callbacks do nothing, and makes the next
        // canClose call play again.
        active = false;

        // Hidden immediately, without a fade, because the item is going back to its placeholder.
        controls.hideControls(false);
    }

    /**
     * MediaPlayer を初期化する。
     */
    private void initMediaPlayer() {

        if (mediaPlayer == null) {

            // The player is created once per view. The listeners forward to the outer methods,
            // which all check active or null state first.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(player -> onMediaPrepared(player));
            mediaPlayer.setOnCompletionListener(player -> onMediaCompletion(player));
            mediaPlayer.setOnVideoSizeChangedListener((player, width, height) -> onVideoSizeChanged(player, width, height));

        } else {

            // reset returns an existing player, including one stopped by onStop, to the idle
            // state, where setDataSource may be called again.
            mediaPlayer.reset();
        }
    }

    /**
     * SurfaceView を初期化する。
     */
    private void ensureSurface() {

        if (surfaceView == null) {

            surfaceView = new SurfaceView(getContext());

            // Added at 1x1 px. layoutVideo later replaces these params with fitted margins once
            // the view and the video size are known.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            addView(surfaceView, params);

            surfaceHolder = surfaceView.getHolder();
            // The holder callback keeps surfaceReady up to date and replays a play request that
            // was waiting for the surface.
            surfaceHolder.addCallback(surfaceCallback);
        }

        // Runs on every play, so the surface is shown again after showThumbnail has hidden it.
        showSurface();
    }

    public void openContent(String name, int type, ViewerCallback2 listener) {

        contentPath = name;
        displayMode = type;
        this.listener = listener;

        // A new item has to wait for its own onEvent before it can load, so any earlier readiness
        // or deferred start is dropped.
        prepared = false;
        pendingStart = false;

        switch (type) {

            case 1025:
            case 1026:
            case 1027:
            case 1028:
                // Surface を待たずに再生できるようにする
                this.surfaceReady = true; // no break
            case 769:
            case 770:
                // Registers this view as the callback for the content name. The answer arrives in
                // onEvent, which matches on contentPath. For any other type code, nothing is
                // registered here.
                settings.addAnnotation(name, 30000, this);
                break;
        }
    }

    public void play(RegionData item) {

        playState = item;
        // A null item leaves touch disabled and gives no saved position.
        touchEnabled = (item != null && item.isFullScreen());
        active = true;

        initMediaPlayer();

        if (Flags.hasSurface(displayMode)) {

            ensureSurface();
            controls.createControls();

            // For image types, the surface and controls are set up but no media is loaded here.
            if (Flags.isImageType(displayMode)) {

                return;
            }
        }

        if (error) {

            return;
        }

        if (!prepared) {

            // onEvent calls play again once the content is reported ready. Until then, the
            // progress display at the end of this method stays up.
            pendingStart = true;

        } else {

            // The controls stay disabled while loading, and onMediaPrepared enables them again.
            controls.setControlsEnabled(false);

            if (surfaceReady) {

                if (surfaceHolder != null) {

                    mediaPlayer.setDisplay(surfaceHolder);
                }

                try {

                    // Path of the source file, as resolved by the shared settings from the content
                    // name.
                    String meclPath = settings.getLocalizedText(contentPath);
                    FileDescriptor fd;
                    FileInputStream stream;

                    if (!settings.isSingleMode()) {

                        // The copy is stored under internal storage at the content id joined with
                        // contentPath. Its parent folders are created first so the writer can
                        // create the file.
                        String tempPath = FileUtils.getInternalFilePath(getContext(),
                                FileUtils.joinPath(settings.getContentId(), contentPath));
                        FileUtils.ensureParentDirectory(tempPath);

                        if (!FileUtils.pathExists(tempPath)) {

                            // 書き出したファイルがない場合は別スレッドで作成する
                            if (prepareThread == null || !prepareThread.isAlive()) {

                                showProgress(this);

                                prepareThread = new Thread(() -> writeEncryptedCopy(meclPath, tempPath));
                                prepareThread.setPriority(Thread.MIN_PRIORITY);
                                prepareThread.start();
                            }

                            // Loading resumes only through restartPlayback, after the copy has
                            // been written.
                            return;
                        }

                        stream = new FileInputStream(tempPath);
                        fd = stream.getFD();

                    } else {

                        // 一時ファイルを使わずにそのまま再生する
                        stream = new FileInputStream(meclPath);
                        fd = stream.getFD();
                    }

                    try {

                        mediaPlayer.setDataSource(fd);

                    } finally {

                        // setDataSource(FileDescriptor) takes what it needs during the call, so
                        // the stream can be closed as soon as it returns.
                        stream.close();
                    }
                    hideProgress();

                    // Synchronous preparation on the calling thread. onMediaPrepared then goes on
                    // to startPlayback.
                    mediaPlayer.prepare();

                } catch (IllegalStateException | IOException e) {

                    // 準備に失敗した場合は進捗表示を閉じる
                    hideProgress();
                }

                return;

            } else {

                // surfaceCreated replays play once the surface exists. Until then, the progress
                // display below stays up.
                pendingSurface = true;
            }
        }

        showProgress(this);
    }

    /**
     * Creates the placeholder once, as a centered square height px on a side with 6 dp padding.
     * Later calls only resize it.
     */
    public void setThumbnail(int height) {

        int marginOfPx = GeometryUtils.dpToPx(getContext(), 6);

        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(height, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (placeholder == null) {

            placeholder = new ImageView(getContext());
            // The tag holds the current size as text so that later calls can tell whether the size
            // has changed.
            placeholder.setTag("" + height);
            placeholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            placeholder.setPadding(marginOfPx, marginOfPx, marginOfPx, marginOfPx);

            // Type codes not listed here leave the placeholder with no image until showPausedState
            // or startPlayback sets one.
            switch (displayMode) {

                case 769:
                case 770:
                    placeholder.setImageResource(DrawableIds.thumbnailVideo);
                    break;

                case 771:
                    placeholder.setImageResource(DrawableIds.thumbnailVideoActive);
                    break;

                case 1025:
                case 1026:
                case 1027:
                case 1028:
                    placeholder.setImageResource(DrawableIds.thumbnailAudio);
                    break;
            }

            addView(placeholder, params);

        } else if (!placeholder.getTag().equals("" + height)) {

            placeholder.setTag("" + height);
            placeholder.setLayoutParams(params);
        }
    }

    @Override
    public void release() {

        // Unregisters from the shared settings first, so no onEvent reaches a released view.
        settings.removeAnnotation(this);

        active = false;
        pendingStart = false;
        pendingSurface = false;

        if (mediaPlayer != null) {

            // The player is stopped, then released, and the field is set to null, so the null
            // checks in the controls and tasks skip their work afterwards.
            mediaPlayer.stop();
            mediaPlayer.release();

            mediaPlayer = null;
        }

        surfaceHolder = null;
        surfaceView = null;

        controls = null;
    }

    @Override
    public boolean canClose() {

        // Always returns true. An inactive item starts playing. An active one shows or hides its
        // controls, or toggles play and pause for items with no surface, unless loading is in
        // progress.
        if (!active) {

            play(playState);

        } else if (!isProgressShowing()) {

            if (Flags.hasSurface(displayMode)) {

                controls.toggleControls(true);

            } else if (mediaPlayer.isPlaying()) {

                showPausedState();

            } else {

                startPlayback();
            }
        }

        return true;
    }

    @Override
    public void onEvent(String text, int type, int errorCode) {

        // Reports for other content are ignored, because the shared settings may deliver events
        // for many views.
        if (text.equals(contentPath)) {

            if (errorCode == 0) {

                prepared = true;

                if (pendingStart) {

                    pendingStart = false;
                    // Replays the play request that arrived before the content was ready.
                    play(playState);
                }

            } else {

                error = true;

                if (listener != null) {

                    // The error code is passed to the listener, which can use isRecoverable or
                    // getErrorMessage on it.
                    listener.onPageSelected(errorCode);
                }

                if (pendingStart) {

                    pendingStart = false;
                    hideProgress();
                }
            }
        }
    }

    // MARK: - Layout Methods

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        // The video and the controls are re-fitted only when the bounds actually change.
        if (changed) {

            layoutVideo();
            controls.updateLayoutForWidth(r - l);
        }
    }

    @Override
    public boolean onStop() {

        // Returns true only if this call is the one that ended an active playback.
        boolean ret = false;

        if (active) {

            active = false;
            ret = true;
        }

        pendingStart = false;
        pendingSurface = false;

        if (mediaPlayer != null) {

            // Pausing first updates the progress, the play icon and the placeholder while the
            // player can still be read, and only then is it stopped.
            showPausedState();
            mediaPlayer.stop();
        }

        showThumbnail();

        if (listener != null) {

            listener.onStop();
        }

        // With the overlay removed and set to null, the next play makes createControls inflate a
        // fresh one.
        removeView(controls.controlsLayout);
        controls.controlsLayout = null;

        hideProgress();
        return ret;
    }

    // MARK: - View Methods

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean ret = false;

        if (touchEnabled) {

            // Every event is consumed, including ACTION_DOWN, which is what lets this view receive
            // the ACTION_UP that follows.
            ret = true;

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_UP:
                {
                    // Taps are ignored while loading is in progress. Otherwise they follow the
                    // same rules as canClose for an active item.
                    if (!isProgressShowing()) {

                        if (Flags.hasSurface(displayMode)) {

                            controls.toggleControls(true);

                        } else if (mediaPlayer.isPlaying()) {

                            showPausedState();

                        } else {

                            startPlayback();
                        }
                    }
                    break;
                }
            }
        }

        return ret;
    }

    // MARK: - PlayerControls

    /**
     * 動画のオーバーレイコントロール
     */
    protected class PlayerControls {

        /**
         * Inflated by createControls and removed by onStop. The child views below come from this
         * layout.
         */
        private LinearLayout controlsLayout = null;

        private ImageButton stopButton = null;
        private ImageButton playPauseButton = null;
        private ImageButton bookmarkButton = null;

        private Chronometer elapsedTime = null;
        private SeekBar seekBar = null;
        private Chronometer remainingTime = null;

        /**
         * Tracks whether the overlay was last shown or hidden. toggleControls uses it to pick the
         * direction.
         */
        private boolean visible = false;

        /**
         * hideDelay and progressInterval are used as postDelayed delays in milliseconds.
         * animDuration is passed to the fade animations.
         */
        private int hideDelay;
        private int progressInterval;
        private int animDuration;

        PlayerControls() {

            hideDelay = getResources().getInteger(IntegerIds.hideDelayRes);
            progressInterval = getResources().getInteger(IntegerIds.progressIntervalRes);
            animDuration = getResources().getInteger(IntegerIds.animDurationRes);
        }

        /**
         * Scheduled by showControls and cancelled by any interaction, so the overlay hides itself
         * only after a quiet period.
         */
        private final Runnable hideControlsTask = () -> hideControlsDelayed();
        private final Runnable progressTask = new Runnable() {

            @Override
            public void run() {

                // The task stops rescheduling itself when the player is gone or paused.
                // startPlayback posts it again on each start.
                if (mediaPlayer != null) {

                    updateProgress();

                    if (mediaPlayer.isPlaying()) {

                        postDelayed(progressTask, progressInterval);
                    }
                }
            }
        };

        private boolean onControlsTouch(View v, MotionEvent event) {

            // 自動的に非表示にしないようにする
            removeCallbacks(hideControlsTask);
            return true;
        }

        /**
         * Rewinds to the start without pausing, and resets the seek bar and the elapsed-time
         * chronometer to zero.
         */
        private void onStopClick(View v) {

            removeCallbacks(hideControlsTask);

            if (active && mediaPlayer != null) {

                mediaPlayer.seekTo(0);

                if (seekBar != null) {

                    seekBar.setProgress(0);
                }

                if (elapsedTime != null) {

                    // A Chronometer shows elapsedRealtime minus its base, so a base of "now" shows
                    // 0:00.
                    elapsedTime.setBase(SystemClock.elapsedRealtime());
                }
            }
        }

        private void onPlayPauseClick(View v) {

            removeCallbacks(hideControlsTask);

            if (active && mediaPlayer != null) {

                if (mediaPlayer.isPlaying()) {

                    showPausedState();

                } else {

                    startPlayback();
                }
            }
        }

        private void onBookmarkClick(View v) {

            if (listener != null && mediaPlayer != null) {

                // The position is truncated to whole seconds. For example, 12345 ms becomes 12000.
                // The current playing state goes into the RegionData handed to the listener.
                int pos = (int) Math.floor(PlayerView.this.mediaPlayer.getCurrentPosition() / 1000.0f) * 1000;
                RegionData item = new RegionData(pos, PlayerView.this.mediaPlayer.isPlaying(), true);
                listener.onItemSelected(item);
            }
        }

        protected void hideControls(boolean animated) {

            removeCallbacks(hideControlsTask);
            visible = false;

            // Nothing is done if the overlay is missing or already invisible. Either way, any
            // pending auto-hide is cancelled.
            if (controlsLayout != null && controlsLayout.getVisibility() != View.INVISIBLE) {

                controlsLayout.clearAnimation();

                if (animated) {

                    controlsLayout.startAnimation(ViewAnimations.fadeOut(controlsLayout, animDuration));

                } else {

                    controlsLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void hideControlsDelayed() {

            hideControls(true);
        }

        @SuppressLint("ClickableViewAccessibility")
        protected void createControls() {

            // The overlay is built only once per lifetime of controlsLayout. Later calls just
            // refresh its z-order and the bookmark state.
            if (controlsLayout == null) {

                controlsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(LayoutIds.controlsLayoutRes, null, false);
                controlsLayout.setVisibility(View.INVISIBLE);
                controlsLayout.setOnTouchListener((v, event) -> onControlsTouch(v, event));

                stopButton = controlsLayout.findViewById(ViewResourceIds.buttonStop);
                stopButton.setOnClickListener((v) -> onStopClick(v));

                playPauseButton = controlsLayout.findViewById(ViewResourceIds.buttonPlayPause);
                playPauseButton.setOnClickListener((v) -> onPlayPauseClick(v));

                elapsedTime = controlsLayout.findViewById(ViewResourceIds.textElapsedTime);
                elapsedTime.setBase(SystemClock.elapsedRealtime());

                seekBar = controlsLayout.findViewById(ViewResourceIds.seekBarPosition);
                // The seek bar stays disabled until setControlsEnabled(true) gives it a range from
                // the prepared player.
                seekBar.setEnabled(false);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Remembers whether a drag paused playback, so that only in that case does the
                    // release resume it.
                    boolean tracking = false;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (mediaPlayer == null) {

                            return;
                        }

                        if (fromUser) {

                            // Drags seek right away. For example, progress converted to 30000 ms
                            // seeks there and sets the chronometer base so it shows 0:30.
                            int pos = GeometryUtils.progressToMillis(progress);
                            mediaPlayer.seekTo(pos);

                            if (elapsedTime != null) {

                                elapsedTime.setBase(SystemClock.elapsedRealtime() - pos);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                        removeCallbacks(hideControlsTask);

                        if (mediaPlayer.isPlaying()) {

                            tracking = true;
                            showPausedState();
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        if (tracking) {

                            tracking = false;
                            // playState is already null after the first start, so resuming here
                            // starts from the dragged position without an extra seek.
                            startPlayback();
                        }
                    }
                });

                remainingTime = controlsLayout.findViewById(ViewResourceIds.textRemainingTime);
                // A base of "now" shows zero until setControlsEnabled moves the base back by the
                // media duration.
                remainingTime.setBase(SystemClock.elapsedRealtime());

                bookmarkButton = controlsLayout.findViewById(ViewResourceIds.buttonBookmark);
                bookmarkButton.setOnClickListener((v) -> onBookmarkClick(v));

                RelativeLayout.LayoutParams params;
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                addView(controlsLayout, params);

                updateLayoutForWidth(getWidth());
            }

            // Brought to the front on every call so that it stays above the SurfaceView, which
            // ensureSurface may have added later.
            controlsLayout.bringToFront();

            // Full-screen items hide the bookmark button and use the padding from DimenIds
            // instead.
            boolean hideBookmarkButton = (playState != null && playState.isFullScreen());
            bookmarkButton.setVisibility(hideBookmarkButton ? View.GONE : View.VISIBLE);

            if (hideBookmarkButton) {

                int horizontalPadding = getResources().getDimensionPixelSize(DimenIds.paddingHorizontal);
                int verticalPadding = getResources().getDimensionPixelSize(DimenIds.paddingVertical);
                controlsLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            }
        }

        protected void setControlsEnabled(boolean enabled) {

            if (playPauseButton != null) {

                playPauseButton.setEnabled(enabled);
            }

            if (bookmarkButton != null) {

                bookmarkButton.setEnabled(enabled);
            }

            if (enabled) {

                if (seekBar != null) {

                    seekBar.setEnabled(true);
                    // Needs a prepared player, because the range comes from getDuration.
                    seekBar.setMax(GeometryUtils.millisToProgress(mediaPlayer.getDuration()));
                }

                if (remainingTime != null) {

                    // The base is moved back by the full duration, so this chronometer shows the
                    // total length of the media.
                    remainingTime.setBase(SystemClock.elapsedRealtime() - mediaPlayer.getDuration());
                }
            }
        }

        protected void showControls(boolean animated) {

            // Every show schedules an auto-hide after hideDelay. Touches on the overlay or its
            // buttons cancel it.
            postDelayed(hideControlsTask, hideDelay);
            visible = true;

            // Only toggleControls calls this, and it returns early when controlsLayout is null.
            if (controlsLayout.getVisibility() != View.VISIBLE) {

                controlsLayout.clearAnimation();

                if (animated) {

                    controlsLayout.startAnimation(ViewAnimations.fadeIn(controlsLayout, animDuration));

                } else {

                    controlsLayout.setVisibility(View.VISIBLE);
                }
            }

            controlsLayout.bringToFront();
        }

        void toggleControls(boolean animated) {

            if (controlsLayout == null) {

                return;
            }

            if (!visible) {

                showControls(animated);

            } else {

                hideControls(animated);
            }
        }

        void updateLayoutForWidth(int width) {

            if (controlsLayout == null) {

                return;
            }

            // At 280 dp or wider, all controls are shown. From 180 dp up to 280 dp, only the stop
            // button is dropped. Below 180 dp, both timers and the seek bar are dropped too, which
            // leaves play/pause and bookmark.
            if (width >= GeometryUtils.dpToPx(getContext(), 280)) {

                stopButton.setVisibility(View.VISIBLE);

            } else if (width >= GeometryUtils.dpToPx(getContext(), 180)) {

                stopButton.setVisibility(View.GONE);

            } else {

                stopButton.setVisibility(View.GONE);
                elapsedTime.setVisibility(View.GONE);
                remainingTime.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
                return;
            }

            elapsedTime.setVisibility(View.VISIBLE);
            remainingTime.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        }

        void updateProgress() {

            if (mediaPlayer != null) {

                // The position is floored to whole seconds, so 61900 ms shows as 61000. It is
                // capped at the duration so the seek bar never goes past its maximum.
                int pos = (int) Math.floor(mediaPlayer.getCurrentPosition() / 1000.0f) * 1000;
                int duration = mediaPlayer.getDuration();

                if (pos > duration) {

                    pos = duration;
                }

                if (elapsedTime != null) {

                    elapsedTime.setBase(SystemClock.elapsedRealtime() - pos);
                }

                if (seekBar != null) {

                    seekBar.setProgress(GeometryUtils.millisToProgress(pos));
                }
            }
        }
    }

}
