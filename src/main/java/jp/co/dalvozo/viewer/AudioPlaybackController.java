/*
 * Connects an audio control toolbar to a background audio service, using intents in both
 * directions. Each control action sends an intent with a distinct action and its extras to
 * MrswServiceAudioController. A receiver registered in the constructor turns the service's
 * broadcasts back into enable, state and hide calls on the view. preparePlaylist builds the
 * playlist request, and when a per-app copy of the file is needed first, it writes that copy on a
 * worker thread and then re-enters itself on the handler. stop() stops the service and unregisters
 * the receiver; nothing in this class registers the receiver again afterwards.
 */
package jp.co.dalvozo.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import app.ui.toolbar.SoundControlView;
import app.util.FileUtils;

import jp.co.dalvozo.library.MrswServiceAudioController;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class AudioPlaybackController {
    /**
     * Lets the owner know when audio becomes active or inactive, so it can, for example, adjust
     * its own layout.
     */
    public interface ControllerListener {
        void onActiveChanged(boolean active);
    }

    private final Context context;
    private final ControllerListener listener;
    private final SoundControlView controller;
    private BroadcastReceiver stateReceiver;
    /**
     * Created on the constructing thread's Looper, so posted work (receiver handling and the
     * restart after a file copy) runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Worker that writes the per-app file copy; it is kept so that a second request made while it
     * runs does not start a second copy.
     */
    private Thread prepareThread = null;

    public AudioPlaybackController(Context context, ControllerListener listener) {
        this.context = context;
        this.listener = listener;
        SoundControlView.SoundControlListener soundListener = new SoundControlView.SoundControlListener() {
            // Marks audio active before the service is asked to play from the given position,
            // matching what preparePlaylist does.
            public void onPlayFrom(int position) {
                listener.onActiveChanged(true);
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.CONTROLLER_PLAY");
                intent.putExtra("extra.POSITION", position);
                AudioPlaybackController.this.context.startService(intent);
            }
            public void onToggleOption(boolean repeat) {
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.CONTROLLER_REPEAT");
                intent.putExtra("extra.REPEAT", repeat);
                AudioPlaybackController.this.context.startService(intent);
            }
            public void onSetRate(float rate) {
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.PLAYBACK_SPEED_CHANGED");
                intent.putExtra("extra.PLAYBACK_RATE", rate);
                AudioPlaybackController.this.context.startService(intent);
            }
            public void onPause() {
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.CONTROLLER_PAUSE");
                AudioPlaybackController.this.context.startService(intent);
            }
            // A seek is sent as a notification update that carries both the new position and the
            // current playback state.
            public void onSeek(int position, MrswServiceAudioController.PlaybackState state) {
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.UPDATE_NOTIFICATION");
                intent.putExtra("extra.POSITION", position);
                intent.putExtra("extra.STATE", state);
                AudioPlaybackController.this.context.startService(intent);
            }
            public void onStop() {
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.CONTROLLER_STOP");
                AudioPlaybackController.this.context.startService(intent);
            }
            public void onRewind() {
                Intent intent = new Intent(AudioPlaybackController.this.context, MrswServiceAudioController.class);
                intent.setAction("action.CONTROLLER_BACKSKIP");
                AudioPlaybackController.this.context.startService(intent);
            }
        };
        controller = new SoundControlView(context);
        controller.bindListener(true, soundListener);
        registerStateReceiver();
    }

    /**
     * The null check makes this a no-op while a receiver is registered; the constructor is the
     * only caller.
     */
    private void registerStateReceiver() {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.PREPARE_PLAYLIST");
            filter.addAction("action.SEND_STATE");
            filter.addAction("action.UPDATE_RUNNING_STATE");
            stateReceiver = new BroadcastReceiver() {
                private void handleIntent(Intent intent) {
                    String action = intent.getAction();
                    switch(action) {
                        case "action.PREPARE_PLAYLIST":
                            if (controller != null) {
                                controller.setEnabledSoundController(true);
                            }
                            break;
                        case "action.SEND_STATE":
                            if (controller != null) {
                                controller.setStateSoundController(intent);
                            }
                            break;
                        case "action.UPDATE_RUNNING_STATE":
                            // A missing running-state extra reads as false, so the view is
                            // disabled and hidden in that case too.
                            if (!intent.getBooleanExtra("extra.RUNNING_STATE", false) && controller != null) {
                                controller.setEnabledSoundController(false);
                                controller.hide();
                            }
                            break;
                    }
                }

                public void onReceive(Context context, Intent intent) {
                    // Only broadcasts whose receiving context belongs to this app's package are
                    // handled; anything else is dropped.
                    if (AudioPlaybackController.this.context.getPackageName().equals(context.getPackageName())) {
                        // Handling is posted rather than run in place, so the view is only touched
                        // on the handler's thread.
                        handler.post(() -> handleIntent(intent));
                    }
                }
            };
            // From API 33 on, the receiver is registered as not exported, so broadcasts from other
            // apps are not delivered to it.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, filter);
            }
        }
    }

    private void startPlayback(String path) {
        preparePlaylist(path);
    }

    /**
     * Runs on prepareThread. A zero result from the write counts as success; playback is then
     * restarted on the handler thread with the original relative path. On any other result, or an
     * OutOfMemoryError, nothing further happens and the listener is not told that audio is
     * inactive.
     */
    private void encryptAndPrepare(String inputPath, String outputPath, String relativePath) {
        ReaderSettings viewerState = ReaderSettings.getInstance();
        try {
            if (MrswMeCLSupporter.writeEncryptFile(inputPath, outputPath, viewerState.getDisplayMode()) == 0) {
                handler.post(() -> startPlayback(relativePath));
            }
        } catch(OutOfMemoryError e) {
        }
    }


    /**
     * Only the first call does anything, because stateReceiver is nulled afterwards; later calls
     * leave the service alone.
     */
    public void stop() {
        if (stateReceiver != null) {
            Intent intent = new Intent(context, MrswServiceAudioController.class);
            context.stopService(intent);
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    public int getPanelHeight() {
        return controller.getLayoutHeight();
    }

    public View getView() {
        return controller;
    }

    public void hideController() {
        if (controller != null) {
            controller.hide();
        }
    }

    public boolean isControllerShown() {
        return controller.isShown();
    }

    public void pausePlayback() {
        Intent intent = new Intent(context, MrswServiceAudioController.class);
        intent.setAction("action.CONTROLLER_PAUSE");
        context.startService(intent);
    }

    /**
     * Marks audio active, then sends a PREPARE_PLAYLIST intent carrying repeat, rate, title, cover
     * art, mode and file path. Outside single mode, the file must first exist at an app-internal
     * path. If it is missing, a background write starts, this call returns without contacting the
     * service, and encryptAndPrepare calls back here, where the file now exists and the intent
     * goes out. Any exception sets the active state back to false.
     */
    public void preparePlaylist(String path) {
        ReaderSettings viewerState = ReaderSettings.getInstance();
        listener.onActiveChanged(true);
        try {
            Intent intent = new Intent(context, MrswServiceAudioController.class);
            intent.setAction("action.PREPARE_PLAYLIST");
            intent.putExtra("extra.REPEAT", viewerState.getPreferences().isAudioLooping());
            intent.putExtra("extra.PLAYBACK_RATE", viewerState.getPreferences().getAudioPlaybackRate());
            intent.putExtra("extra.TITLE", viewerState.getTitle());
            intent.putExtra("extra.COVER_ART", viewerState.getLocalizedText(viewerState.getFontColor()));
            intent.putExtra("extra.ENCRYPT_TYPE", viewerState.getDisplayMode());

            String localPath = viewerState.getLocalizedText(path);
            if (!viewerState.isSingleMode()) {
                String internalPath = FileUtils.getInternalFilePath(context, path);
                FileUtils.ensureParentDirectory(internalPath);
                if (!FileUtils.pathExists(internalPath)) {
                    // If a copy is already running, the request is dropped; the running worker's
                    // own callback will start playback.
                    if (prepareThread == null || !prepareThread.isAlive()) {
                        prepareThread = new Thread(() -> encryptAndPrepare(localPath, internalPath, path));
                        prepareThread.setPriority(Thread.MIN_PRIORITY);
                        prepareThread.start();
                    }
                    return;
                }
                intent.putExtra("extra.FILE_PATH", internalPath);
            }  else {
                intent.putExtra("extra.FILE_PATH", localPath);
            }
            context.startService(intent);
        } catch (Exception e) {
            listener.onActiveChanged(false);
        }
    }

    public void showController() {
        controller.show();
    }
}
