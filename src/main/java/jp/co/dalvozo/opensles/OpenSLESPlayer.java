/*
 * Wraps a native OpenSL ES engine and player behind AudioPlayer. One engine is shared by all
 * instances and counted in engineUsers. Native code calls the public on... methods, which only
 * record state and post work to a Handler. The dispatch... methods then run on that Handler's
 * thread, take this object's lock, and either pass the event back into native code or notify the
 * listeners. Callers use setDataSource, then prepare, then start. stop and reset rebuild the
 * native player; release frees it and frees the engine once no users remain. Playback rates are
 * integers scaled by 1000.
 */
package jp.co.dalvozo.opensles;

import android.os.Build;
import android.os.Handler;

public class OpenSLESPlayer implements AudioPlayer {
    private final Handler handler;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private final Runnable runnable;
    private Runnable restartRunnable;

    private String dataSource;
    private boolean bufferQueueDone;
    private boolean completed;
    private boolean started;
    /**
     * -1 means no seek is pending. Only seekTo sets it, and only after completion; the next start
     * applies it.
     */
    private int pendingSeek;
    /**
     * The rate times 1000, so 1000 is normal speed. dispatchPrefetch reapplies it to the native
     * player on each prefetch event.
     */
    private int playbackRate;

    /**
     * 0 for the first native player made for a source. restartPlayback switches it to 1, and
     * resetWithSource sets it back to 0.
     */
    private int playerKind;
    private long playerHandle;
    /**
     * Bits from prefetch callbacks, ORed together. releasePlayerHandle checks bits 1 and 2.
     */
    private int prefetchFlags;
    /**
     * True while releasePlayerHandle is waiting, so prefetch callbacks in that window are recorded
     * but not posted.
     */
    private boolean prefetching;

    /**
     * Static, so every instance shares one native engine; 0 means none exists yet.
     */
    private static long engineHandle;
    private static int engineUsers;    

    static {
        // A failed load is swallowed here, so a missing library shows up only as an
        // UnsatisfiedLinkError when a native method is first called.
        try { System.loadLibrary("mecl"); } catch (UnsatisfiedLinkError e) { }
    }

    private static native long createEngine(int sdkVersion);
    private static native void releaseEngine(long engineHandle);

    private static native long createPlayer2(long engineHandle, int playerKind);
    private static native void releasePlayer(long playerHandle);

    private static native void setDataSource(long playerHandle, String dataSource);

    private static native void setCallback(long playerHandle, OpenSLESPlayer callback);
    private static native boolean getPlaying(long playerHandle);
    private static native int getDuration(long playerHandle);
    private static native int getPosition(long playerHandle);
    private static native void setPosition(long playerHandle, int position);
    private static native int getMinPlaybackRate(long playerHandle);
    private static native int getMaxPlaybackRate(long playerHandle);
    private static native int getPlaybackRate(long playerHandle);
    private static native void setPlaybackRate(long playerHandle, int playbackRate);
    private static native void setPlaying(long playerHandle, boolean playing);

    private static native void onBufferQueuePlayerBufferQueueCallback(long playerHandle);
    private static native void onURIPlayerBufferQueueCallback(long playerHandle);
    private static native void onURIPlayerPlayCallback(long playerHandle, int event);
    private static native void onURIPlayerPrefetchCallback(long playerHandle, int kind);

    public OpenSLESPlayer() {
        // new Handler() binds to the constructing thread's looper, so all posted dispatch work,
        // the restart timer and the resume timer run on that thread.
        handler = new Handler();

        dataSource = null;
        playerKind = 0;
        playbackRate = 1000;
        completed = false;
        pendingSeek = -1;
        bufferQueueDone = false;
        prefetchFlags = 0;
        started = false;
        prefetching = false;

        completionListener = null;
        errorListener = null;

        runnable = this::resumePlaying;
        restartRunnable = this::restartPlayback;

        // Creates the engine on first use. Every constructed instance then adds one to
        // engineUsers, which release later subtracts when it frees a player handle.
        synchronized (this) {
            if (engineHandle == 0) {
                engineHandle = createEngine(Build.VERSION.SDK_INT);
                engineUsers = 0;
            }

            playerHandle = createPlayer2(engineHandle, playerKind);
            // Registers this object so native code can reach the on... methods; skipped when no
            // native player could be created.
            if (playerHandle != 0) {
                setCallback(playerHandle, this);
            }

            ++engineUsers;
        }
    }

    /**
     * Runs 50 ms after the most recent seek callback and turns playback back on.
     */
    private void resumePlaying() {
        synchronized (this) {
            if (playerHandle != 0) {
                setPlaying(playerHandle, true);
            }
        }
    }

    // If the URI player never reported its buffer queue while playing, rebuild it as player kind 1
    private void restartPlayback() {
        // stop, prepare and start must run in this order: stop builds a player of the new kind 1,
        // prepare gives it the saved source, and start plays it.
        boolean playing = isPlaying();

        if (playerKind == 0 && !bufferQueueDone && dataSource != null && playing) {
            playerKind = 1;
            // Clears the old player's prefetch bits and started flag so the rebuilt player begins
            // fresh.
            prefetchFlags = 0;
            started = false;

            stop();
            prepare();
            start();
        }
    }

    /**
     * Runs on the Handler thread and passes the event back into native code with the current
     * handle. If the player was released in the meantime, the event is dropped.
     */
    private void dispatchBufferQueue() {
        synchronized (this) {
            if (playerHandle != 0) {
                onBufferQueuePlayerBufferQueueCallback(playerHandle);
            }
        }
    }

    /**
     * Marking completed lets a seekTo made after the end be kept in pendingSeek until the next
     * start.
     */
    private void dispatchCompletion() {
        synchronized (this) {
            completed = true;
            pendingSeek = -1;
            if (completionListener != null) {
                completionListener.onCompletion(this);
            }
        }
    }

    private void dispatchError(int f, int f2) {
        synchronized (this) {
            if (errorListener != null) {
                errorListener.onError(this, f, f2);
            }
        }
    }

    private void dispatchUriBufferQueue() {
        synchronized (this) {
            if (playerHandle != 0) {
                onURIPlayerBufferQueueCallback(playerHandle);
            }
        }
    }

    private void dispatchUriPlay(int i) {
        synchronized (this) {
            if (playerHandle != 0) {
                onURIPlayerPlayCallback(playerHandle, i);
            }
        }
    }

    /**
     * Each prefetch event reapplies the stored rate and rearms a 500 ms timer, removing the old
     * one first so only one restart is ever pending. If nothing cancels the timer, restartPlayback
     * decides whether to rebuild the player.
     */
    private void dispatchPrefetch(int kind) {
        synchronized (this) {
            if (playerHandle != 0) {
                setPlaybackRate(playerHandle, playbackRate);
                onURIPlayerPrefetchCallback(playerHandle, kind);
            }
            handler.removeCallbacks(restartRunnable);
            handler.postDelayed(restartRunnable, 500);            
        }
    }

    // Must be called while holding this object's monitor
    private void releasePlayerHandle() {
        if (playerHandle != 0) {
            // Give a started player a short time to finish prefetching before releasing it
            if (started && ((prefetchFlags & 1) == 0 || (prefetchFlags & 2) == 0)) {
                prefetching = true;
                try {
                    // wait gives up the monitor for up to 200 ms, so native callbacks and other
                    // synchronized calls can run meanwhile. Nothing in this class calls notify, so
                    // the wait normally ends by timeout. For example, with prefetchFlags 1, bit 2
                    // is missing and it waits; with 3, it does not.
                    wait(200);
                } catch (InterruptedException e) { }
                prefetching = false;
            }

            // Leaves playerHandle unchanged; every caller must clear or replace it afterwards.
            releasePlayer(playerHandle);
        }
    }

    /**
     * Puts the per-source state back to that of a new kind-0 player and cancels any pending
     * restart, without touching the native player.
     */
    private void resetWithSource(String source) {
        dataSource = source;
        playerKind = 0;
        bufferQueueDone = false;
        prefetchFlags = 0;
        started = false;

        handler.removeCallbacks(restartRunnable);
    }

    @Override
    public void prepare() {
        synchronized (this) {
            if (playerHandle != 0) {
                if (dataSource != null) {
                    completed = false;
                    setDataSource(playerHandle, dataSource);
                } else {
                    throw new IllegalStateException();
                }
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        synchronized (this) {
            return playerHandle != 0 ? getPosition(playerHandle) : 0;
        }
    }

    @Override
    public int getDuration() {
        synchronized (this) {
            return playerHandle != 0 ? getDuration(playerHandle) : 0;
        }
    }

    @Override
    public float getMaxPlaybackRate() {
        synchronized (this) {
            // Native rates are integers scaled by 1000, so 1500 becomes 1.5f. Without a player,
            // each rate reads as 1.0.
            return (playerHandle != 0 ? getMaxPlaybackRate(playerHandle) : 1000) / 1000.0f;
        }
    }

    @Override
    public float getMinPlaybackRate() {
        synchronized (this) {
            return (playerHandle != 0 ? getMinPlaybackRate(playerHandle) : 1000) / 1000.0f;
        }
    }

    @Override
    public float getPlaybackRate() {
        synchronized (this) {
            return (playerHandle != 0 ? getPlaybackRate(playerHandle) : 1000) / 1000.0f;
        }
    }

    public int getPlayerKind() {
        return playerKind;
    }

    @Override
    public boolean isPlaying() {
        synchronized (this) {
            return playerHandle != 0 ? getPlaying(playerHandle) : false;
        }
    }

    /**
     * The on... methods are called from native code, possibly on another thread, so they only post
     * to the Handler, and the real work runs later in the dispatch... methods.
     */
    public void onBufferQueuePlayerBufferQueueCallback() {
        handler.post(this::dispatchBufferQueue);
    }

    /**
     * Completion reaches the listener 100 ms later. Any pending restart is cancelled because
     * playback has ended.
     */
    public void onCompletion() {
        handler.postDelayed(this::dispatchCompletion, 100);
        handler.removeCallbacks(restartRunnable);
    }

    public void onError(int f, int f2) {
        handler.post(() -> dispatchError(f, f2));
        handler.removeCallbacks(restartRunnable);
    }

    public void onURIPlayerBufferQueueCallback() {
        // Set before posting, so a later restart check sees that the URI player delivered its
        // buffer-queue callback and keeps the current player.
        bufferQueueDone = true;
        handler.post(this::dispatchUriBufferQueue);
    }

    public void onURIPlayerPlayCallback(int i) {
        handler.post(() -> dispatchUriPlay(i));
    }

    public void onURIPlayerPrefetchCallback(int kind) {
        // ORed in even while releasePlayerHandle is waiting; only the posting is skipped then.
        prefetchFlags |= kind;

        if (prefetching) {
            return;
        }

        handler.post(() -> dispatchPrefetch(kind));
    }

    /**
     * Each seek pushes back the resume, so after several quick seeks playback resumes only 50 ms
     * after the last one.
     */
    public void onURIPlayerSeekCallback(int i, int i2) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 50);
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (playerHandle != 0) {
                setPlaying(playerHandle, false);
            }
        }
    }

    /**
     * Clears the source, frees the native player and removes this instance from engineUsers. The
     * shared engine is freed once the count drops to 0 or below. For example, with two players the
     * first release leaves 1 and keeps the engine; the second leaves 0 and frees it.
     */
    @Override
    public synchronized void release() {
        resetWithSource(null);

        if (playerHandle != 0) {
            releasePlayerHandle();

            playerHandle = 0;
            --engineUsers;
        }

        long engineHnd = engineHandle;
        if (engineHnd != 0) {
            if (engineUsers <= 0) {
                releaseEngine(engineHnd);
                engineHandle = 0;
            } 
        }
    }

    @Override
    public synchronized void reset() {
        resetWithSource(null);

        if (playerHandle != 0 && engineHandle != 0) {
            releasePlayerHandle();

            playerHandle = 0;

            playerHandle = createPlayer2(engineHandle, playerKind);
            if (playerHandle != 0) {
                setCallback(playerHandle, this);
            }
        }
    }

    @Override
    public void seekTo(int i) {
        synchronized (this) {
            if (playerHandle != 0) {
                if (completed) {
                    pendingSeek = i;
                }
                setPosition(playerHandle, i);
            } 
        }
    }

    @Override
    public void setDataSource(String source) {
        synchronized (this) {
            if (dataSource != null) {
                throw new IllegalStateException();
            }

            stop();

            resetWithSource("file://" + source);
        }
    }

    @Override
    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setPlaybackRate(float f) {
        synchronized (this) {
            if (playerHandle != 0) {
                setPlaybackRate(playerHandle, playbackRate = Math.round(f * 1000.0f));
            }
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            if (playerHandle != 0) {
                if (completed && pendingSeek >= 0) {
                    setPosition(playerHandle, pendingSeek);
                    pendingSeek = -1;
                }
                completed = false;
                setPlaying(playerHandle, true);
                started = true;
            }
        }
    }

    /**
     * Rebuilds the native player with the current playerKind instead of just pausing, leaving
     * engineUsers unchanged. Once the new player exists, any pending restart is cancelled.
     */
    public synchronized void stop() {
        if (playerHandle != 0 && engineHandle != 0) {
            releasePlayerHandle();

            playerHandle = 0;

            playerHandle = createPlayer2(engineHandle, playerKind);
            if (playerHandle != 0) {
                setCallback(playerHandle, this);
                handler.removeCallbacks(restartRunnable);
            }
        }
    }
}
