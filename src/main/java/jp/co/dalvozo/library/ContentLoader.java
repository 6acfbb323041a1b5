/*
 * Runs a chain of download-and-parse steps that prepare one content item and then launch a viewer
 * activity. Each step runs from a Handler message. Each download callback either posts the next
 * step's message, putting the downloaded file path in msg.obj for the parse and check steps, or
 * ends the chain through notifyError. All steps read and write the ViewerSession created by
 * initialize(). Several public operations refuse to run until that call has succeeded. Counters
 * for the issue-file and setting downloads hold back the next step until every request in its
 * batch has finished.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.util.Pair;

import annotation.input.InputDataStore;

import app.bitmap.BitmapLoader2;
import app.book.BookMetadata;
import app.book.BookMetadata.FontMap.FontEntry;
import app.book.ComicMetadata;
import app.book.KeywordList;
import app.store.ContentSettings;
import app.tasks.SearchTask;
import app.ui.IntCallback;
import app.ui.TextCallback;
import app.ui.TrackListener;
import app.util.FileUtils;
import app.util.HandlerUtils;
import app.util.NetworkUtils;

import cache.PageStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.dalvozo.mecl.MeCLTables;


/**
 * Subclasses drive it through the protected initialize and then start, restart or startWithDialog;
 * viewer stays null until initialize succeeds.
 */
abstract public class ContentLoader {
	protected ViewerSession viewer;

	/**
	 * Set only by initialize, after the session and base directory exist; nothing in this class
	 * clears it again.
	 */
	private boolean ready = false;

	//	true の間はハンドラに届いたメッセージを無視する
	private boolean closed = false;

	/**
	 * Null whenever no dialog is showing; dismissDialog nulls it, so a second dismiss does
	 * nothing.
	 */
	private Dialog progressDialog = null;

	/**
	 * The no-argument Handler constructor binds to the Looper of the constructing thread, so every
	 * step below runs on that thread.
	 */
	private Handler handler = new LoaderHandler( this );
	private static class LoaderHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the loader alive; if it has been
		 * collected, the message is dropped.
		 */
		private WeakReference<ContentLoader> viewerRef;

		LoaderHandler(ContentLoader loader ) {
			viewerRef = new WeakReference<>( loader );
		}

		@Override
		public void handleMessage(Message msg) {
			ContentLoader loader = viewerRef.get();
			if (loader == null) {
				return;
			}
			if (loader.closed) {
				return;
			}

			// Codes not listed here are ignored; the parse and check cases expect msg.obj to hold
			// the local path produced by the previous download.
			switch ( msg.what ) {
				case ContentLoader.MSG_OPEN_VIEWER:				loader.openViewerActivity();         break;
				case ContentLoader.MSG_IDLE:					loader.finishStep();                 break;
				case ContentLoader.MSG_REGISTER_PROGRESS:		loader.setProgressListener();        break;
				case ContentLoader.MSG_DOWNLOAD_ISSUE_FILES:	loader.downloadIssueFiles();         break;
				case ContentLoader.MSG_DOWNLOAD_ASSETS:			loader.downloadAssets();             break;
				case ContentLoader.MSG_DOWNLOAD_SETTINGS:		loader.downloadSettings();           break;
				case ContentLoader.MSG_DOWNLOAD_ISSUE_LIST:		loader.downloadIssueListFile();      break;
				case ContentLoader.MSG_PARSE_ISSUE_LIST:		loader.processIssueList( (String)msg.obj );break;
				case ContentLoader.MSG_DOWNLOAD_METADATA:		loader.downloadMetadata();           break;
				case ContentLoader.MSG_PARSE_METADATA:			loader.processMetadata( (String)msg.obj );   break;
				case ContentLoader.MSG_DOWNLOAD_INDEX:			loader.downloadIndexFile();          break;
				case ContentLoader.MSG_PARSE_INDEX:				loader.processContentList( (String)msg.obj );break;
				case ContentLoader.MSG_DOWNLOAD_FILE_LIST:		loader.downloadFileListJson();       break;
				case ContentLoader.MSG_DOWNLOAD_CONTENT_LIST:	loader.downloadContentList();        break;
				case ContentLoader.MSG_CHECK_CONTENT:			loader.runSyncTask( (String)msg.obj );    break;
			}
		}
	}

	private static final int MSG_OPEN_VIEWER = 10;				//	ビューアを起動する
	private static final int MSG_IDLE = 11;						//	何もしない

	private static final int MSG_REGISTER_PROGRESS = 10010;		//	進捗リスナを登録する
	private static final int MSG_DOWNLOAD_ISSUE_LIST = 10020;	//	issuelist のダウンロード
	private static final int MSG_PARSE_ISSUE_LIST = 10021;		//	issuelist の読み込み
	private static final int MSG_DOWNLOAD_METADATA = 10030;		//	metadata.xml のダウンロード
	private static final int MSG_PARSE_METADATA = 10031;		//	metadata.xml の読み込み
	private static final int MSG_DOWNLOAD_FILE_LIST = 10040;	//	filelist.json のダウンロード
	private static final int MSG_DOWNLOAD_CONTENT_LIST = 10041;	//	コンテンツリストのダウンロード
	private static final int MSG_CHECK_CONTENT = 10042;			//	コンテンツリスト取得後の判定
	private static final int MSG_DOWNLOAD_INDEX = 10050;		//	記述子のダウンロード
	private static final int MSG_PARSE_INDEX = 10051;			//	記述子の読み込み
	private static final int MSG_DOWNLOAD_ISSUE_FILES = 10060;	//	記述子に列挙されたファイルのダウンロード
	private static final int MSG_DOWNLOAD_ASSETS = 10070;		//	アセットファイルのダウンロード
	private static final int MSG_DOWNLOAD_SETTINGS = 10080;		//	設定ファイル群のダウンロード

	/**
	 * Builds the text file-list name and the strings XML name from the book title and viewer
	 * flags, e.g. empty title, page-based and reversed gives "filelist_trial_uncensored.txt" and
	 * "strings.xml", while title "abc" gives "filelist_abc.txt" and "strings_abc.xml". The start
	 * page is written only when download is true, but the language name always is; the result is
	 * always true.
	 */
	private boolean prepareFileList( boolean download ) {
		String end = viewer.getBookTitle();
		StringBuilder startPage = new StringBuilder();
		StringBuilder setup = new StringBuilder();

		startPage.append( "filelist" );
		setup.append( "strings" );

		if ( TextUtils.isEmpty( end ) ) {
			if ( viewer.isPageBased() ) {
				startPage.append( '_' ).append( "trial" );

				if ( viewer.isReversed() ) {
					startPage.append( '_' ).append( "uncensored" );
				}
			} else if ( viewer.isReversed() ) {
				startPage.append( '_' ).append( "uncensored" );
			}

			startPage.append( '.' ).append( "txt" );
		} else {
			startPage.append( '_' ).append( end );
			startPage.append( '.' ).append( "txt" );

			setup.append( '_' ).append( end );
		}

		setup.append( '.' ).append( "xml" );

		if ( download ) {
			viewer.setStartPage( startPage.toString() );
		}

		viewer.setLanguage( setup.toString() );

		return true;
	}

	/**
	 * Picks the issue descriptor name from the listed items, e.g. page-based with only
	 * "issue_trial.xml" present gives "issue_trial.xml", vertical false and a true return. When
	 * neither candidate name is listed it returns false, and processIssueList then reports -10003.
	 */
	private boolean prepareIssueList(ArrayList<String> items) {
		StringBuilder descriptor = new StringBuilder();
		boolean vertical = true;
		boolean watermark = false;

		descriptor.append( "issue" );

		if ( viewer.isPageBased() ) {
			descriptor.append( '_' ).append( "trial" );

			if ( items.contains( "issue_trial_uncensored.xml" ) ) {
				descriptor.append( '_' ).append( "uncensored" );
				watermark = true;
			} else if ( items.contains( "issue_trial.xml" ) ) {
				vertical = false;
				watermark = true;
			} else {
				vertical = false;
			}
		} else {
			if ( items.contains( "issue_uncensored.xml" ) ) {
				descriptor.append( '_' ).append( "uncensored" );
				watermark = true;
			} else if ( items.contains( "issue.xml" ) ) {
				vertical = false;
				watermark = true;
			} else {
				vertical = false;
			}
		}

		descriptor.append( '.' ).append( "xml" );
		viewer.setBookmarkPath( descriptor.toString() );
		viewer.setVerticalWriting( vertical );

		return watermark;
	}

	/**
	 * Last step of the chain: code 1 goes to the callback, then the activity class is chosen from
	 * the settings. The page state is used as the request code, so the result comes back to the
	 * session's activity.
	 */
	private void openViewerActivity() {
		dismissDialog();

		if ( viewer.getCallback() != null ) {
			viewer.getCallback().onError( 1 );
		}

		Intent activityIntent;

		if ( viewer.getSettings().useViewerActivity() ) {
			activityIntent = new Intent( viewer.getContext(), ViewerActivity.class );
		} else {
			activityIntent = new Intent( viewer.getContext(), MrswActivityMain.class );
		}

		activityIntent.putExtra( "CONTENT_ID", viewer.getRequestKey() );
		activityIntent.putExtra( "DATASET_CONTENT", viewer.getRequest() );
		activityIntent.putExtra( "DATASET_VIEWER", viewer.getSettings() );

		viewer.getActivity().startActivityForResult( activityIntent, viewer.getPageState() );
		viewer.getSettings().onLaunched();
	}

	/**
	 * Font-map entries of the parsed descriptor, filled by processContentList and walked by
	 * downloadIssueFiles.
	 */
	private LinkedHashMap<String, FontEntry> issues;

	//	記述子に列挙されたファイルを一件ずつ処理するために使う
	private int issueCount = 0;
	/**
	 * Counts entries finished, whether downloaded or skipped; the stage moves on when it equals
	 * issueCount.
	 */
	private int loadedCount = 0;

	private MeCLTables tables = null;
	/**
	 * Number of setting files expected in the current batch: 6 with a font file, 5 without;
	 * completedCount counts the ones that arrived.
	 */
	private int pendingCount = 6;
	private int completedCount = 0;
	/**
	 * Becomes false when no font is configured or its download is missing; handed to the session
	 * once all settings are in.
	 */
	private boolean fontAvailable = true;

	private int retryLimit = 0;
	private int retryCount = 0;

	/**
	 * MSG_IDLE lands here and does nothing.
	 */
	private void finishStep() {
	}

	/**
	 * Entries the session reports as a feature are requested; others count as done at once.
	 * Example: three entries with one skipped leave loadedCount at 1, and the second successful
	 * callback brings it to 3 and posts the assets step. If every entry is skipped, the last skip
	 * posts it instead.
	 */
	private void downloadIssueFiles() {
		for (FontEntry entry : issues.values()) {
			if ( viewer.hasFeature( entry.getSrc() ) ) {
				download( entry.getSrc(), ( errorCode, path )  ->  onIssueDownloaded( errorCode, path ) );
			} else {
				++loadedCount;

				if (loadedCount == issueCount) {
					//	全てのファイルを処理し終えたら次に進む.
					HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_ASSETS );
				}
			}
		}
	}

	//	コンテンツ一覧ファイルを取得する
	private void downloadContentList() {
		download( viewer.getRequestPath(), ( errorCode, path )  ->  onContentDownloaded( errorCode, path ) );
	}

	//	ファイルリスト-JSONを取得する
	private void downloadFileListJson() {
		download( "filelist.json", ( errorCode, path )  ->  onFileListDownloaded( errorCode, path ) );
	}

	//	記述子ファイルのダウンロード
	private void downloadIndexFile() {
		download( viewer.getRequestTitle(), ( errorCode, path ) -> onIndexDownloaded( errorCode, path ) );
	}

	//	コンテンツリストファイルのダウンロード
	private void downloadIssueListFile() {
		download( "issuelist", ( errorCode, path )  ->  onIssueListDownloaded( errorCode, path ) );
	}

	/**
	 * tables is set by processContentList, which always runs before this step. Counters are reset
	 * here, so a rerun of the chain starts a fresh batch.
	 */
	private void downloadSettings() {
		if ( TextUtils.isEmpty( tables.getViewerSetting() ) ) {
			//	当該ファイルが指定されていない場合は、そのままビューアを起動する
			HandlerUtils.sendEmptyMessage( handler, MSG_OPEN_VIEWER );
			return;
		}

		pendingCount = 6;
		completedCount = 0;

		fontAvailable = true;

		// All requests share one callback, so only the number of arrivals matters, not their
		// order.
		TextCallback callback = ( errorCode, path ) -> onSettingDownloaded( errorCode, path );

		if ( !TextUtils.isEmpty( tables.getFont() ) ) {
			download( tables.getFont(), callback );
		} else {
			pendingCount--;
			fontAvailable = false;
		}

		download( tables.getViewerSetting(), callback );
		download( tables.getFormSetting(), callback );
		download( tables.getCompSetting(), callback );
		download( tables.getParagStyle(), callback );
		download( tables.getCharStyle(), callback );
	}

	//	メタデータを取得する
	private void downloadMetadata() {
		download( "metadata.xml", ( errorCode, path )  ->  onMetadataDownloaded( errorCode, path ) );
	}

	/**
	 * First step of the chain; engine progress reports from now on go to onProgress.
	 */
	private void setProgressListener() {
		IntCallback callback = ( code, percent )  ->  onProgress( code, percent );

		//	進捗情報の受信窓を開く.
		if ( viewer != null ) {
			viewer.setEngineListener( callback );
		}
	}

	/**
	 * Hands the named file to the session's engine; the callback gets an error code and the local
	 * path. With no session the request is dropped and the callback never runs.
	 */
	private void download(String task, TextCallback callback ) {
		if ( viewer != null  ) {
			viewer.notifyEngine( task, callback );
		}
	}

	//	１冊分のアセットファイル群を準備する.
	private void downloadAssets() {
		// One request for the file named by viewer.getRequestAuthor(); onAssetDownloaded decides
		// whether the chain continues.
		TextCallback callback = ( errorCode, path )  ->  onAssetDownloaded( errorCode, path );
		download( viewer.getRequestAuthor(), callback );
	}

	private void dismissDialog() {
		if ( progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Success is judged by the file existing, not by the result code; the pre-increment lets only
	 * the last arrival post the assets step.
	 */
	private void onIssueDownloaded(int result, String path) {
		if ( FileUtils.pathExists( path ) ) {
			if ( ++loadedCount == issueCount ) {
				HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_ASSETS );
			}

			return;
		}

		notifyError( result );
	}

	private void onContentDownloaded( int result, String path ) {
		// -20221 counts as failure even when a file exists at the path.
		if ( result != -20221 && FileUtils.pathExists( path ) ) {
			HandlerUtils.sendStringMessage( handler, MSG_CHECK_CONTENT, path );
			return;
		}

		notifyError( result );
	}

	//	filelist.json が取得できなければ、テキスト版のファイルリスト名を使う
	private void onFileListDownloaded( int result, String path ) {
		// A present filelist.json becomes the start page and prepareFileList(false) leaves it
		// alone; otherwise prepareFileList(true) sets the text name. This step never reports an
		// error.
		boolean fromEngine = true;

		if ( result != -20221 && FileUtils.pathExists( path ) ) {
			viewer.setStartPage( "filelist.json" );
			fromEngine = false;
		}

		if (prepareFileList( fromEngine )) {
			HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_CONTENT_LIST );
		}
	}

	//	記述子ファイルのパースを呼び出す
	private void onIndexDownloaded( int result, String path ) {
		if ( FileUtils.pathExists( path ) ) {
			HandlerUtils.sendStringMessage( handler, MSG_PARSE_INDEX, path );
		} else {
			notifyError( result );
		}
	}

	private void onIssueListDownloaded( int result, String path ) {
		if ( FileUtils.pathExists( path ) ) {
			HandlerUtils.sendStringMessage( handler, MSG_PARSE_ISSUE_LIST, path );
		} else {
			notifyError( result );
		}
	}

	/**
	 * A missing file is accepted only when its path equals the resolved font path; the font still
	 * counts toward pendingCount, so with six pending a missing font completes the batch at six.
	 * Any other missing file reports an error without incrementing, so the viewer is never opened
	 * for that batch.
	 */
	private void onSettingDownloaded( int result, String path ) {
		if ( FileUtils.pathExists( path ) ) {
			if ( ++completedCount != pendingCount ) {
				return;
			}

			viewer.setFontAvailable( fontAvailable );
		} else if ( viewer.resolvePath( tables.getFont() ).equals( path ) ) {
			//	フォントがないのは許容する
			fontAvailable = false;
			if ( ++completedCount != pendingCount ) {
				return;
			}

			viewer.setFontAvailable( fontAvailable );
		} else {
			notifyError( result );
			return;
		}

		HandlerUtils.sendEmptyMessage( handler, MSG_OPEN_VIEWER );
	}

	//	メタデータのパースを呼び出す
	private void onMetadataDownloaded(int result, String path) {
		if ( FileUtils.pathExists( path ) ) {
			HandlerUtils.sendStringMessage( handler, MSG_PARSE_METADATA, path );
		} else {
			notifyError( result );
		}
	}

	private void onProgress( int result, int progress ) {
		//	0以外ならエラー
		if ( result == 0 ) {
			if ( viewer != null ) {
				viewer.setPageNumber( progress );
			}

			HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_ISSUE_LIST );
			return;
		}

		notifyError( result );
	}

	private void onAssetDownloaded( int result, String path ) {
		if ( FileUtils.pathExists( path ) ) {
			// When the session should not open after downloading, the chain ends here; a
			// download-only session reports the result to its observer.
			if ( !viewer.isOpenAfterDownload() ) {
				if ( viewer.isDownloadOnly() ) {
					viewer.getObserver().onResult( result );
				}

				return;
			}

			HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_SETTINGS );
			return;
		}

		// A missing file with result -20221 or 0 skips the settings step and opens the viewer
		// directly.
		if ( result == -20221 || result == 0 ) {
			//	存在しないのも許容する.
			HandlerUtils.sendEmptyMessage( handler, MSG_OPEN_VIEWER );
			return;
		}

		notifyError( result );
	}

	private void onDialogShown( DialogInterface dialog ) {
		// Waits the platform's short animation time so the dialog has fully appeared before work
		// starts.
		handler.postDelayed( () -> onDialogDelayElapsed(), viewer.getContext().getResources().getInteger( android.R.integer.config_shortAnimTime ) );
	}

	/**
	 * Reached through back or an outside touch, since the dialog is cancelable.
	 */
	private void onDialogCancelled( DialogInterface dialog ) {
		//	ダイアログがキャンセルされた
		onCancelled();
	}

	private void onDialogDelayElapsed() {
		//	ダイアログが開ききった後の処理.
		HandlerUtils.sendEmptyMessage( handler, MSG_REGISTER_PROGRESS );
	}

	/**
	 * The path argument is not read. In track mode a listener is handed to applyRendering and the
	 * chain stops here; onTrackChange reports the page stored by the last onTrackEnd together with
	 * the new page.
	 */
	private void runSyncTask( String path ) {
		if ( viewer.isTrackMode() ) {
			viewer.applyRendering( new TrackListener() {
				private int progress = 0;

				@Override
				public void onTrackStart( int page ) {
					if ( viewer.getLoader() != null ) {
						viewer.getLoader().onResult( page );
					}
				}

				@Override
				public void onTrackChange( int page ) {
					if ( viewer.getLoader() != null ) {
						viewer.getLoader().onDetail( progress, page, null );
					}
				}

				@Override
				public void onTrackEnd( int page ) {
					progress = page;
				}
			} );
			return;
		}

		// Otherwise the index step needs a download-only or open-after-download session with error
		// code 0; every other case reports -20103.
		if (viewer.isDownloadOnly() || viewer.isOpenAfterDownload()) {
			if (viewer.getErrorCode() == 0) {
				HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_INDEX );
				return;
			}
		}

		notifyError( -20103 );
	}

	private void processIssueList( String path ) {
		//	発行リストの読み取り
		KeywordList list = BitmapLoader2.loadXmlList( path, viewer.getRequestMode() );
		// A list with no value or no items fails with -20103.
		boolean success = !TextUtils.isEmpty( list.getValue() ) && !list.getItems().isEmpty();

		// Only for a single request: when offline, the token must match a cached hash for the key;
		// a passing token is recorded in the cache.
		if ( success && viewer.getRequestCount() == 1 ) {
			String user = viewer.getRequestKey();
			String token = list.getValue();

			if ( !NetworkUtils.isAvailable( viewer.getContext() ) && !PageStore.hasMatchingHash( viewer.getContext(), user, "issuelist", token ) ) {
				success = false;
			}

			if ( success ) {
				PageStore.addCacheFile( viewer.getContext(), user, "issuelist", token );
			}
		}

		if ( success ) {
			if (prepareIssueList( list.getItems() )) {
				HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_METADATA );
			} else {
				notifyError( -10003 );
			}

			return;
		}

		notifyError( -20103 );
	}

	//	記述子を読み取り、メモリ上に適当に配置しておく
	private void processContentList( String path ) {
		//	コンテンツ配信記述子の読み取り
		BookMetadata setting = BitmapLoader2.loadRecord( viewer.getBookTitle(), path, viewer.getRequestMode() );

		// A descriptor that cannot be read stops the chain with -20103.
		if ( setting == null ) {
			notifyError( -20103 );
			return;
		}

		tables = setting.getPageTurn().getStyle().getTables();

		// Counters restart for the new descriptor; with no entries the issue-file step is skipped
		// and the chain goes to assets.
		issueCount = 0;
		loadedCount = 0;

		issues = setting.getFonts().getEntries();
		issueCount = issues.size();

		if ( issueCount > 0 ) {
			HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_ISSUE_FILES );
		} else {
			//	ダウンロードするファイルがないのでスルーする.
			HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_ASSETS );
		}
	}

	//	メタデータを読み取り、セッションに設定する
	private void processMetadata( String settingPath ) {
		ComicMetadata setting = BitmapLoader2.loadDescriptor( settingPath, viewer.getRequestMode() );

		if ( setting == null ) {
			notifyError( -20103 );
			return;
		}

		// A cached language picks the localized title and description; with none the defaults are
		// used.
		String locale = viewer.getCachedValue( setting.getLanguages() );

		if ( TextUtils.isEmpty( locale ) ) {
			viewer.setMetadata( setting.getTitle().getName(), setting.getCover().getSrc(), setting.getDescription().getNotice(),
					setting.getUserId(), setting.getPublicationName() );
		} else {
			viewer.setMetadata( setting.getLocalizedName( locale ).getName(), setting.getCover().getSrc(), setting.getDescriptionByLanguage( locale ).getNotice(),
					setting.getUserId(), setting.getPublicationName() );
		}

		HandlerUtils.sendEmptyMessage( handler, MSG_DOWNLOAD_FILE_LIST );
	}

	private void notifyResult( WebInfo status ) {
		if ( viewer != null ) {
			viewer.setCallbackSettings( status );
		}
	}

	/**
	 * Wraps the three values in a ServerConfig and hands it to the session's display options.
	 */
	public void notifyMessage(String msg, String button, String url ) {
		notifyEvent(new ServerConfig( msg, button, url ) );
	}

	/**
	 * Forwards the flag to viewer.setAutoPlay; ignored before initialize.
	 */
	public void setLineBreaking( boolean auto ) {
		if ( viewer != null ) {
			viewer.setAutoPlay( auto );
		}
	}

	/**
	 * Forwards the flag to viewer.setTextSelectable; ignored before initialize.
	 */
	public void setFontEmbedding( boolean show ) {
		if ( viewer != null ) {
			viewer.setTextSelectable( show );
		}
	}

	/**
	 * Forwards the flag to viewer.setSmoothScroll; ignored before initialize.
	 */
	public void setOverlayVisible( boolean overlay ) {
		if ( viewer != null ) {
			viewer.setSmoothScroll( overlay );
		}
	}

	/**
	 * Forwards the flag to viewer.setNightMode; ignored before initialize.
	 */
	public void setSmoothScroll( boolean smooth ) {
		if ( viewer != null ) {
			viewer.setNightMode( smooth );
		}
	}

	private void notifyEvent( ServerConfig evt ) {
		if ( viewer != null ) {
			viewer.setDisplayOptions( evt );
		}
	}

	private void showProgressDialog( Activity context ) {
		progressDialog = new Dialog( context );

		Window w = progressDialog.getWindow();
		if ( w != null ) {
			// Android requires requestFeature before setContentView, so the window is set up
			// first.
			w.requestFeature( Window.FEATURE_NO_TITLE );
			w.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
			w.setBackgroundDrawable( new ColorDrawable( 0 ) );
		}

		progressDialog.setContentView( R.layout.application_viewer_progress );
		// Listeners are attached before show so the shown callback starts the chain.
		progressDialog.setOnShowListener( (action) -> onDialogShown( action ) );
		progressDialog.setCancelable( true );
		progressDialog.setOnCancelListener( ( action )  ->  onDialogCancelled( action ) );
		progressDialog.show();
	}

	/**
	 * Releases the engine, then cancels, which reports -10000 and drops any queued steps.
	 */
	public void reset() {
		if ( !isInitialized() ) {
			return;
		}

		viewer.releaseEngine();

		onCancelled();
	}

	public void cancelDownload(){
		if ( !isInitialized() ) {
			return;
		}

		// task is set only by subclasses; a running task is interrupted.
		if ( task != null ) {
			if ( !task.isCancelled() ) {
				task.cancel( true );
			}
		}

		onCancelled();
	}

	/**
	 * With cache true the input data store and all stored data go too; otherwise only the caches
	 * are cleared. Both paths delete the base directory and return 0.
	 */
	public int deleteAllData( boolean cache ) {
		if ( !isInitialized() ) {
			return -20102;
		}

		if ( cache ) {
			PageStore.clearAll( viewer.getContext() );

			InputDataStore.deleteAll( viewer.getContext() );
		} else {
			PageStore.clearAllCaches( viewer.getContext() );
		}

		FileUtils.deleteRecursively( new File( getBaseDirectory() ) );

		return 0;
	}

	/**
	 * Same split as deleteAllData, for one key; an empty key returns -20101.
	 */
	public int deleteIssue( String key, boolean cache ) {
		if ( !isInitialized() ) {
			return -20102;
		}

		if ( TextUtils.isEmpty( key ) ) {
			return -20101;
		}

		if ( cache ) {
			PageStore.deleteContent( viewer.getContext(), key );

			InputDataStore.deleteSheet( viewer.getContext(), key );
		} else {
			PageStore.clearContent( viewer.getContext(), key );
		}

		FileUtils.deleteChild( getBaseDirectory(), key );

		return 0;
	}

	/**
	 * No initialize check, so viewer must already exist.
	 */
	public void clearIssueCache( String key ) {
		if ( TextUtils.isEmpty( key ) ) {
			return;
		}

		PageStore.clearLogs( viewer.getContext(), key );
	}

	protected String getBaseDirectory() {
		return viewer.getBookId();
	}

	//	戻り値が負ならエラー、0～100はDLの進捗（パーセント値）
	public int getDownloadProgress( String key )	{
		// Returns -1 before initialize or for an empty key. Integer division truncates, e.g. 3 of
		// 12 files gives 25 and 1 of 3 gives 33; a zero maximum returns 0.
		if ( !isInitialized() ) {
			return -1;
		}

		if ( TextUtils.isEmpty( key ) ) {
			return -1;
		}

		ContentSettings setting = PageStore.getContentSettings( viewer.getContext(), key );

		if ( setting.getFileCountMax().intValue() == 0 ) {
			return 0;
		}

		return ( setting.getFileCountProgress().intValue() * 100 ) / setting.getFileCountMax().intValue();
	}

	/**
	 * Returns a code with the bytes: -20102 before initialize, -20101 for an empty marker, -10000
	 * when nothing is stored, else 0 with the text encoded in the platform default charset.
	 */
	public Pair<Integer, byte[]> loadBytes(String pubMarker) {
		if ( !isInitialized() ) {
			return Pair.create( -20102, null );
		}

		if ( TextUtils.isEmpty( pubMarker ) ) {
			return Pair.create( -20101, null );
		}

		String data = PageStore.getComment( viewer.getContext(), pubMarker );

		if ( TextUtils.isEmpty( data ) ) {
			return Pair.create( -10000, null );
		}

		return Pair.create( 0, data.getBytes() );
	}

	/**
	 * No initialize check, so viewer must already exist.
	 */
	public ArrayList<String> getIssueList() {
		return PageStore.getLoadingContentIds( viewer.getContext() );
	}

	protected SearchTask task;

	/**
	 * Either argument missing returns -20101 and leaves the loader uninitialized; a second call
	 * replaces the session.
	 */
	protected int initialize( Context app, String baseDirectory ) {
		if ( app == null ) {
			return -20101;
		}

		if ( TextUtils.isEmpty( baseDirectory ) ) {
			return -20101;
		}

		viewer = new ViewerSession( app, baseDirectory );

		FileUtils.ensurePathDirectory( baseDirectory );
		ready = true;

		return 0;
	}

	public boolean isInitialized() {
		return ready;
	}

	/**
	 * closed is set first so queued messages are ignored; -10000 goes to the callback and loader,
	 * not to the observer.
	 */
	protected void onCancelled() {
		closed = true;

		dismissDialog();

		if ( viewer != null ) {
			if ( viewer.getCallback() != null ) {
				viewer.getCallback().onError( -10000 );
			}

			if ( viewer.getLoader() != null ) {
				viewer.getLoader().onResult( -10000 );
			}
		}
	}

	/**
	 * Needs a session; it does not set closed, and it reports the code to the callback, loader and
	 * observer.
	 */
	protected void notifyError( int code ) {
		dismissDialog();

		if ( viewer.getCallback() != null ) {
			viewer.getCallback().onError( code );
		}

		if ( viewer.getLoader() != null ) {
			viewer.getLoader().onResult( code );
		}

		if ( viewer.getObserver() != null ) {
			viewer.getObserver().onResult( code );
		}
	}

	/**
	 * Clears closed and posts the first step; restart does the same.
	 */
	protected int start() {
		closed = false;

		HandlerUtils.sendEmptyMessage( handler, MSG_REGISTER_PROGRESS );

		return 0;
	}

	protected int restart() {
		closed = false;

		HandlerUtils.sendEmptyMessage( handler, MSG_REGISTER_PROGRESS );

		return 0;
	}

	/**
	 * The first step is posted only after the dialog reports it is shown.
	 */
	protected int startWithDialog( Activity context ) {
		closed = false;

		showProgressDialog( context );

		return 0;
	}

	/**
	 * Wraps the four values in a WebInfo and hands it to the session.
	 */
	public void notifyStatus(int state, int progress, int index, String message ) {
		notifyResult( new WebInfo( state, progress, index, message ) );
	}
}
