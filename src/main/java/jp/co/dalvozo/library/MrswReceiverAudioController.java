/*
 * Turns broadcast audio events into commands for the audio controller service. A running-state
 * broadcast turns forwarding on or off; while on, the becoming-noisy broadcast sends a pause, and
 * media button key-down presses map to play, pause, toggle, skip, back-skip or stop actions
 * started on the service.
 */
package jp.co.dalvozo.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class MrswReceiverAudioController extends BroadcastReceiver {

	/**
	 * Starts false, so nothing is forwarded until a running-state broadcast sets it.
	 */
	private boolean running = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals("action.UPDATE_RUNNING_STATE")) {
			running = intent.getBooleanExtra("extra.RUNNING_STATE", false);
			return;
		}
		
		if (running == false) {
			return;
		}
		
		if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
			serviceIntent.setAction("action.CONTROLLER_PAUSE");
			context.startService(serviceIntent);
		} else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
			Bundle bundle = intent.getExtras();
			KeyEvent event = (KeyEvent)bundle.get(Intent.EXTRA_KEY_EVENT);
			// Only key-down is forwarded, so one press gives one command rather than two.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			
			Intent serviceIntent = new Intent(context, MrswServiceAudioController.class);
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				serviceIntent.setAction("action.CONTROLLER_PLAY");
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				serviceIntent.setAction("action.CONTROLLER_PAUSE");
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// The headset hook button toggles the same way as play/pause.
			case KeyEvent.KEYCODE_HEADSETHOOK:
				serviceIntent.setAction("action.CONTROLLER_PLAYPAUSE");
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				serviceIntent.setAction("action.CONTROLLER_SKIP");
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				serviceIntent.setAction("action.CONTROLLER_BACKSKIP");
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				serviceIntent.setAction("action.CONTROLLER_STOP");
				break;
			default:
				// Other keys send nothing to the service.
				return;
			}
			
			context.startService(serviceIntent);
		}
	}
}
