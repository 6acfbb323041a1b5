package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.bitmap.ContentDownloader;
import app.callbacks.ErrorCodeCallback;
import app.callbacks.IntAndStringCallback;
import app.ui.IntCallback;
import app.ui.TextCallback;
import app.ui.TrackListener;
import app.util.FileUtils;

/**
 * One request of ContentLoader: which issue, from where, into which book home, and what to do
 * with it (open the viewer, or only download it with progress). Files are fetched through a
 * ContentDownloader.
 */
public class ViewerSession {
    private final Context context;
    private final String baseDirectory;

    private Activity activity;
    private int requestCode;
    private ContentDataset content;
    private ViewerDataset viewerDataset;
    private ErrorCodeCallback callback;
    private IntAndStringCallback loader;
    private IntAndStringCallback observer;
    private boolean openAfterDownload;
    private boolean trackMode;
    private ContentDownloader downloader;

    private boolean verticalWriting;
    private boolean fontAvailable;
    private String title;
    private String coverPath;
    private String description;
    private String userId;
    private String publicationName;
    private WebInfo status;
    private ServerConfig message;
    private boolean autoPlay;
    private boolean textSelectable;
    private boolean smoothScroll;
    private boolean nightMode;

    public ViewerSession(Context context, String baseDirectory) {
        this.context = context;
        this.baseDirectory = baseDirectory;
    }

    /** Prepares a request: the files go to baseDirectory/contentId. */
    public void request(Activity activity, int requestCode, ContentDataset content, ViewerDataset viewerDataset,
                 ErrorCodeCallback callback, IntAndStringCallback loader, boolean openAfterDownload) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.content = content;
        this.viewerDataset = viewerDataset;
        this.callback = callback;
        this.loader = loader;
        this.openAfterDownload = openAfterDownload;
        this.trackMode = !openAfterDownload;
        this.downloader = content.newDownloader(context);
    }

    public Context getContext() {
        return context;
    }

    public String getBookId() {
        return baseDirectory;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getPageState() {
        return requestCode;
    }

    public ErrorCodeCallback getCallback() {
        return callback;
    }

    public IntAndStringCallback getLoader() {
        return loader;
    }

    public IntAndStringCallback getObserver() {
        return observer;
    }

    public ViewerDataset getSettings() {
        return viewerDataset;
    }

    public ContentDataset getRequest() {
        return content;
    }

    public String getRequestKey() {
        return content.contentId;
    }

    public int getRequestCount() {
        return 1;
    }

    public int getErrorCode() {
        return 0;
    }

    public boolean isOpenAfterDownload() {
        return openAfterDownload;
    }

    public boolean isDownloadOnly() {
        return !openAfterDownload;
    }

    public boolean isTrackMode() {
        return trackMode;
    }

    /** The language suffix of the list and strings files; empty for the plain names. */
    public String getBookTitle() {
        return "";
    }

    /** A trial request reads the trial lists and descriptor. */
    public boolean isPageBased() {
        return content.trial;
    }

    public boolean isReversed() {
        return false;
    }

    /** The encryption type read from the mimetype. */
    public int getRequestMode() {
        return content.encryptType;
    }

    public void setPageNumber(int encryptType) {
        content.encryptType = encryptType;
    }

    public void setStartPage(String fileListName) {
        content.fileList = fileListName;
    }

    public String getRequestPath() {
        return content.fileList;
    }

    public void setBookmarkPath(String descriptorName) {
        content.descriptor = descriptorName;
    }

    public String getRequestTitle() {
        return content.descriptor;
    }

    public void setLanguage(String stringsName) {
        content.strings = stringsName;
    }

    public void setVerticalWriting(boolean vertical) {
        verticalWriting = vertical;
    }

    public void setFontAvailable(boolean available) {
        fontAvailable = available;
    }

    public void setMetadata(String title, String coverPath, String description, String userId, String publicationName) {
        this.title = title;
        this.coverPath = coverPath;
        content.cover = coverPath;
        this.description = description;
        this.userId = userId;
        this.publicationName = publicationName;
    }

    /** The book's own asset to fetch last: its cover image. */
    public String getRequestAuthor() {
        return coverPath;
    }

    /** The language to show the metadata in, when the issue offers the reader's. */
    public String getCachedValue(String languages) {
        return languages != null && languages.contains(content.language) ? content.language : "";
    }

    public boolean hasFeature(String src) {
        return !TextUtils.isEmpty(src);
    }

    public String resolvePath(String relativePath) {
        return FileUtils.joinPath(content.bookDir, relativePath);
    }

    public void setEngineListener(IntCallback callback) {
        downloader.readMimeType(callback);
    }

    public void notifyEngine(String relativePath, TextCallback callback) {
        downloader.loadFile(relativePath, callback);
    }

    /** Downloads every file the list names, reporting progress to the listener. */
    public void applyRendering(TrackListener listener) {
        content.startLoading(downloader, listener);
    }

    /** Ends the request: its callbacks hear nothing more, and a running download stops. */
    public void releaseEngine() {
        callback = null;
        loader = null;
        observer = null;
        if (downloader != null) {
            downloader.cancel();
        }
    }

    public void setCallbackSettings(WebInfo status) {
        this.status = status;
    }

    public void setDisplayOptions(ServerConfig message) {
        this.message = message;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setTextSelectable(boolean textSelectable) {
        this.textSelectable = textSelectable;
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }
}
