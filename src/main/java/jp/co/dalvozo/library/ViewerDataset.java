package jp.co.dalvozo.library;

import java.io.Serializable;

/**
 * How the viewer is to run: which activity shows the issue, and whether usage is logged.
 */
public class ViewerDataset implements Serializable {
    final boolean speechViewer;
    final boolean logging;
    final int kind;
    /** The reader's features: annotations, crop and share, page tweets, search, read aloud. */
    boolean edit;
    boolean crop;
    boolean tweet;
    boolean search;
    boolean speech;
    String appName = "";
    String initialQuery;
    String searchEngineUrl = "";
    String shopSearchUrl = "";
    boolean markers = true;
    String productCode = "";
    /** The page-tweet server of the issue, when tweets are on. */
    ServerConfig tweetServer;
    private int launchCount;

    public ViewerDataset(boolean speechViewer, boolean logging, int kind) {
        this.speechViewer = speechViewer;
        this.logging = logging;
        this.kind = kind;
    }

    /** Turns the reader's features on or off. */
    public ViewerDataset withFeatures(boolean edit, boolean crop, boolean tweet, boolean search, boolean speech) {
        this.edit = edit;
        this.crop = crop;
        this.tweet = tweet;
        this.search = search;
        this.speech = speech;
        return this;
    }

    public ViewerDataset withTweetServer(ServerConfig tweetServer) {
        this.tweetServer = tweetServer;
        return this;
    }

    /** The app the viewer runs in and its product code, shown in book info. */
    public ViewerDataset withApp(String appName, String productCode) {
        this.appName = appName;
        this.productCode = productCode;
        return this;
    }

    /** The read-aloud viewer (ViewerActivity) instead of the page viewer. */
    public boolean useViewerActivity() {
        return speechViewer;
    }

    /** The viewer opens for the first time with this dataset. */
    boolean isFirstLaunch() {
        return launchCount <= 1;
    }

    public void onLaunched() {
        launchCount++;
    }
}
