package jp.co.dalvozo.library;

import android.content.Context;

import app.bitmap.BookReader;
import app.util.FileUtils;

/**
 * The open issue in the viewer process: the two datasets it was started with, its book (read
 * from the issue descriptor in the book home) and the viewer preferences.
 */
public class ReaderSettings {
    private static ReaderSettings instance;

    /** Animation and delay lengths, in milliseconds. */
    public final long shortAnimDuration;

    private final Context context;
    private final ViewerDataset viewer;
    private final ContentDataset content;
    private BookReader reader;
    private int defaultFontNo = 1;
    private boolean bookmarksUpdated;

    private ReaderSettings(Context context, ViewerDataset viewer, ContentDataset content) {
        this.context = context.getApplicationContext();
        this.viewer = viewer;
        this.content = content;
        shortAnimDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public static synchronized ReaderSettings create(Context context, ViewerDataset viewer, ContentDataset content) {
        instance = new ReaderSettings(context, viewer, content);
        return instance;
    }

    public static synchronized ReaderSettings getInstance() {
        return instance;
    }

    /** Reads the issue descriptor the loader left in the book home. */
    public void initEngine(Context context) {
        reader = new BookReader(content.language, FileUtils.joinPath(getBookLanguage(), "issue.xml"), content.encryptType);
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

    /** The encryption type the mimetype gave (0 plain). */
    public int getDisplayMode() {
        return content.encryptType;
    }

    public String getLanguageCode() {
        return content.language;
    }

    /** The content id (the name is the one the callers use). */
    public String getLocaleName() {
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
