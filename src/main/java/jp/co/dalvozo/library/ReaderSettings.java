package jp.co.dalvozo.library;

import android.content.Context;

import android.view.inputmethod.InputMethodManager;

import app.bitmap.BookReader;
import app.bitmap.ContentDownloader;
import app.ui.PageCallback;
import app.ui.TrackListener;
import app.util.FileUtils;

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
    /** How the search field asks for the keyboard. */
    public final int showFlags = InputMethodManager.SHOW_IMPLICIT;

    private final Context context;
    private final ViewerDataset viewer;
    private final ContentDataset content;
    private BookReader reader;
    private ContentDownloader downloader;
    private int defaultFontNo = 1;
    private boolean bookmarksUpdated;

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
    }

    public static synchronized ReaderSettings create(Context context, ViewerDataset viewer, ContentDataset content) {
        instance = new ReaderSettings(context, viewer, content);
        return instance;
    }

    public static synchronized ReaderSettings getInstance() {
        return instance;
    }

    /**
     * Reads the issue descriptor the loader left in the book home, and prepares the downloader
     * that fetches the other files when a page asks for them.
     */
    public void initEngine(Context context) {
        reader = new BookReader(content.language, getLocalizedText(content.descriptor), content.encryptType);
        downloader = content.newDownloader(this.context);
    }

    /** Starts fetching the files; requests for single files are served from then on. */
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

    /** The book home: where the files are kept. */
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

    /** The encryption type the mimetype gave (0 plain). */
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
}
