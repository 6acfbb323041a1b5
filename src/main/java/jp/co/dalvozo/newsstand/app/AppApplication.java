package jp.co.dalvozo.newsstand.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;

import java.io.File;

import app.core.AppContextHolder;
import app.core.Preferences;
import app.model.Issue;
import app.model.SubscriptionPeriods;
import app.navigation.MainNavigator;
import app.server.NetworkClient;
import app.settings.NotificationState;
import app.settings.SettingsApplier;
import app.tasks.Download;
import search.SearchManager;

/**
 * The newsstand application: it holds the app-wide services (viewer manager, downloader, network
 * client), the issue being opened or bought, and the shelf's per-category and tab state.
 */
public class AppApplication extends Application {

    /** What the start chain does on the next start. */
    public enum StartState { None, All }

    /**
     * Whether the app could set up its storage for issues (error code 0) or the error code of the
     * failure. ViewerAfter is the state after the viewer has closed: the app is set up already.
     */
    public static class AppState {
        public static final AppState ViewerAfter = new AppState(0);

        private final int errorCode;

        AppState(int errorCode) {
            this.errorCode = errorCode;
        }

        /** Set up already (back from the viewer): the start chain skips the version check and drawer. */
        public boolean isReady() {
            return this == ViewerAfter;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /** Lets go of the open issue and of what the viewer manager holds. */
        public void release() {
            instance.viewerManager.release();
        }
    }

    private static AppApplication instance;
    private static Issue currentIssue;
    private static boolean trialMode;
    private static Issue pendingIssue;
    private static Issue purchasingIssue;
    private static boolean preflightTrial;
    private static StartState startState = StartState.All;
    private static int activitiesStarted;
    private static AppState appState = new AppState(-1);
    private static SubscriptionPeriods subscriptionPeriods;
    private static Activity purchaseActivity;
    private static int exitCode;

    private ViewerManager viewerManager;
    private ImageLoader imageLoader;
    private final Download downloader = new Download();
    private final NetworkClient networkClient = new NetworkClient();
    private final SearchManager searchManager = new SearchManager();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContextHolder.getInstance().setContext(this);
        viewerManager = new ViewerManager(this);
        imageLoader = new ImageLoader(this);
        SettingsApplier.createChannel(this);
        if (Build.VERSION.SDK_INT >= 26) {
            // Beacon arrival and leave notices.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("priority_high", getString(getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_HIGH));
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                activitiesStarted++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activitiesStarted--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        return Preferences.getInstance().getBaseUrl();
    }

    /** The id this installation's logs go under. */
    public long getBookId() {
        return getPackageName().hashCode() & 0xffffffffL;
    }

    public static void showToast(int resId, int duration) {
        Toast.makeText(instance, resId, duration).show();
    }

    public static void showToast(String text, int duration) {
        Toast.makeText(instance, text, duration).show();
    }

    public static Issue getCurrentIssue() {
        return currentIssue;
    }

    /** The issue to open next, and whether only its trial is read. */
    public static void setCurrentIssue(Issue issue, boolean trial) {
        currentIssue = issue;
        trialMode = trial;
    }

    public static boolean isTrialMode() {
        return trialMode;
    }

    /** An issue a push message asked to download, waiting for the start chain to end. */
    public static Issue getPendingIssue() {
        return pendingIssue;
    }

    public static void setPendingIssue(Issue issue) {
        pendingIssue = issue;
    }

    public static void setPurchasingIssue(Issue issue) {
        purchasingIssue = issue;
    }

    public static void setPreflightTrial(boolean trial) {
        preflightTrial = trial;
    }

    public static StartState getStartState() {
        return startState;
    }

    public static void setStartState(StartState state) {
        startState = state;
    }

    /** The start chain has not finished yet. */
    public static boolean isLaunching() {
        return startState == StartState.All;
    }

    public static AppState getAppState() {
        return appState;
    }

    public static void setAppState(AppState state) {
        appState = state;
    }

    /** The subscription spans the server reported, until the shelf has used them. */
    public static SubscriptionPeriods getSubscriptionPeriods() {
        return subscriptionPeriods;
    }

    public static void setSubscriptionPeriods(SubscriptionPeriods periods) {
        subscriptionPeriods = periods;
    }

    /** The screen a purchase was started from; billing results refresh its shelf. */
    public static void setPurchaseActivity(Activity activity) {
        purchaseActivity = activity;
    }

    public static MainNavigator getShelfRefresher() {
        return purchaseActivity instanceof MainNavigator ? (MainNavigator) purchaseActivity : null;
    }

    /** A debuggable build, which may show test notifications. */
    public static boolean isTestMode() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setExitCode(int code) {
        exitCode = code;
    }

    public static ViewerManager getViewerManager() {
        return instance.viewerManager;
    }

    public static ImageLoader getImageLoader() {
        return instance.imageLoader;
    }

    public static Download getDownloader() {
        return instance.downloader;
    }

    public static NetworkClient getNetworkClient() {
        return instance.networkClient;
    }

    public static SearchManager getSearchManager() {
        return instance.searchManager;
    }

    /** The screen-analytics hook of the search tabs: no analytics service is part of this app. */
    public static void trackSearchTab() {
    }

    /** A page thumbnail of a downloaded issue: path is inside the issue's folder, contentInfo. */
    public void loadPageThumbnail(String issueId, String path, String contentInfo, ImageView view, int size) {
        Glide.with(this).load(new File(contentInfo, path)).override(size).into(view);
    }

    private static SharedPreferences shelfState() {
        return instance.getSharedPreferences("shelf", Context.MODE_PRIVATE);
    }

    /** A category got issues the reader has not seen yet. */
    public static void resetCategoryState(String categoryId) {
        shelfState().edit().putBoolean("new_" + categoryId, true).apply();
    }

    public static boolean hasNewIssues(String categoryId) {
        return shelfState().getBoolean("new_" + categoryId, false);
    }

    public static void clearCategoryBadge(String categoryId) {
        shelfState().edit().putBoolean("new_" + categoryId, false).apply();
    }

    public static int getSelectedTab() {
        return shelfState().getInt("selected_tab", 0);
    }

    public static void saveSelectedTab(int position) {
        shelfState().edit().putInt("selected_tab", position).apply();
    }

    public static boolean isAppInForeground() {
        return activitiesStarted > 0;
    }

    /** Clears the push message already shown (posted under its id's hash); the app's own notices and badge stay. */
    public static void clearNotifications() {
        NotificationManagerCompat.from(instance).cancel(NotificationState.getInstance().getLastMessageId().hashCode());
    }
}
