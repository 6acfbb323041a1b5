/*
 * Shows audio playback controls as a fading overlay: a header with rewind, stop, play/pause, panel
 * toggle, elapsed and duration timers and a progress seek bar, plus a sliding panel with a looping
 * button and a playback-rate seek bar. bindListener must be called first, because it stores the
 * SoundControlListener and creates the views, and most handlers call the listener without a null
 * check. User actions notify the listener (notify = true), while setStateSoundController feeds the
 * player's reported state back in with notify = false so that only the timers and play/pause icon
 * change. Positions move between milliseconds and seek-bar units through GeometryUtils, and each
 * tick of the elapsed Chronometer drives the progress bar.
 */
package app.ui.toolbar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.MrswServiceAudioController.PlaybackState;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.StringResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

import app.util.DrawableUtils;
import app.util.GeometryUtils;

/**
 * View for Sound Controller.
 */
public class SoundControlView extends FadeView {
	/**
	 * The header is always counted in getLayoutHeight, while soundPanel slides down by its own
	 * height and is counted only while panelVisible is set.
	 */
	protected View headerView;
	protected View soundPanel;

	private ImageButton rewindButton       = null;
	private ImageButton stopButton         = null;
	private ImageButton playPauseButton    = null;
	protected ImageButton toggleButton       = null;
	private Chronometer elapsedTimer      = null;
	private SeekBar     progressBar       = null;
	private Chronometer durationTimer     = null;
	private ImageButton rateButton        = null;
	private SeekBar     rateBar           = null;

	/**
	 * Tracks only the slide state of soundPanel, separate from FadeView.visible, which tracks the
	 * fade of the whole content.
	 */
	private boolean panelVisible   = false;

	/**
	 * Starts as Stopped, so handlers that run before the first state intent treat the audio as not
	 * playing.
	 */
	private PlaybackState  playbackState   = PlaybackState.Stopped;
	private SoundControlListener     soundListener   = null;
	/**
	 * Position in milliseconds sent with onPlayFrom and onSeek and used to set the elapsed timer
	 * base.
	 */
	private int positionMs       = 0;

	/**
	 * Seek-bar positions for rates 0.9, 1.0 and 1.1, filled in by setStateSoundController;
	 * rateOffset shifts the log scale so the minimum rate sits at progress 0.
	 */
	private int slowRateProgress   = 0;
	private int normalRateProgress = 0;
	private int fastRateProgress   = 0;
	private int rateOffset         = 0;

	/**
	 * Constructs a SoundControlView object.
	 *
	 * @param context the current Context
	 */
	public SoundControlView(Context context) {
		super(context);
		// This id is what FadeView.show passes to OverlayListener.onShown.
		positionId = 0;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == ViewResourceIds.close_button) {
			// Closing pauses the player through the listener, disables the controls and then fades
			// the view out.
			setStatePausedSoundController(true);
			setEnabledSoundController(false);
			hide();
		} else if (viewId == ViewResourceIds.rewind_button) { // step back by the rewind offset
			synchronized (this) {
				ReaderSettings settings = ReaderSettings.getInstance();
				boolean wasPlaying = false;

				// While playing, the player is paused first and resumed afterwards through
				// onPlayFrom at the new position; otherwise only onSeek is sent.
				if (playbackState.isPlaying()) {
					wasPlaying = true;
					positionMs = GeometryUtils.progressToMillis(progressBar.getProgress());

					setStatePausedSoundController(true);
				}

				int offset = settings.getPreferences().getAudioReplaySec();
				// The replay offset is subtracted from the seek-bar progress and clamped at zero,
				// so progress 3 with offset 5 gives 0.
				positionMs = GeometryUtils.progressToMillis(progressBar.getProgress() < offset ? 0 : progressBar.getProgress() - offset);
				// A Chronometer shows elapsedRealtime minus its base, so a base of now minus
				// positionMs makes it display positionMs.
				elapsedTimer.setBase(SystemClock.elapsedRealtime() - positionMs);

				if (wasPlaying) {
					setStatePlayingSoundController(true);
				} else {
					soundListener.onSeek(positionMs, playbackState);
				}
			}
		} else if (viewId == ViewResourceIds.stop_button) { //stop button
			// Stop resets the position and timer to zero and sends onRewind, not onStop.
			positionMs = 0;
			elapsedTimer.setBase(SystemClock.elapsedRealtime());

			soundListener.onRewind();
		} else if (viewId == ViewResourceIds.play_pause_button) {
			// The content description reflects the current mode: "play" means playback is not
			// running, so the click requests it; the description changes only when the player
			// reports back through setStateSoundController.
			if (v.getContentDescription().equals(getResources().getText(StringResourceIds.play))) {
				setStatePlayingSoundController(true);
			} else {
				setStatePausedSoundController(true);
			}
		} else if (viewId == ViewResourceIds.toggle_button) {
			togglePanel();
		} else if (viewId == ViewResourceIds.rate_button) {
			ReaderSettings settings = ReaderSettings.getInstance();
			// rateButton toggles the looping preference, and its tint shows the new setting.
			boolean enabled = !settings.getPreferences().isAudioLooping();

			DrawableUtils.tintButtonByState(getContext(), rateButton, enabled);

			settings.getPreferences().setAudioIsLooping(enabled, true);
			soundListener.onToggleOption(enabled);
		}
	}

	/**
	 * Binds a listener for sound control callback.
	 *
	 * @param animated <code>true</code> to show the view
	 * @param listener the listener
	 */
	public void bindListener(boolean animated, SoundControlListener listener) {
		soundListener = listener;

		// Views are created only on the first call; every call schedules soundPanel to be moved
		// out of sight.
		initViews();

		super.setVisibleAnimated(animated);
	}

	/**
	 * Enables/Disables the sound controll panel.
	 */
	public void setEnabledSoundController(boolean enabled) {
		progressBar.setEnabled(enabled);
		rewindButton.setEnabled(enabled);
		stopButton.setEnabled(enabled);
		playPauseButton.setEnabled(enabled);
	}

	/**
	 * Set up sound controller.
	 * 
	 * @param stateIntent the intent carrying the playback state
	 */
	public void setStateSoundController(Intent stateIntent) {
		// The intent must carry a state, since playbackState is dereferenced below.
		playbackState = (PlaybackState) stateIntent.getSerializableExtra("extra.STATE");

		// The rate bar is configured once: it stays disabled until an intent carries a nonzero
		// maximum rate.
		if (!rateBar.isEnabled()) {
			float minRate = stateIntent.getFloatExtra("extra.MIN_PLAYBACK_RATE", 0f);
			float maxRate = stateIntent.getFloatExtra("extra.MAX_PLAYBACK_RATE", 0f);

			if (maxRate != 0f) {
				ReaderSettings settings = ReaderSettings.getInstance();

				// rateOffset is zeroed first because rateToProgress subtracts it, so this call
				// yields the raw log value of minRate. With minRate 0.5 that is round(log10(5) *
				// 100) = 70; then 0.9, 1.0 and 1.1 map to 25, 30 and 34, and a maximum of 2.0 maps
				// to 60.
				rateOffset = 0;
				rateOffset = rateToProgress(minRate);

				slowRateProgress = rateToProgress(0.9f);
				normalRateProgress = rateToProgress(1f);
				fastRateProgress = rateToProgress(1.1f);

				rateBar.setMax(rateToProgress(maxRate));

				float rate = settings.getPreferences().getAudioPlaybackRate();
				rateBar.setProgress(rateToProgress(rate));
				rateBar.setEnabled(true);
			}
		}

		// A duration of zero or less leaves the timers, progress maximum and position as they
		// were.
		int duration = stateIntent.getIntExtra("extra.DURATION", 0);
		if (duration > 0) {
			durationTimer.setBase(SystemClock.elapsedRealtime() - duration);

			progressBar.setMax(GeometryUtils.millisToProgress(duration));

			positionMs = stateIntent.getIntExtra("extra.POSITION", 0);
			elapsedTimer.setBase(SystemClock.elapsedRealtime() - positionMs);
		}

		// notify = false, so only the UI is updated to match the reported state.
		if (playbackState.isPlaying()) {
			setStatePlayingSoundController(false);
		} else if (playbackState.isPaused()) {
			setStatePausedSoundController(false);
		} else if (playbackState.isStopped()) {
			setStateStoppedSoundController(false);
		}
	}

	/**
	 * Animates the panel to be visible.
	 */
	protected void showPanel() {
		// Slides the panel back to translation 0; animatorListener sets animating while the
		// animation runs, which blocks togglePanel.
		if (soundPanel != null) {
			soundPanel.setVisibility(VISIBLE);
			soundPanel.animate().translationY(0).setListener(animatorListener);

			panelVisible = true;
		}
	}

	/**
	 * Animates the panel to be gone.
	 */
	protected void hidePanelAnimated() {
		setPanelHidden(true);
	}

	/**
	 * Hides the panel instantly.
	 */
	private void hidePanelInstant() {
		setPanelHidden(false);
	}

	/**
	 * Moves the panel out of sight.
	 *
	 * @param animated <code>true</code> to perform animation
	 */
	protected void setPanelHidden(boolean animated) {
		// Before initViews soundPanel is null, so nothing moves and panelVisible is left
		// unchanged.
		if (soundPanel != null) {
			if (animated) {
				soundPanel.animate().translationY(soundPanel.getHeight()).setListener(animatorListener);
			} else {
				soundPanel.setTranslationY(soundPanel.getHeight());
			}

			panelVisible = false;
		}
	}

	protected void scheduleHide(long delayMillis) {
		// The no-argument Handler posts to the calling thread's Looper, so even a zero delay runs
		// only after the current message finishes.
		new Handler().postDelayed(this::hidePanelInstant, delayMillis);
	}

	protected void togglePanel() {
		// Taps during an animation are ignored; panelVisible has already flipped by the time the
		// toggle button is tinted, so the tint shows the new state.
		if (!animating) {
			if (panelVisible) {
				hidePanelAnimated();
			} else {
				showPanel();
			}

			DrawableUtils.tintButtonByState(getContext(), toggleButton, panelVisible);

			if (listener != null) {
				listener.onToggled();
			}
		}
	}

	/**
	 * Gets the layout height.
	 *
	 * @return the height of this view
	 */
	public int getLayoutHeight() {
		int height = 0;

		if (headerView != null) {
			height += headerView.getHeight();
		}

		// The panel height counts only while it is shown, since a hidden panel is only translated
		// out of sight, not removed.
		if (soundPanel != null && panelVisible) {
			height += soundPanel.getHeight();
		}

		return height;
	}

	private void initViews() {
		long hideDelay = 0;

		if (contentView == null) {
			ReaderSettings settings = ReaderSettings.getInstance();

			contentView = View.inflate(getContext(), LayoutResourceIds.sound_controller, null);
			contentView.setVisibility(INVISIBLE);
			// Starting at alpha 0 lets show() fade the content in from transparent.
			contentView.setAlpha(0f);
			this.addView(contentView);

			headerView = contentView.findViewById(ViewResourceIds.top_panel);
			headerView.setOnTouchListener(touchInterceptor);
			headerView.bringToFront();

			ImageButton closeButton = (ImageButton) contentView.findViewById(ViewResourceIds.close_button);
			DrawableUtils.tintButtonWithColor(getContext(), closeButton, ColorResourceIds.sound_control_icon);
			closeButton.setOnClickListener(this);

			soundPanel = contentView.findViewById(ViewResourceIds.sound_panel);
			soundPanel.setOnTouchListener(touchInterceptor);
			soundPanel.setVisibility(INVISIBLE);

			rateButton = (ImageButton) soundPanel.findViewById(ViewResourceIds.rate_button);
			DrawableUtils.tintButtonDefault(getContext(), rateButton);
			rateButton.setOnClickListener(this);
			rateBar = (SeekBar) soundPanel.findViewById(ViewResourceIds.rate_seek_bar);
			// Disabled until setStateSoundController supplies the rate range.
			rateBar.setEnabled(false);

			rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				private boolean wasPlaying = false;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// Rates around 1.0 snap to normal speed
						if ((progress >= slowRateProgress) && (progress <= fastRateProgress)) {
							progress = normalRateProgress;
							seekBar.setProgress(progress);
						}

						// While dragging, only the label changes; the rate is saved and sent once,
						// on release.
						applyRate(progress, false);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Playback is paused for the drag and resumed in onStopTrackingTouch.
					if (playbackState.isPlaying()) {
						wasPlaying = true;
						setStatePausedSoundController(true);
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					applyRate(seekBar.getProgress(), true);

					if (wasPlaying) {
						setStatePlayingSoundController(true);
					}

					wasPlaying = false;
				}

				// final_ set saves the rate to preferences and sends onSetRate; either way the
				// label shows the rounded rate.
				private void applyRate(int progress, boolean final_) {
					float rate = progressToRate(progress);
					if (final_) {
						ReaderSettings.getInstance().getPreferences().setAudioPlaybackRate(rate, true);
						soundListener.onSetRate(rate);
					}

					View tview = soundPanel.findViewById(ViewResourceIds.rate_text);
					if (tview instanceof TextView) {
						String text = getResources().getString(StringResourceIds.playback_rate_format, rate);
						((TextView)tview).setText(text);
					}
				}
			});

			View tview = soundPanel.findViewById(ViewResourceIds.rate_text);
			if (tview instanceof TextView) {
				String text = getResources().getString(StringResourceIds.playback_rate_format, settings.getPreferences().getAudioPlaybackRate());
				((TextView)tview).setText(text);
			}

			rewindButton = (ImageButton) headerView.findViewById(ViewResourceIds.rewind_button);
			DrawableUtils.tintButtonDefault(getContext(), rewindButton);
			rewindButton.setOnClickListener(this);
			stopButton = (ImageButton) headerView.findViewById(ViewResourceIds.stop_button);
			DrawableUtils.tintButtonDefault(getContext(), stopButton);
			stopButton.setOnClickListener(this);
			playPauseButton = (ImageButton) headerView.findViewById(ViewResourceIds.play_pause_button);
			DrawableUtils.tintButtonDefault(getContext(), playPauseButton);
			playPauseButton.setOnClickListener(this);
			toggleButton = (ImageButton) headerView.findViewById(ViewResourceIds.toggle_button);
			DrawableUtils.tintButtonDefault(getContext(), toggleButton);
			toggleButton.setOnClickListener(this);

			elapsedTimer = (Chronometer) headerView.findViewById(ViewResourceIds.elapsed_timer);
			elapsedTimer.setClickable(false);
			elapsedTimer.setOnChronometerTickListener(this::onElapsedTick);
			progressBar = (SeekBar) headerView.findViewById(ViewResourceIds.progress_seek_bar);
			progressBar.setEnabled(false);
			progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				private boolean wasPlaying = false;

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only a drag while paused moves the timer live; the seek itself is sent on
					// release.
					if (fromUser && playbackState.isPaused()) {
						positionMs = GeometryUtils.progressToMillis(progress);
						elapsedTimer.setBase(SystemClock.elapsedRealtime() - positionMs);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if (playbackState.isPlaying()) {
						wasPlaying = true;
						setStatePausedSoundController(true);
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					positionMs = GeometryUtils.progressToMillis(seekBar.getProgress());

					// If playback was paused for the drag, onPlayFrom resumes at the new position;
					// otherwise onSeek sends it.
					if (wasPlaying) {
						setStatePlayingSoundController(true);
					} else {
						soundListener.onSeek(positionMs, playbackState);
					}

					wasPlaying = false;
				}
			});

			durationTimer = (Chronometer) headerView.findViewById(ViewResourceIds.duration_timer);
			durationTimer.setClickable(false);

			// Controls stay disabled until setStatePlayingSoundController enables them.
			setEnabledSoundController(false);

			boolean rate = settings.getPreferences().isAudioLooping();
			DrawableUtils.tintButtonByState(getContext(), rateButton, rate);

			// The first bind waits shortAnimDuration before hiding the panel; later binds schedule
			// it with no delay.
			hideDelay = settings.shortAnimDuration;
		}

		scheduleHide(hideDelay);
	}

	private void onElapsedTick(Chronometer chrono) {
		// Elapsed milliseconds come from the chronometer base, so moving the base also moves the
		// progress bar on the next tick.
		int position = (int) (SystemClock.elapsedRealtime() - chrono .getBase());

		progressBar.setProgress(GeometryUtils.millisToProgress(position));
	}

	private float progressToRate(int progress) {
		// Rate is 10 to the power (progress + rateOffset) / 100, rounded and divided by 10, giving
		// one decimal: with offset 70, progress 30 gives 10 / 10 = 1.0 and progress 60 gives
		// round(19.95) / 10 = 2.0.
		return Math.round(Math.pow(10.0, (double) (progress + rateOffset) / 100.0)) / 10.f;
	}

	private int rateToProgress(float rate) {
		// Inverse of progressToRate: 1.0 gives round(log10(10) * 100) = 100, minus the offset.
		return (int) Math.round(Math.log10(rate * 10.0) * 100.0) - rateOffset;
	}

	private void setStatePlayingSoundController(boolean notify) {
		// With notify set, only onPlayFrom is sent and the icon and timer wait for the next
		// reported state; both paths enable the controls.
		if (notify) {
			soundListener.onPlayFrom(positionMs);
		} else {
			if (elapsedTimer != null) {
				elapsedTimer.setBase(SystemClock.elapsedRealtime() - positionMs);
				elapsedTimer.start();
			}
			if (playPauseButton != null) {
				playPauseButton.setImageResource(DrawableResourceIds.ic_pause);
				playPauseButton.setContentDescription(getResources().getText(StringResourceIds.pause));
			}
		}

		setEnabledSoundController(true);
	}

	private void setStatePausedSoundController(boolean notify) {
		if (notify) {
			soundListener.onPause();
		} else {
			if (elapsedTimer != null) {
				elapsedTimer.setBase(SystemClock.elapsedRealtime() - positionMs);
				elapsedTimer.stop();
			}

			if (playPauseButton != null) {
				playPauseButton.setImageResource(DrawableResourceIds.ic_play);
				playPauseButton.setContentDescription(getResources().getText(StringResourceIds.play));
			}
		}
	}

	/**
	 * Unlike the paused state, stopped resets the timer to zero instead of keeping positionMs.
	 */
	private void setStateStoppedSoundController(boolean notify) {
		if (notify) {
			soundListener.onStop();
		} else {
			if (elapsedTimer != null) {
				elapsedTimer.setBase(SystemClock.elapsedRealtime());
				elapsedTimer.stop();
			}
			if (playPauseButton != null) {
				playPauseButton.setImageResource(DrawableResourceIds.ic_play);
				playPauseButton.setContentDescription(getResources().getText(StringResourceIds.play));
			}
		}
	}

	/**
	 * Listener for sound control callback.
	 */
	public interface SoundControlListener {
		/**
		 * Invoked when the audio should be at the specified position.
		 *
		 * @param position the position in milliseconds
		 * @param state the playback state
		 */
		void onSeek(int position, PlaybackState state);

		/**
		 * Invoked when the audio should start playing at the specified position.
		 *
		 * @param position the position in milliseconds
		 */
		void onPlayFrom(int position);

		/**
		 * Pauses the playback.
		 */
		void onPause();

		/**
		 * Stops the playback.
		 */
		void onStop();

		/**
		 * Invoked when the playback position is reset to the start.
		 */
		void onRewind();

		/**
		 * Invoked when the soundtrack option is changed.
		 *
		 * @param enabled whether the soundtrack option is enabled
		 */
		void onToggleOption(boolean enabled);

		/**
		 * Sets the playback rate.
		 *
		 * @param rate the playback rate, such as 1.0 for normal speed
		 */
		void onSetRate(float rate);
	}
}
