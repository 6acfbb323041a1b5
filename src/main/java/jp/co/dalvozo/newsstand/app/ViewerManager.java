package jp.co.dalvozo.newsstand.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.callbacks.ErrorCodeCallback;
import app.callbacks.IntAndStringCallback;
import app.model.Issue;
import app.server.ApiUrls;
import app.store.AppStore;
import cache.PageStore;
import jp.co.dalvozo.library.ContentDataset;
import jp.co.dalvozo.library.ContentLoader;
import jp.co.dalvozo.library.ServerConfig;
import jp.co.dalvozo.library.ViewerDataset;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The newsstand's side of the viewer: opens an issue in the page viewer, downloads it with
 * progress, and keeps and deletes its files. An issue's files live in files/issues/(issue id)
 * and come from the issue's url, else from the server's issues/(issue id).
 */
public class ViewerManager extends ContentLoader {
    /** The extra of a viewer's result that carries its error code. */
    public static final String EXTRA_ERROR_CODE = "jp.co.dalvozo.library.intent.extra.RETURN_ERROR_CODE";

    private final Context context;

    ViewerManager(Context context) {
        this.context = context;
        initialize(context, issuesDirectory(context).getPath());
    }

    private static File issuesDirectory(Context context) {
        return new File(context.getFilesDir(), "issues");
    }

    /** Sets up the folder issues are kept in; the app is ready once it is there (-20106 if not). */
    public void initialize(Context context) throws IOException {
        int result = initialize(context, issuesDirectory(context).getPath());
        if (result == 0 && !issuesDirectory(context).isDirectory()) {
            result = -20106;
        }
        AppApplication.setAppState(new AppApplication.AppState(result));
        if (result != 0) {
            throw new IOException("issue storage: " + result);
        }
    }

    /** The folder a downloaded issue's files are in. */
    public File getIssueDirectory(String issueId) {
        return new File(getBaseDirectory(), issueId);
    }

    private ContentDataset contentOf(String issueId, String url, String title, boolean trial) {
        String source = !TextUtils.isEmpty(url) ? url : ApiUrls.buildUrl("issues/" + issueId);
        return new ContentDataset(issueId, source, getIssueDirectory(issueId).getPath(), title,
                AppStore.getInstance().getLanguage(), trial);
    }

    /**
     * The viewer (the page viewer, or the read-aloud viewer when `viewer_speech_viewer` is on) and
     * its features come from the app configuration; page tweets go to the app's server. Book info
     * names the app and its product code (the configuration's SKU prefix).
     */
    private ViewerDataset viewerDataset(String issueId) {
        AppStore store = AppStore.getInstance();
        Uri server = Uri.parse(ApiUrls.buildUrl(""));
        return new ViewerDataset(store.isViewerFeatureEnabled("speech_viewer"), store.isViewerLogEnabled(), 1).withFeatures(store.isViewerFeatureEnabled("edit"),
                store.isViewerFeatureEnabled("crop"), store.isViewerFeatureEnabled("tweet"),
                store.isViewerFeatureEnabled("search"), store.isViewerFeatureEnabled("speech"))
                .withTweetServer(new ServerConfig(issueId, server.getScheme(), server.getEncodedAuthority()))
                .withApp(context.getString(R.string.app_name), store.getSkuPrefix());
    }

    /** Opens an issue in the page viewer; the viewer's result comes back with requestCode. */
    public int openViewer(Activity activity, int requestCode, Issue issue, boolean trial, ErrorCodeCallback callback) {
        viewer.request(activity, requestCode, contentOf(issue.getIssueId(), issue.getUrl(), issue.getTitle(), trial),
                viewerDataset(issue.getIssueId()), callback, null, true);
        return startWithDialog(activity);
    }

    /** Opens the preview issue a publisher's token names. */
    public int openPreflightViewer(Activity activity, int requestCode, String token, boolean trial, ErrorCodeCallback callback) {
        viewer.request(activity, requestCode, contentOf("preflight", ApiUrls.buildUrl("issues/" + token), "", trial),
                viewerDataset("preflight"), callback, null, true);
        return startWithDialog(activity);
    }

    /** Downloads all of an issue's files; the callback hears the progress and the end. */
    public int startDownload(Issue issue, boolean trial, IntAndStringCallback callback) {
        viewer.request(null, 0, contentOf(issue.getIssueId(), issue.getUrl(), issue.getTitle(), trial),
                viewerDataset(issue.getIssueId()), null, callback, false);
        return start();
    }

    public int deleteCache(String issueId) {
        return deleteIssue(issueId, true);
    }

    public boolean isDownloaded(String issueId) {
        return getDownloadProgress(issueId) == 100;
    }

    public ArrayList<String> getDeletableCacheIds() {
        return getIssueList();
    }

    /** The viewer opens the issue at this page next time. */
    public void setStartPage(String issueId, String pageId) {
        PageStore.addBookmark(context, issueId, pageId, 0);
    }

    public void release() {
        reset();
    }

    public int getResultCode(Bundle result) {
        return result.getInt(EXTRA_ERROR_CODE, -20999);
    }
}
