/*
 * Runs audio playback as a started service driven entirely by intents: onStartCommand maps each
 * action to a handler that loads, plays, pauses, skips or stops. A playlist is built
 * asynchronously by SingleResultTask from a file path. Then preparePlayer, posted on the handler
 * as prepareRunnable, builds or reuses an OpenSLESPlayer for the entry at trackIndex. The state
 * field, together with playWhenReady, savedPosition and trackIndex, is read and rewritten by every
 * handler and decides what the next prepare does. Progress and state go out as package-scoped
 * broadcasts, and a static instance counter announces when the service starts and stops running.
 */
package jp.co.dalvozo.library;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.tasks.SingleResultTask;

import app.util.GeometryUtils;

import java.io.IOException;
import java.util.List;

import jp.co.dalvozo.opensles.AudioPlayer;
import jp.co.dalvozo.opensles.OpenSLESPlayer;

import app.search.SearchResult.ResultPage;

public class MrswServiceAudioController extends Service implements AudioPlayer.OnCompletionListener, AudioPlayer.OnErrorListener {
    private static final String TAG = "MrswServiceAudioController";
    /**
     * Counts live instances in the process; running-state broadcasts fire only on the 0-to-1 and
     * 1-to-0 transitions, and onCompletion ignores callbacks once it reaches 0.
     */
    private static int activeInstances = 0;

    private MediaSessionCompat mediaSession;
    private AudioPlayer player = null;
    private List<ResultPage> playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean playWhenReady = false;
    private int savedPosition = 0;
    private boolean repeat = false;
    /**
     * Stays 0 until PREPARE_PLAYLIST sets it, with 1.0 as the default when the extra is absent.
     */
    private float playbackRate = 0;
    private int trackIndex = 0;
    private int encryptType = 0;
    private String coverArtPath = null;
    private String filePath = null;
    private String title = null;
    private androidx.core.app.NotificationManagerCompat notificationManager;
    /**
     * Created during field initialisation, so it uses the looper of the thread constructing the
     * service; every runnable here runs there, one at a time.
     */
    private Handler handler = new Handler();
    private boolean progressRunning = false;
    private long lastActivityTime = System.currentTimeMillis();
    private Thread idleThread = new Thread() {
        @Override
        public void run() {
            // Loops while the state is Prepared and lastActivityTime is more recent than
            // GeometryUtils.toMillis(10) ago, then stops the service. releasePlayer and
            // startPlayback refresh lastActivityTime, which extends the wait.
            while (state.isPrepared() && lastActivityTime + GeometryUtils.toMillis(10) > System.currentTimeMillis()) {
                try {
                    Thread.sleep(GeometryUtils.toMillis(1));
                } catch (InterruptedException e) {
                }
            }
            stopSelf();
        }
    };

    private void broadcastRunningState(boolean isRunning) {
        Intent intent = new Intent("action.UPDATE_RUNNING_STATE");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("extra.RUNNING_STATE", isRunning);
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
    }

    private void startProgressUpdates() {
        progressRunning = true;
        // Removing first ensures repeated calls leave one ticking loop rather than several.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    /**
     * With false, an already-posted tick still runs once but does not repost, because
     * progressRunning is now false; true cancels it at once.
     */
    private void stopProgressUpdates(boolean cancelRunnable) {
        progressRunning = false;
        if (cancelRunnable) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                int position = player.getCurrentPosition();
                int duration = player.getDuration();
                // A negative duration skips the overrun check. For example, duration 5000 and
                // position 5100 stops playback, while position 4900 only broadcasts state.
                if (duration >= 0 && position > duration) {
                    stopPlayback();
                } else {
                    sendState();
                }
            }
            // Reposts every 100 ms until stopProgressUpdates clears the flag.
            if (progressRunning) {
                handler.postDelayed(progressRunnable, 100);
            }
        }
    };

    private Runnable prepareRunnable = () -> runPrepare();

    private void runPrepare() {
        preparePlayer();
    }

    private void onPlaylistLoaded(List result) {
        playlist = result;
        // playWhenReady is set by PREPARE_PLAYLIST and may be cleared by a pause that arrives
        // while loading; in that case the service just waits in Prepared.
        if (playWhenReady) {
            handler.post(prepareRunnable);
        } else {
            setState(PlaybackState.Prepared);
        }
    }

    private void onPlaybackChanged() {
    }

    /**
     * Always rebuilds the source for playlist[trackIndex]. A non-full release keeps the player
     * object, which is then reset instead of recreated. A null entry stops playback. An
     * IOException from prepare also stops playback.
     */
    private void preparePlayer() {
        // A non-full release drops foreground status and refreshes lastActivityTime but keeps the
        // player object for reuse.
        releasePlayer(false);
        try {
            // Requires a loaded playlist and a trackIndex within its size; only IOException is
            // handled in this block.
            ResultPage track = playlist.get(trackIndex);
            if (track == null) {
                stopPlayback();
                return;
            }
            if (player == null) {
                player = new OpenSLESPlayer();
                // The rate is applied only when a player is created; a reused player keeps
                // whatever rate it was last given.
                player.setPlaybackRate(playbackRate);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
            } else {
                player.reset();
            }
            player.setDataSource(track.getPath());
            player.prepare();
            if (playWhenReady) {
                setState(PlaybackState.Playing);
                // Seeking to savedPosition and starting happen only if the player is not already
                // running, so a resume continues where the pause stored the position.
                if (!player.isPlaying()) {
                    player.seekTo(savedPosition);
                    player.start();
                    broadcastState(true);
                }
                startProgressUpdates();
            } else {
                setState(PlaybackState.Paused);
                broadcastState(true);
                stopProgressUpdates(false);
            }
            onPlaybackChanged();
        } catch (IOException e) {
            stopPlayback();
        }
    }

    private void skipBack() {
        savedPosition = 0;
        // canSkip(false) allows only Playing or Paused. At position 0 the index moves back with
        // wraparound, e.g. index 0 of 4 gives (0-1+4)%4=3. Otherwise the current track restarts
        // from 0, since savedPosition was just cleared.
        if (state.canSkip(false) && player != null) {
            if (player.getCurrentPosition() == 0) {
                trackIndex = (trackIndex - 1 + playlist.size()) % playlist.size();
                playWhenReady = state.isPlaying();
            }
            handler.post(prepareRunnable);
        }
    }

    private void pausePlayback() {
        // While the playlist is still loading, a pause only cancels the pending auto-play.
        if (state.isPreparing()) {
            playWhenReady = false;
            return;
        }
        if (state == PlaybackState.Playing) {
            state = PlaybackState.Paused;
            // The position is stored before pausing so the next prepare can seek back to it.
            savedPosition = player.getCurrentPosition();
            player.pause();
            releasePlayer(false);
            broadcastState(true);
        }
        if (mediaSession != null && player != null) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            // PlaybackStateCompat state 2 is STATE_PAUSED; 3 and 1 below are STATE_PLAYING and
            // STATE_STOPPED.
            stateBuilder.setState(2, savedPosition, player.getPlaybackRate());
            mediaSession.setPlaybackState(stateBuilder.build());
        }
        stopProgressUpdates(false);
    }

    private void startPlayback() {
        if (state.isPreparing()) {
            playWhenReady = true;
            return;
        }
        lastActivityTime = System.currentTimeMillis();
        // Stopped can restart only once a playlist exists; from Playing nothing is re-prepared.
        if (state.isPrepared() || state.isPaused() || (state.isStopped() && playlist != null)) {
            playWhenReady = true;
            handler.post(prepareRunnable);
        }
        if (mediaSession != null && player != null) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setState(3, savedPosition, player.getPlaybackRate());
            mediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    private void loadPlaylist(String bookPath) {
        // Setting Preparing first makes play and pause only toggle playWhenReady until
        // onPlaylistLoaded runs.
        state = PlaybackState.Preparing;
        SingleResultTask.ResultCallback callback = results -> onPlaylistLoaded(results);
        SingleResultTask task = new SingleResultTask(callback, bookPath);
        task.execute();
    }

    private void skipForward() {
        savedPosition = 0;
        if (state.canSkip(false)) {
            // Wraps past the end, e.g. index 3 of 4 gives 0; auto-play continues only if the
            // service was playing.
            trackIndex = (trackIndex + 1) % playlist.size();
            playWhenReady = state.isPlaying();
            handler.post(prepareRunnable);
        }
    }

    private void stopPlayback() {
        // Resets the position, frees the player and its notification, and cancels both the
        // progress loop and any pending prepare.
        savedPosition = 0;
        setState(PlaybackState.Stopped);
        releasePlayer(true);
        if (mediaSession != null && player != null) {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setState(1, savedPosition, player.getPlaybackRate());
            mediaSession.setPlaybackState(stateBuilder.build());
        }
        stopProgressUpdates(true);
        handler.removeCallbacks(prepareRunnable);
    }

    private void togglePlayPause() {
        // Any other state, including Playing, Prepared and Preparing, is routed to pausePlayback.
        if (state == PlaybackState.Paused || state == PlaybackState.Stopped) {
            startPlayback();
        } else {
            pausePlayback();
        }
    }

    private void releasePlayer(boolean full) {
        // Foreground status and its notification are dropped on every release, full or not.
        stopForeground(true);
        if (full) {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
            if (notificationManager != null) {
                // The notification id is TAG.hashCode(), so any code posting the playback
                // notification must use the same id for this cancel to reach it.
                notificationManager.cancel(TAG.hashCode());
            }
        }
        lastActivityTime = System.currentTimeMillis();
    }

    private void sendState() {
        broadcastState(false);
    }

    private void broadcastState(boolean updateContent) {
        Intent intent = new Intent("action.SEND_STATE");
        intent.setPackage(getPackageName());
        // PlaybackState is an enum and therefore Serializable, so it travels as a serializable
        // extra.
        intent.putExtra("extra.STATE", state);
        if (player != null) {
            intent.putExtra("extra.POSITION", player.getCurrentPosition());
            intent.putExtra("extra.DURATION", player.getDuration());
            intent.putExtra("extra.MIN_PLAYBACK_RATE", player.getMinPlaybackRate());
            intent.putExtra("extra.MAX_PLAYBACK_RATE", player.getMaxPlaybackRate());
        }
        sendBroadcast(intent);
        if (updateContent) {
            onPlaybackChanged();
        }
    }

    @Override
    public void onCompletion(AudioPlayer audioPlayer) {
        // Completions that arrive after every instance has been destroyed are ignored.
        if (activeInstances <= 0) {
            return;
        }
        savedPosition = 0;
        if (player != null) {
            player.seekTo(0);
        }
        if (repeat) {
            playWhenReady = true;
        } else {
            // Without repeat, the last track still advances (wrapping to index 0), but it does
            // not auto-play.
            playWhenReady = trackIndex + 1 == playlist.size() ? false : true;
        }
        // For example, with 3 tracks and trackIndex 2 and no repeat, playWhenReady becomes false
        // and the index wraps to 0; the next prepare runs 500 ms later.
        trackIndex = (trackIndex + 1) % playlist.size();
        handler.postDelayed(prepareRunnable, 500);
    }

    @Override
    public boolean onError(AudioPlayer audioPlayer, int what, int extra) {
        // Any player error moves the service to Stopped and frees the player and the progress
        // loop; it does not clear a pending prepareRunnable.
        setState(PlaybackState.Stopped);
        releasePlayer(true);
        stopProgressUpdates(true);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onCreate() {
        activeInstances++;
        if (activeInstances == 1) {
            broadcastRunningState(true);
        }
    }

    @Override
    public void onDestroy() {
        activeInstances--;
        if (activeInstances == 0) {
            broadcastRunningState(false);
        }
        setState(PlaybackState.Stopped);
        releasePlayer(true);
        stopProgressUpdates(true);
        handler.removeCallbacks(prepareRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case "action.PREPARE_PLAYLIST":
                repeat = intent.getBooleanExtra("extra.REPEAT", false);
                playbackRate = intent.getFloatExtra("extra.PLAYBACK_RATE", 1.0f);
                title = intent.getStringExtra("extra.TITLE");
                encryptType = intent.getIntExtra("extra.ENCRYPT_TYPE", 0);
                coverArtPath = intent.getStringExtra("extra.COVER_ART");
                playWhenReady = true;
                filePath = intent.getStringExtra("extra.FILE_PATH");
                savedPosition = 0;
                loadPlaylist(filePath);
                break;
            case "action.UPDATE_NOTIFICATION":
            // UPDATE_NOTIFICATION falls through, so both actions only store the position for the
            // next prepare.
            case "action.POSITION_CHANGED":
                savedPosition = intent.getIntExtra("extra.POSITION", 0);
                break;
            case "action.REQUEST_STATE":
                sendState();
                break;
            case "action.CONTROLLER_REPEAT":
                repeat = intent.getBooleanExtra("extra.REPEAT", false);
                break;
            case "action.CONTROLLER_PLAY":
                // -1 marks an absent position and keeps the saved one.
                int position = intent.getIntExtra("extra.POSITION", -1);
                if (position != -1) {
                    savedPosition = position;
                }
                startPlayback();
                break;
            case "action.CONTROLLER_PAUSE":
                pausePlayback();
                break;
            case "action.CONTROLLER_SKIP":
                skipForward();
                break;
            case "action.CONTROLLER_BACKSKIP":
                skipBack();
                break;
            case "action.CONTROLLER_PLAYPAUSE":
                togglePlayPause();
                break;
            case "action.CONTROLLER_STOP":
                stopPlayback();
                break;
            case "action.PLAYBACK_SPEED_CHANGED":
                if (player != null) {
                    // The new rate reaches only the live player; playbackRate is unchanged, so a
                    // player created later uses the rate from PREPARE_PLAYLIST.
                    player.setPlaybackRate(intent.getFloatExtra("extra.PLAYBACK_RATE", 1.0f));
                }
                break;
            default:
                break;
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // a new start command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each state carries an int code, and the is* predicates compare against those codes rather
     * than the enum constants.
     */
    public enum PlaybackState
    {
        Stopped     (1),
        Preparing   (6),
        Prepared    (8),
        Playing     (3),
        Paused      (2);

        private int code;

        PlaybackState(int _code) {
            code = _code;
        }

        /**
         * With true, Prepared also allows skipping; every caller in this service passes false, so
         * only Playing and Paused allow a skip.
         */
        public boolean canSkip(boolean isEnabled) {
            if (isEnabled) {
                return isPrepared() || isPlaying() || isPaused();
            } else {
                return isPlaying() || isPaused();
            }
        }

        public boolean isPaused() {
            return code == 2;
        }

        public boolean isPlaying() {
            return code == 3;
        }

        public boolean isPrepared() {
            return code == 8;
        }

        public boolean isPreparing() {
            return code == 6;
        }

        public boolean isStopped() {
            return code == 1;
        }
    }
}
