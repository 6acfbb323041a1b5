/*
 * Hosts a page viewer whose items can be read aloud through a speech engine managed by
 * DownloadManager. onCreate builds the PageNavigationView, adjusts the display cutout mode,
 * registers an audio receiver and then runs initialize. initialize must run after that because
 * setupViewer opens the viewer created there. Speech requests from the viewer go to
 * ViewerCallback.loadSheetFor. It either creates a SheetInfoLoader, holds the content in
 * pendingContent until the current playback stops or data is downloaded, or asks the user to
 * download speech data. Dialog results return through onResult, keyed by the "type" and "action"
 * values each dialog puts into its arguments. Page changes are saved as bookmarks through
 * PageStore.
 */
package jp.co.dalvozo.library;

import jp.co.dalvozo.viewer.Flags;

import resources.ResourceHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.bitmap.BitmapLoader;

import app.book.MeclDocument;

import app.settings.AlertDialogFragment;
import app.settings.BaseDialogFragment;
import app.settings.ProgressDialogFragment;

import app.ui.PageCallback;
import app.ui.PlaybackListener;
import app.ui.TrackListener;

import app.util.DrawableUtils;
import util.StorageUtils;

import cache.PageStore;

import download.DownloadManager;
import download.SpeechEngine;
import download.TtsListener;

import java.util.ArrayList;

import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontComponents;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.viewer.PageNavigationView;


public class ViewerActivity extends BaseActivity implements BaseDialogFragment.DialogCallback
{
	/**
	 * Created in loadSession; every later setup step and most callbacks read from it.
	 */
	private ReaderSettings session = null;
	/**
	 * Used to post follow-up speech work and the delayed auto-advance, so it can be cancelled with
	 * removeCallbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Progress dialog shown while speech data downloads; it is dismissed on the first playback
	 * position change or when the alert dialog's tag is selected.
	 */
	private ProgressDialogFragment dialog;

	/**
	 * Passed to DownloadManager.startDownload when the user confirms the download.
	 */
	private final PlaybackListener playbackListener = new PlaybackListener() {
		@Override
		public void onPositionChanged(int position) {
			if (dialog != null) {
				dialog.dismissAllowingStateLoss();
			}
		}

		@Override
		public void onPrepared() {
			// Content held back until the download finished is loaded here once playback is
			// prepared.
			if (viewerCallback.hasPendingContent()) {
				viewerCallback.loadSheetFor(viewerCallback.pendingContent);
				viewerCallback.pendingContent = null;
			}
		}
	};

	/**
	 * Order matters: the session must exist before the engine, action bar and viewer read from it.
	 */
	private void initialize() {
		loadSession();
		setupReader();

		setupActionBar();
		setupViewer();

		checkStorageAndTts();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			Drawable navigationIcon = ResourceHelper.getDrawable(getApplicationContext(), DrawableIds.navigationIcon);

			actionBar.setHomeAsUpIndicator(navigationIcon);
			actionBar.setTitle(session.getTitle());
		}
	}

	private void setupReader() {
		session.initEngine(getApplicationContext());

		session.setTrackListener(new TrackListener() {
			@Override public void onTrackChange(int index) {}
			@Override public void onTrackEnd(int index) {}
			@Override public void onTrackStart(int index) {}
		});

		// Handed to DownloadManager.init; when invoked it opens the speech-engine install dialog.
		SpeechEngine callback = () -> showTitledDialog();
		String defaultLang = session.getLanguageCode();
		// An empty or null speech language falls back to the session language code; for example,
		// "" with code "ja" gives "ja".
		String language = (!TextUtils.isEmpty(session.getSpeechLanguage())) ? session.getSpeechLanguage() : defaultLang;

		DownloadManager.init(getApplicationContext(), language, session.getEngineSettingsOwner().getStatus(), callback);
	}

	private void loadSession() {
		session = ReaderSettings.create(getApplicationContext(), (ViewerDataset)getIntent().getSerializableExtra("DATASET_VIEWER"), (ContentDataset)getIntent().getSerializableExtra("DATASET_CONTENT"));
		BitmapLoader.withSampleSize(session.getDisplayMode());

		MeCLTables tables = session.getEngineSettingsOwner().getTablesA();
		// Fonts are set up only when the tables carry a viewer setting; the download listener
		// ignores progress and completion.
		if (!TextUtils.isEmpty(tables.getViewerSetting())) {
			int dir = session.getPageDirection();
			int mode = session.getDisplayMode();
			String lang = session.getLanguageCode();
			String font = session.getLocalizedText(tables.getFont());


			MrswFontManager.initialize(getApplicationContext(), dir, mode, lang, font, new MrswFontManager.DownloadListener() {
				@Override public void onFinish(MrswFontComponents components, int result) {}

				@Override public void onProgressUpdate(MrswFontComponents components, int result) {}
			});
		}
	}

	private final PageNavigationView.Listener viewerEvents = new PageNavigationView.Listener() {
		@Override public void onSpeechStart(PageNavigationView pager) {
			if (viewerCallback != null) {
				viewerCallback.refreshSheet();
			}
		}

		@Override public void onPageChanged(PageNavigationView pager) {
			// Every page change is stored as a bookmark through recordPageChange.
			recordPageChange(pager.getCurrentPageIndex(), pager.getSpreadMode(), pager.getCurrentAssetId());
		}

		@Override public void onItemSpeak(PageNavigationView pager, Flags content) {
			if (viewerCallback != null) {
				viewerCallback.loadSheetFor(content);
			}
		}

		// Speech may start only while DownloadManager reports it is paused.
		@Override public boolean canStart(PageNavigationView pager) {
			return DownloadManager.isPaused();
		}

		@Override public boolean canStop(PageNavigationView pager) {
			// Stopping is refused while DownloadManager reports a separate language.
			return !DownloadManager.isSeparateLanguage();
		}

		@Override
		public void onStop(PageNavigationView pager, boolean continuous) {
			if (viewerCallback != null) {
				// A stop drops any pending content and releases the active loader.
				viewerCallback.clearPending();
			}
		}

		@Override
		public void onResume(PageNavigationView pager) {
			if (viewerCallback != null) {
				viewerCallback.refreshSheet();
			}
		}
	};

	private PageNavigationView viewer = null;
	private MrswReceiverAudioController audioReceiver = null;
	private ViewerCallback viewerCallback = null;

	private void setupViewer() {
		String theme = PageStore.getPageImage(getApplicationContext(), session.getContentId());
		String asset = PageStore.getComment(getApplicationContext(), session.getContentId());

		// The start position is always looked up with landscape set to true.
		int position = session.getEngineSettingsOwner().getIndexOf(theme, true);

		viewer.open(position, true, asset);

		// Created only after open, so viewer events before this point see null and are skipped by
		// the null checks.
		viewerCallback = new ViewerCallback();
	}

	private class ViewerCallback implements SheetInfoLoader.SheetInfoCallback {
		/**
		 * Non-null while a loader drives playback; loadSheetFor creates a new one only when this
		 * is null.
		 */
		private SheetInfoLoader sheetLoader = null;
		/**
		 * Content waiting either for the current playback to stop or for speech data to be
		 * downloaded.
		 */
		private Flags pendingContent = null;

		/**
		 * Posted with a delay by onStop to move to the next item; loadSheetFor removes it first,
		 * so a new request cancels the pending advance.
		 */
		private final Runnable stopRunnable = () -> advanceToNextPage();

		private void releaseSheetLoader() {
			if (sheetLoader != null) {
				// Suppression is switched on here and switched off again in the SheetInfoLoader
				// constructor when the content has a linked text.
				DownloadManager.setSuppressed(true);
				sheetLoader.release();
				sheetLoader = null;
			}
		}

		private void stopAndRelease() {
			if (sheetLoader != null) {
				// Reset is needed only while playback is active or paused.
				if (DownloadManager.isPlaying() || DownloadManager.isPaused()) {
					DownloadManager.reset();
				}
				releaseSheetLoader();
			}
		}

		private boolean hasPendingContent() {
			return pendingContent != null;
		}

		private void advanceToNextPage() {
			if (isFinishing()) {
				return;
			}

			viewer.nextItem();
		}

		private void onContentLoaded(Flags content) {
			final ArrayList<String> pos = new ArrayList<>();
			pos.add(content.getRange());

			loadSheetFor(content);
		}

		/**
		 * The branch follows DownloadManager state: playing pauses, paused resumes from sheet 0
		 * at speed 0, otherwise it resumes at the sheet and speed stored for this content.
		 */
		private void refreshSheet() {
			if (sheetLoader != null) {
				if (DownloadManager.isPlaying()) {
					DownloadManager.pause();
				} else if (DownloadManager.isPaused()) {
					sheetLoader.openDefaultSheet();
				} else {
					sheetLoader.openSheetPage();
				}
			}
		}

		private void clearPending() {
			pendingContent = null;
			if (sheetLoader != null) {
				stopAndRelease();
			}
		}

		private void loadSheetFor(Flags content) {
			handler.removeCallbacks(stopRunnable);

			// Content without an id is ignored, though the pending auto-advance was already
			// cancelled above.
			if (TextUtils.isEmpty(content.getId())) {
				return;
			}

			boolean ssmlAvailable = content.isSheetLink();

			// Content that is not a sheet link gets no playback.
			if (ssmlAvailable) {
				if (sheetLoader != null) {
					pendingContent = content;			// 再生を停止してから次のコンテンツを取得する
					// onStop later takes pendingContent and posts onContentLoaded for it.
					DownloadManager.reset();
					return;
				}

				stopAudioIfPlaying();

				// A separate language or downloaded data lets playback start at once; otherwise
				// the download dialog decides.
				if (DownloadManager.isSeparateLanguage()) {
					sheetLoader = new SheetInfoLoader(ViewerActivity.this, content, this);
				} else if (DownloadManager.hasData(getApplicationContext())) {
					sheetLoader = new SheetInfoLoader(ViewerActivity.this, content, this);
				} else {
					pendingContent = content;			// ダウンロードした後に再生する
					showConfirmDialog();
				}
			}
		}

        private void showConfirmDialog() {
            ArrayList<String> files = DownloadManager.getDataFiles(getApplicationContext());
            String title = getString(ResourceIdTable.ttsDataTitle, DownloadManager.getLanguageName(getApplicationContext()));
            // With no data files yet the dialog offers a download; otherwise it offers an update.
            String detail = getString(files.isEmpty() ? ResourceIdTable.ttsDownloadMessage : ResourceIdTable.ttsUpdateMessage);

            Bundle args = new Bundle();
            // Type 100 with action 22 sends the answer to onResult, which starts the download on
            // the positive button.
            args.putInt("type", 100);
            args.putInt("action", 22);
            args.putString("title", title);
            args.putString("message", detail);

            args.putInt("positiveResourceId", ResourceIdTable.yes);
            args.putInt("negativeResourceId", ResourceIdTable.no);

            args.putBoolean("canceledOnTouchOutside", true);

            AlertDialogFragment.newInstance(args, null).show(getSupportFragmentManager(), AlertDialogFragment.TAG);
        }

		@Override
		public void onError(final int result) {
			if (isFinishing()) {
				return;
			}

			// An authorization error shows a toast and drops the loader without a dialog; every
			// other code goes to showErrorDialog.
			switch (result) {
				case SheetInfoLoader.ERROR_SPEECH_AUTH:
					Toast.makeText(ViewerActivity.this, ResourceIdTable.speechUnavailable, Toast.LENGTH_LONG).show();
					releaseSheetLoader();
					break;
				default:
					showErrorDialog(result);
					break;
			}
		}

		@Override
		public void onState(final int state) {
			// State codes are received but nothing is done with them after the finishing check.
			if (isFinishing()) {
				return;
			}
		}

		@Override
		public void onStop() {
			if (isFinishing()) {
				return;
			}

			// The loader is released first, so the posted loadSheetFor for pending content finds
			// sheetLoader null and starts playback instead of holding the content again.
			stopAndRelease();

			if (hasPendingContent()) {
				final Flags content = pendingContent;
				pendingContent = null;

				// Posted rather than called, so the next load runs after this stop callback has
				// returned.
				handler.post(() -> onContentLoaded(content));
			} else if (viewer.isSpeaking() && DownloadManager.isBusy()) {
				// If the viewer is still speaking and DownloadManager is busy, the viewer advances
				// to the next item after 1000 ms.
				handler.postDelayed(stopRunnable,1000);
			}
		}
	}

	/**
	 * Starts up to two annotation loads, the linked text path and the TTS text URL, and starts
	 * playback only when both flags are true. With an empty URL, textReady is true at once and
	 * only the link load is awaited.
	 */
	private static class SheetInfoLoader {
		public static final int ERROR_SPEECH_AUTH = -20212;

		public interface SheetInfoCallback {
			void onError(int result);
			void onState(int state);
			void onStop();
		}

		private final Context context;
		private final Flags content;
		private final ReaderSettings session;
		private final MrswMeCLSupporter meclSupporter;
		private final String url;
		private final MeclDocument.LinkGroup.Link textPosition;
		private final int sheetWidth;
		private final int sheetHeight;

		/**
		 * Stays -1 unless the content has a linked text position.
		 */
		private int sheetIndex = -1;
		private boolean sheetReady = false;
		private boolean textReady = false;

		private final SheetInfoCallback callback;

		public SheetInfoLoader(Context context, Flags content, SheetInfoCallback callback) {
			this.context = context;
			this.content = content;
			this.callback = callback;

			this.session = ReaderSettings.getInstance();
			this.meclSupporter = MrswMeCLSupporter.getInstance();

			textPosition = session.getEngineSettingsOwner().getFirstFormat(content.getId());
			url = session.getEngineSettingsOwner().getStatus().getTtsTextPtr();
			sheetWidth = context.getResources().getDimensionPixelSize(DimenIds.sheetWidth);
			sheetHeight = context.getResources().getDimensionPixelSize(DimenIds.sheetHeight);

			if (!TextUtils.isEmpty(url)) {
				session.addAnnotation(url, 30000, loadListener);
			} else {
				textReady = true;
			}

			// Without a link, sheetReady never becomes true, so playback never starts here; load
			// failures for the URL are still reported.
			if (textPosition != null) {
				sheetIndex = session.getEngineSettingsOwner().getIntValue(content.getId(), content.getRange());
				String path = textPosition.getUri();

				// The playback listener is registered only for content with a link.
				DownloadManager.setSuppressed(false);
				DownloadManager.setListener(lifecycleListener);
				session.addAnnotation(path, 30000, loadListener);
			}
		}

		private void showSheetInfoIfReady() {
			if (sheetReady && textReady) {
				// Asks for the sheet at the centre of the sheet dimensions; for example, an 800 by
				// 600 sheet gives 400 and 300.
				meclSupporter.getSheetInfoByTextPosition(textPosition.getUri(), textPosition.getTables(), sheetWidth / 2, sheetHeight / 2, sheetIndex);
				openSheetPage();
			}
		}

		public void release() {
			// Removing the listener stops late load results from reaching the callback after
			// release.
			session.removeAnnotation(loadListener);
			pausePlayback();
		}

		public void openSheetPage() {
			// This local shadows the field and reads the stored index again on each call instead
			// of using the constructor's value.
			int sheetIndex = session.getEngineSettingsOwner().getIntValue(content.getId(), content.getRange());
			int speedIndex = session.getEngineSettingsOwner().getByteValue(content.getId(), null);

			DownloadManager.resume(context, sheetIndex, speedIndex);
		}

		public void openDefaultSheet() {
			// Resumes from sheet 0 at speed index 0, ignoring the stored values.
			DownloadManager.resume(context, 0, 0);
		}

		public void pausePlayback() {
			if (DownloadManager.isPlaying() || DownloadManager.isPaused()) {
				DownloadManager.reset();
			}
		}

		/**
		 * One listener serves both loads and tells them apart by path; the link path is checked
		 * first.
		 */
		private final PageCallback loadListener = new PageCallback() {
			@Override
			public void onEvent(String path, int offset, int result) {
				// Without a linked text only the URL can match. Paths that match
				// neither the link nor the URL are ignored.
				if (textPosition != null && path.equals(textPosition.getUri())) {
					if (result == 0) {
						sheetReady = true;
						showSheetInfoIfReady();
						return;
					}
				} else {
					if (!path.equals(url)) {
						return;
					}

					if (result == 0) {
						textReady = true;
						showSheetInfoIfReady();
						return;
					}
				}

				// Any nonzero result from the link or the URL load ends here.
				callback.onError(result);
			}
		};

		/**
		 * Maps finish, pause and stop to state codes 4, 2 and 1; only stop also calls the
		 * callback's onStop, which drives pending content and auto-advance.
		 */
		private final TtsListener lifecycleListener = new TtsListener() {
			@Override public void onStatus(int result) {}
			@Override public void onProgress(int offset, int length) {}

			@Override
			public void onFinish() {
				if (callback != null) {
					callback.onState(4);
				}
			}

			@Override
			public void onPause() {
				if (callback != null) {
					callback.onState(2);
				}
			}

			@Override
			public void onStop() {
				if (callback != null) {
					callback.onState(1);
					callback.onStop();
				}
			}
		};
	}

	/**
	 * Pauses rather than resets, so the playback position is kept.
	 */
	private void stopAudioIfPlaying() {
		if (DownloadManager.isPlaying()) {
			DownloadManager.pause();
		}
	}

	private void showTitledDialog()
	{
		String title = getString(ResourceIdTable.ttsMissingTitle);
		String message = getString(ResourceIdTable.ttsMissingMessage);

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);

		showTtsInstallDialog(args);
	}

	private void showSimpleDialog()
	{
		String message = getString(ResourceIdTable.ttsDownloading);

		Bundle args = new Bundle();
		args.putString("message", message);
		args.putInt("negativeResourceId", ResourceIdTable.cancel);
		// Kept in the field so the playback listener and onTagSelected can dismiss it.
		dialog = ProgressDialogFragment.newInstance(args);
		dialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
	}

	private void checkStorageAndTts()
	{
		// Content that needs an update is refreshed; otherwise storage is checked, and only on
		// first launch.
		if (PageStore.needsUpdate(getApplicationContext(), session.getContentId(), session.getLanguageCode())) {
			session.refreshContent();
		} else {
			if (session.isFirstLaunch() && !StorageUtils.isAvailable(getApplicationContext())) {
				String message = getString(ResourceIdTable.storageUnavailable);

				showMessageDialog(message);
			}
		}
	}

	private void recordPageChange(int page, boolean spread, String asset) {
		recordPosition(session.getEngineSettingsOwner().getSectionIdAt(page, spread), asset);
	}

	private void recordPosition(String position, String asset) {
		int itemIndex = session.getEngineSettingsOwner().getItemIndex(position);
		// The stored index is one-based: item index 0 is saved as 1.
		int positionIndex = itemIndex + 1;
		String themeId = session.getContentId();

		PageStore.addBookmarkWithLabel(getApplicationContext(), themeId, position, positionIndex, asset);
	}

	@Override
	protected void closeViewer()
	{
		stopAudioIfPlaying();

		if (session != null) {
			session.releaseEngine();
		}

		Intent intent = new Intent();
		// Both extras carry the same isUpdated flag.
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", session.isUpdated());
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", session.isUpdated());

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		closeViewer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		viewer = new PageNavigationView(this, viewerEvents);

		setContentView(viewer);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

			// Set by reflection on layoutInDisplayCutoutMode; if that fails the exception is
			// dropped and the attributes are applied unchanged.
			try {
				// 2: LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
				WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode").setInt(layoutParams, 2);
			} catch (Exception ignored) {
			}
			getWindow().setAttributes(layoutParams);
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		audioReceiver = new MrswReceiverAudioController();

		IntentFilter filter = new IntentFilter();

		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);

		// Listens for audio becoming noisy and for media button intents.
		registerReceiver(audioReceiver, filter);

		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mf = getMenuInflater();
		mf.inflate(MenuIds.viewer, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}
		if (viewer != null) {
			// Teardown order: receiver, viewer loaders, DownloadManager, MeCL support, then the
			// process ends itself with killProcess on its own pid.
			viewer.releaseLoaders();
		}
		DownloadManager.close();

		MrswMeCLSupporter.getInstance().finalizeMeCL();

		Process.killProcess(Process.myPid());

		super.onDestroy();
	}

	@Override
    public void onDestroyDialog(View v) {
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Asks for confirmation with type 100 and action 23; onResult removes the data on the
		// positive button.
		if (id == ViewResourceIds.removeTtsData)
		{
			String language = DownloadManager.getLanguageName(this);
			String title = getString(ResourceIdTable.ttsDataTitle, language);
			String message = getString(ResourceIdTable.ttsRemoveMessage);

			Bundle args = new Bundle();
            args.putInt("type", 100);
            args.putInt("action", 23);
			args.putString("title", title);
			args.putString("message", message);

			args.putInt("positiveResourceId", ResourceIdTable.remove);
			args.putInt("negativeResourceId", ResourceIdTable.cancel);

			args.putBoolean("canceledOnTouchOutside", true);

			AlertDialogFragment.newInstance(args, null).show(getSupportFragmentManager(), AlertDialogFragment.TAG);
		}
		else if(id == android.R.id.home)
		{
			closeViewer();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResult(Bundle args, int result) {
		// Missing keys read as 0, so dialogs without type 100 are ignored.
		int action = args.getInt("action", 0);
		int dialogType = args.getInt("type", 0);

		switch (dialogType) {
            case 100:
                switch (action)
                {
					case 22:				// TTSをダウンロードするか確認する
						if (result == AlertDialog.BUTTON_POSITIVE)
						{
							// The progress dialog is shown on the UI thread and the download
							// reports to playbackListener.
							runOnUiThread(() -> showSimpleDialog());

							DownloadManager.startDownload(getApplicationContext(), playbackListener);
						}
						break;
					case 23:				// TTSを削除する
						if (result == AlertDialog.BUTTON_POSITIVE) {
							DownloadManager.removeData(this, null);
						}
						break;

					// Actions 1 and 2 act whatever button was pressed; action 2 closes with the
					// error code stored in the dialog arguments.
					case 1:

						session.resetSettings();

						break;

					case 2:

						closeWithError(args.getInt("errorCode"));

						break;

					case 24:

						if (result == AlertDialog.BUTTON_POSITIVE)
						{
							try
							{
								Intent intent = new Intent();

								// Starts the system intent for installing speech data; if no
								// activity handles it, a store listing for a speech engine package
								// opens instead.
								intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							catch (ActivityNotFoundException e)
							{
								String packageName = "com.google.android.tts";

								Intent intent = new Intent(Intent.ACTION_VIEW);

								intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
								intent.setPackage("com.android.vending");
								startActivity(intent);
							}
						}

						break;
				default:
					break;
                }
                break;
		}
	}

	protected void showTtsInstallDialog(Bundle args)
	{
		// The routing keys are added to the caller's bundle, so its title and message are kept.
		args.putInt("type", 100);
		args.putInt("action", 24);

		args.putInt("positiveResourceId", ResourceIdTable.yes);
		args.putInt("negativeResourceId", ResourceIdTable.no);

		args.putBoolean("canceledOnTouchOutside", true);

		AlertDialogFragment.newInstance(args, null).show(getSupportFragmentManager(), AlertDialogFragment.TAG);
	}

	@Override
	public void onTagSelected(String tag)
	{
		// Cancelling the progress dialog cancels the download; selecting the alert tag dismisses
		// any progress dialog.
		if (tag.equals(ProgressDialogFragment.TAG)) {
			DownloadManager.cancelDownload(getApplicationContext());
		}

		if (tag.equals(AlertDialogFragment.TAG)) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
