package jp.co.dalvozo.library;

import android.content.Context;


import android.content.res.Configuration;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cache.PageStore;
import download.DownloadManager;

import annotation.input.AnnotationDefaults;
import app.bitmap.BitmapLoader2;
import app.bitmap.BookReader;
import app.book.SearchResults;
import app.bitmap.ContentDownloader;
import app.ui.PageCallback;
import app.ui.TrackListener;
import app.util.FileUtils;
import app.util.NetworkUtils;

/**
 * The open issue in the viewer process: the two datasets it was started with, its book (read
 * from the issue descriptor in the book home) and the viewer preferences.
 */
public class ReaderSettings {
    private static ReaderSettings instance;

    /** Animation and delay lengths, in milliseconds. */
    public final long shortAnimDuration;
    public final long mediumAnimDuration;
    public final long animationDuration;
    public final long redrawDelay;
    public final long previewDelay;
    public final long downloadDelayMillis;
    public final long loadDelay;

    private final Context context;
    private final ViewerDataset viewer;
    private final ContentDataset content;
    private BookReader reader;
    private ContentDownloader downloader;
    private int defaultFontNo = 1;
    private boolean bookmarksUpdated;
    private boolean annotationsChanged;
    private SearchResults searchResults;
    private String lastQuery;

    private ReaderSettings(Context context, ViewerDataset viewer, ContentDataset content) {
        this.context = context.getApplicationContext();
        this.viewer = viewer;
        this.content = content;
        shortAnimDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        animationDuration = mediumAnimDuration;
        redrawDelay = shortAnimDuration;
        previewDelay = shortAnimDuration;
        downloadDelayMillis = mediumAnimDuration;
        loadDelay = shortAnimDuration;
        reader = new BookReader(content.language, getLocalizedText(content.descriptor), content.encryptType);
    }

    public static synchronized ReaderSettings create(Context context, ViewerDataset viewer, ContentDataset content) {
        instance = new ReaderSettings(context, viewer, content);
        return instance;
    }

    public static synchronized ReaderSettings getInstance() {
        return instance;
    }

    /**
     * Prepares the downloader that fetches the issue's other files when a page asks for them. The
     * text the issue is searched in is read when a search first asks for it.
     */
    public void initEngine(Context context) {
        downloader = content.newDownloader(this.context);
    }

    /** Starts fetching the issue's files; requests for single files are served from then on. */
    public void setTrackListener(TrackListener listener) {
        content.startLoading(downloader, listener);
    }

    public void releaseEngine() {
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /** Asks for a file of the book; the callback hears when it is on the device. */
    public void addAnnotation(String relativePath, int priority, PageCallback callback) {
        downloader.requestItem(relativePath, priority, callback);
    }

    public void removeAnnotation(PageCallback callback) {
        downloader.removeListener(callback);
    }

    /** The absolute path of a file of the book. */
    public String getLocalizedText(String relativePath) {
        return FileUtils.joinPath(getBookLanguage(), relativePath);
    }

    public String getTitle() {
        return content.title;
    }

    /** The language the issue is read aloud in. */
    public String getSpeechLanguage() {
        return content.language;
    }

    public BookReader getEngineSettingsOwner() {
        return reader;
    }

    public ViewerSettings getPreferences() {
        return ViewerSettings.getInstance(context);
    }

    /** The book home: where the issue's files are kept. */
    public String getBookLanguage() {
        return content.bookDir;
    }

    /** The viewer kind: 1 magazine, 3 catalog. */
    public int getPageDirection() {
        return viewer.kind;
    }

    /** Annotations can be made. */
    public boolean isFullScreen() {
        return viewer.edit;
    }

    /** Pages can be cropped and shared. */
    public boolean isTwoPage() {
        return viewer.crop;
    }

    /** Page tweets are on. */
    public boolean hasNotes() {
        return viewer.tweet;
    }

    public ServerConfig getTweetServer() {
        return viewer.tweetServer;
    }

    /** The issue can be searched. */
    public boolean isVerticalText() {
        return viewer.search;
    }

    /** The issue can be read aloud. */
    public boolean isPaginated() {
        return viewer.speech;
    }

    /** The name of the app the viewer runs in. */
    public String getBackgroundColor() {
        return viewer.appName;
    }

    /** The product code the reader's id is made from. */
    public String getTextAlign() {
        return viewer.productCode;
    }

    /** The cover image, relative to the book home. */
    public String getFontColor() {
        return content.cover;
    }

    /** Plain files can be played where they are; encrypted ones are copied and decoded first. */
    public boolean isSingleMode() {
        return content.encryptType == 0;
    }

    /** The encryption type the issue's mimetype gave (0 plain). */
    public int getDisplayMode() {
        return content.encryptType;
    }

    public String getLanguageCode() {
        return content.language;
    }

    public String getContentId() {
        return content.contentId;
    }

    /** Usage of the viewer is logged. */
    public boolean isAnimated() {
        return viewer.logging;
    }

    public int getDefaultFontNo() {
        return defaultFontNo;
    }

    public void setDefaultFontNo(int fontNo) {
        defaultFontNo = fontNo;
    }

    public void setBookmarksUpdated(boolean updated) {
        bookmarksUpdated = updated;
    }

    public void setAnnotationsChanged(boolean changed) {
        annotationsChanged = changed;
    }

    /** Bookmarks or annotations changed while the issue was open: the host reloads them. */
    public boolean isUpdated() {
        return bookmarksUpdated || annotationsChanged;
    }

    /** The book's spine (0 left, 1 right, 2 top, 3 bottom), which sets how pages turn. */
    public int getPageTurnMode() {
        return reader.getSideIndex();
    }

    /**
     * The text of the issue's pages, for in-book search; null when the issue has none. It is read
     * on the first ask that finds the file: on a first open the file arrives with the other files
     * after the viewer started.
     */
    public SearchResults getSearchResults() {
        if (searchResults == null) {
            searchResults = BitmapLoader2.loadLayout(getLocalizedText(content.strings), content.encryptType);
        }
        return searchResults;
    }

    public void saveQuery(String query) {
        lastQuery = query;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    /** A query the viewer searches for as it opens, or null. */
    public String getInitialQuery() {
        return viewer.initialQuery;
    }

    /** The web search a selected text is looked up with; "@@(query)@@" stands for the text. */
    public String getSearchEngineUrl() {
        return viewer.searchEngineUrl;
    }

    /** The store search a selected text is looked up with; "@@(query)@@" stands for the text. */
    public String getShopSearchUrl() {
        return viewer.shopSearchUrl;
    }

    /** The colour behind the pages. */
    public int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, ColorResourceIds.backgroundColor);
    }

    /** The edit tools' second buttons go back to off. */
    public void clearEditState() {
        for (int type = 1; type <= 3; type++) {
            AnnotationDefaults.getInstance().setToolActive(type, false);
        }
    }

    /** The read-aloud viewer: items with a text range are what it reads. */
    public boolean isAutoDirection() {
        return viewer.speechViewer;
    }

    public boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Text links fetch their text from the web, so they work only online. */
    public boolean isTextFetchEnabled() {
        return NetworkUtils.isAvailable(context);
    }

    /** The issue's files come from the server, not from a file on the device. */
    public boolean requiresNetwork() {
        return content.url.startsWith("http");
    }

    /** The book has links whose tap areas can be marked. */
    public boolean hasMarkers() {
        return !reader.getFormatMap().isEmpty();
    }

    /** The host lets the reader mark tap areas. */
    public boolean isMarkerFeatureOn() {
        return viewer.markers;
    }

    public boolean isFirstLaunch() {
        return viewer.isFirstLaunch();
    }

    /** The book's fonts are listed in a font table file. */
    public boolean usesFileListFont() {
        return !TextUtils.isEmpty(reader.getTablesA().getFont());
    }

    /** The read-aloud user dictionary, as an absolute path. */
    public String getDictionary() {
        return getLocalizedText(reader.getStatus().getUserDictionary());
    }

    /** The issue changed on the server: its cached files are fetched again. */
    public void refreshContent() {
        PageStore.clearContent(context, content.contentId);
    }

    /** After a full disk: speech stops and no more files are fetched. */
    public void resetSettings() {
        if (DownloadManager.isInitialized()) {
            DownloadManager.reset();
        }
        releaseEngine();
    }

    /** Speech may play again: a stop asked for in an earlier viewer no longer holds. */
    public void initPlayback() {
        DownloadManager.setSuppressed(false);
    }

    /** The viewer opens outside the annotation editor. */
    public void initMarkers() {
        AnnotationDefaults.getInstance().setMode(0);
    }
}
