/*
 * Serves as the shared base for the app's main-screen activities. It downloads issues and opens
 * the viewer for whichever issue AppApplication holds as current, runs in-app and server-side
 * purchases, reconciles stored purchase states with the catalog, and routes deep-link URIs and
 * notification intents to those actions. Callers set the current issue first and then post
 * checkAndOpenViewer or startDownload through mainHandler, so the work runs on the UI thread after
 * the current call returns. Restores follow a fixed chain: restorePurchases or a sign-in result
 * leads to restoreAndReload, which restores receipts, updates the catalog, runs syncIssueStates
 * and then refreshes the tabbed fragment tagged "MainFragment". Dialog dismissals go through
 * PendingTaskQueue, which holds them while the activity is paused and replays them on resume.
 * Cache deletion walks cacheDeleteIds one entry at a time, switching between a worker thread and
 * the main thread.
 */
package app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.billing.BillingManager;
import com.android.billingclient.api.BillingClientStateListener;
import app.eula.EulaFragment;
import app.navigation.ArticleNavigator;
import app.navigation.MainNavigator;
import app.callbacks.BooleanCallback;
import app.callbacks.ErrorCodeCallback;
import app.callbacks.IntAndStringCallback;
import app.callbacks.ResponseListener;
import app.common.DateUtil;
import app.util.NetworkUtils;
import app.common.DisplayUtils;
import app.common.FileUtils;
import app.store.AppStore;
import app.store.Catalog;
import app.core.AppContextHolder;
import app.storage.AppStorage;
import app.core.DetailUpdateType;
import app.core.Preferences;
import app.core.TabType;
import app.dialog.AccountPickerDialog;
import app.dialog.BaseAccountDialog;
import app.dialog.FilterSettingsDialog;
import app.dialog.IssueDetailDialog;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.PurchaseStateDialog;
import app.history.HistoryRecorder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import app.issuelist.TabbedShelfFragment;
import app.model.Issue;
import app.model.Subscription;
import app.model.SubscriptionPeriods;
import app.purchase.PurchaseListener;
import app.purchase.PurchaseRequest;
import app.server.ServerApi;
import app.settings.SettingsApplier;
import app.storage.PurchaseUtils;
import issue.sync.IssueCallback;
import issue.sync.IssueEntry;
import issue.sync.IssueSync;

import com.android.billingclient.api.BillingResult;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.WidgetProvider;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconActivity;
import jp.co.dalvozo.newsstand.feature.bookmark.BookmarksActivity;
import jp.co.dalvozo.newsstand.feature.cover.CoverImageActivity;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthenticationActivity;
import jp.co.dalvozo.newsstand.feature.settings.SettingsActivity;
import jp.co.dalvozo.newsstand.main.ShelfDetailActivity;
import jp.co.dalvozo.newsstand.main.issue.BackIssueDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleDetailsActivity;
import jp.co.dalvozo.newsstand.main.issue.article.ArticleListActivity;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * Subclasses are expected to host a TabbedShelfFragment under the tag "MainFragment" and a view
 * with id progress_indicator. Every refresh, tab and indicator helper looks these up on each call
 * and silently does nothing when they are absent. The implemented interfaces make this activity
 * the target of navigation requests, purchase completion and account-dialog button callbacks.
 */
public abstract class MainBaseActivity extends AppCompatActivity implements ArticleNavigator, MainNavigator, PurchaseListener, BaseAccountDialog.AccountDialogListener
{
    /**
     * Every dialog dismissal below is routed through this queue. A dismissal requested between
     * onPause and onResume is held and run on resume, instead of touching fragments while the
     * activity is in the background.
     */
    protected PendingTaskQueue pendingQueue = new PendingTaskQueue(); //保留中のタスクキュー
    /**
     * Set by showProgressDialog and cleared by dismissDialogs. startDownload's callback feeds
     * progress into it. onNewIntent treats a non-null value as an operation in progress and skips
     * auto-download requests.
     */
    protected ProgressDialogFragment progressDialog = null;			//進捗ダイアログ
    /**
     * Set by showPurchaseStateDialog; dismissDialogs closes it and clears it together with the
     * progress dialog.
     */
    protected PurchaseStateDialog purchaseStateDialog = null;		//購入状況ダイアログ
    /**
     * Set by showPurchaseActionDialog. dismissPurchaseDialog closes the dialog but leaves the
     * reference in place, so a later call targets the same instance.
     */
    protected IssueDetailDialog purchaseActionDialog = null;		//購入アクションダイアログ
    /**
     * Assigned in onCreate from AppStore.getInstance(). Every catalog lookup in this class goes
     * through it, so none of those methods may run before onCreate.
     */
    protected AppStore dataManager = null;
    /**
     * Work queue for loadSubscriptionQueue. processNextSubscription removes the head and checks
     * it, and the callback of that check asks for the next one, so subscriptions are handled
     * strictly one at a time.
     */
    private List<Subscription> pendingSubscriptions;
    /**
     * Product chosen in onSubscriptionSelected and kept until the user confirms in a dialog. Both
     * onPurchaseConfirmed and dialog callbackAction 22 read it to start the purchase.
     */
    protected String pendingProductId = null;
    /**
     * Shared by all subscription callbacks of one restorePurchases pass, so at most one failure
     * alert appears per pass. It is reset when the callback for the last subscription arrives.
     */
    protected boolean restoreFailureShown = false;
    /**
     * Issue ids to keep, collected by syncIssueStates and collectOverlappingIssues. It is cleared
     * at the start of each sync and again once its entries have been marked.
     */
    private List<String> downloadIds = new ArrayList<>();
    /**
     * Used in two ways. syncIssueStates fills it with ids whose stored purchase records must go.
     * cleanUpCaches replaces it with the viewer's deletable cache ids, whose head is the id
     * deleteCacheFiles is currently working on.
     */
    private List<String> cacheDeleteIds = new ArrayList<>();
    /**
     * Paid issues with a date range that the current subscription periods do not cover.
     * syncIssueStates keeps those whose range meets a subscribed window and queues the rest for
     * deletion.
     */
    private List<String> autoDownloadIds = new ArrayList<>();
    /**
     * Token delivered by the preflight token request in handleDeepLink and passed to the viewer by
     * openViewerWithAuth.
     */
    private String pendingUserToken = null;
    /**
     * Changed only inside startPurchase's connection listener. It becomes true after a successful
     * setup and false after a disconnect, so the next purchase reconnects first.
     */
    protected boolean billingConnected = false; //BillingClientの接続状態
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Posts from worker threads and server callbacks therefore run on the UI
     * thread. Posts made from the UI thread itself defer work until the current call stack has
     * returned.
     */
    protected Handler mainHandler = new Handler(); //メインスレッド同期処理用

    /**
     * Takes a fresh snapshot of the saved subscriptions and starts the one-at-a-time check chain;
     * an empty list ends it at once.
     */
    private void loadSubscriptionQueue()
    {
        pendingSubscriptions = PurchaseUtils.getSubscriptions();
        processNextSubscription();
    }

    /**
     * Closes the progress and purchase-state dialogs and clears both fields, so later code sees
     * that no operation is showing progress. The work is deferred while the activity is paused.
     */
    private void dismissDialogs()
	{
        pendingQueue.runOrQueue(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (purchaseStateDialog != null)
                {
                    purchaseStateDialog.dismiss();
                    purchaseStateDialog = null;
                }
            }
        });
	}

	private boolean isBillingAvailable()
    {
        return BillingManager.isAvailable();
    }

    /**
     * Tests whether [start1, end1] and [start2, end2] overlap, with start2 moved 10 seconds
     * earlier as a tolerance; touching ends count as overlapping. Example: start1 = 0, end1 =
     * 100000, start2 = 105000, end2 = 200000 gives 0 <= 200000 and 95000 <= 100000, so the result
     * is true although the ranges are 5 seconds apart. With start2 = 111000 the second test
     * becomes 101000 <= 100000 and the result is false.
     */
    private static boolean isRangeOverlapping(long start1, long end1, long start2, long end2)
    {
        return start1 <= end2 && (start2 - 10 * 1000) <= end1;
    }

    /**
     * Positive-button handler of the subscription confirmation dialog. The dialog and button
     * arguments are ignored, and the product comes from pendingProductId.
     */
    private void onPurchaseConfirmed(DialogInterface dialog, int which)
    {
        startPurchase(this, pendingProductId);
    }

    /**
     * With a live billing connection it launches the purchase flow at once. Otherwise it connects
     * first and launches only when setup reports response code 0, the billing library's OK value.
     * The activity is registered with AppApplication before each launch. In both paths the
     * purchase result arrives outside this method.
     */
    private void startPurchase(Activity activity, String productId)
    {
        if (billingConnected == true)
        {
            AppApplication.setPurchaseActivity(this);
            BillingManager.launchPurchase(activity, productId);
        }
        else
        {
            BillingManager.connectBilling(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult result)
                {
                    if (result.getResponseCode() == 0)
                    {
                        billingConnected = true; //接続完了
                        AppApplication.setPurchaseActivity(MainBaseActivity.this);
                        BillingManager.launchPurchase(activity, productId);
                    }
                    else
                    {
                        // A failed setup shows an error only when the store is not in free mode or
                        // still has paid issues; a store with only free content fails silently.
                        if (dataManager.isFreeMode() == false || dataManager.hasPaidIssues(false))
                        {
                            showErrorCode(R.string.iab_error_purchase_failed);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    billingConnected = false;
                }
            });
        }
    }

    /**
     * The head is removed before it is checked, so a subscription whose check fails is not retried
     * within this chain.
     */
    private void processNextSubscription()
	{
        if (pendingSubscriptions.isEmpty()) //処理すべきレコードが存在するか?
            return;

        Subscription subscription = pendingSubscriptions.get(0);
        pendingSubscriptions.remove(0);
        checkSubscription(subscription);
	}

	/**
	 * commitAllowingStateLoss keeps the commit from throwing after the activity's state has been
	 * saved, though the dialog may then be lost on recreation. Every dialog helper below follows
	 * the same pattern.
	 */
	private void showFilterSettingsDialog()
    {
        DialogFragment dialogFragment = FilterSettingsDialog.newInstance();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialogFragment, "DialogFilterSettings");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides the inline indicator so it does not stay on behind the dialog. callbackAction 1 makes
     * onDialogAction finish the activity on the positive button when willFinish is true.
     */
    private void showMessageDialog(String title, String message, boolean willFinish)
    {
        hideProgressIndicator();

        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putInt("callbackAction", 1);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("willFinish", willFinish);

        DialogFragment dialogFragment = MessageDialog.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialogFragment, "CommonDialogMessage");
        transaction.commitAllowingStateLoss();
    }

    /**
     * type is passed through to the dialog; this class uses 21 for downloads and 23 for restores.
     * The current issue's title is added when one is set. Keeping the fragment in progressDialog
     * lets the download callback update it and dismissDialogs close it.
     */
    private void showProgressDialog(int type, String message)
    {
        Bundle args = new Bundle();
        args.putInt("dialogType", type);

        Issue issue = AppApplication.getCurrentIssue();

        if (issue != null)
        {
            args.putString("title", issue.getTitle());
        }

        args.putString("message", message);
        progressDialog = ProgressDialogFragment.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(progressDialog, "CommonDialogProgress");
        transaction.commitAllowingStateLoss();
    }

	/**
	 * In trial mode the viewer opens with authentication under request code 10009, otherwise
	 * without it under 10001; onActivityResult tells the two apart by that code. A result of 0
	 * sends the open log and records history, and only the non-authenticated path updates the read
	 * time. Any other result becomes an error dialog, with -20212 replaced by a string resource
	 * id.
	 */
	private void openViewer()
    {
        boolean enableAuth = AppApplication.isTrialMode();
        ErrorCodeCallback callback = new ErrorCodeCallback()
        {
            @Override
            public void onError(int retVal)
            {
                // Codes 1, 0 and -10000 pass without a message; any other code is shown in a short
                // toast with the number filled in.
                if (retVal != 1 && retVal != 0 && retVal != -10000)
                {
                    String msg = AppContextHolder.getInstance().getContext().getString(R.string.message_error_open_viewer, retVal);
                    AppApplication.showToast(msg, Toast.LENGTH_SHORT);
                }
            }
        };

        // The current issue must already be set, because a 0 result dereferences it three more
        // times.
        int result = -1;
        int requestCode = enableAuth == true ? 10009 : 10001;
        result = AppApplication.getViewerManager().openViewer(this, requestCode, AppApplication.getCurrentIssue(), enableAuth, callback);

        if (result == 0)
        {
            ServerApi.sendOpenLog(AppApplication.getCurrentIssue().getIssueId(), enableAuth);
            HistoryRecorder.record(getApplicationContext(), AppApplication.getCurrentIssue().getIssueId(), AppApplication.getCurrentIssue().getTitle());

            if (enableAuth == false)
            {
                PurchaseUtils.updateReadTime(AppApplication.getCurrentIssue(), String.valueOf(System.currentTimeMillis()));
            }
        }
        else
        {
            if (result == -20212)
            {
                result = R.string.message_error_show_viewer;
            }

            showErrorCode(result);
        }
    }

    /**
     * Uses the token stored by the preflight deep link and request code 10008, which
     * onActivityResult answers by clearing the "preflight" cache. Only a failure to start is
     * reported here.
     */
    private void openViewerWithAuth()
    {
        ErrorCodeCallback callback = new ErrorCodeCallback()
        {
            @Override
            public void onError(int retVal)
            {
                if (retVal != 1 && retVal != 0 && retVal != -10000)
                {
                    String msg = AppContextHolder.getInstance().getContext().getString(R.string.message_error_open_viewer, retVal);
                    AppApplication.showToast(msg, Toast.LENGTH_SHORT);
                }
            }
        };

        int result = -1;
        result = AppApplication.getViewerManager().openPreflightViewer(this, 10008, pendingUserToken, AppApplication.isTrialMode(), callback);

        if (result != 0)
        {
            showErrorCode(result);
        }
    }

    /**
     * Skips the first character and keeps the text up to the first '/', or to the end. It splits
     * that text at the first '-' and parses each half as yyyyMMddHHmmss in the Asia/Tokyo zone,
     * returning start and end in epoch milliseconds. Text without '-' fails on dates[1], and a
     * half that does not parse gives a null Date, so getTime throws. collectOverlappingIssues
     * catches both cases.
     */
    static long[] parseDateRange(String dateRangeString)
    {
        long[] dateRange = new long[2];
        // A new formatter on each call avoids sharing SimpleDateFormat, which keeps parse state
        // and is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);

        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String dateString = dateRangeString.substring(1
                , dateRangeString.contains("/") == true ? dateRangeString.indexOf("/") : dateRangeString.length());
        String[] dates = dateString.split("-", 2);
        Date startDate = dateFormat.parse(dates[0], new ParsePosition(0));
        Date endDate = dateFormat.parse(dates[1], new ParsePosition(0));
        dateRange[0] = startDate.getTime();
        dateRange[1] = endDate.getTime();

        return dateRange;
    }

    /**
     * The SKU is the store prefix, a dot and the issue id, so prefix P and issue 123 give "P.123".
     * The remaining constructor arguments are fixed values.
     */
    private PurchaseRequest buildPurchaseRequest(final String issueId, final String productId, final String packageType, final long timestamp)
    {
        final String sku = String.format("%s%s%s", AppStore.getInstance().getSkuPrefix(), ".", issueId);
        final String packageName = getPackageName();

        return new PurchaseRequest("inapp", sku, packageName, productId, timestamp, 0, packageType, "");
    }

	/**
	 * Deletes one issue's viewer cache on a worker thread, then returns to the main thread. On
	 * success it drops the head of cacheDeleteIds and calls itself for the new head, so deletions
	 * run one after another. Once the list is empty the dialogs close and the main fragment
	 * refreshes. A failure for any id other than "preflight" shows an error and stops the chain,
	 * leaving the remaining ids untouched.
	 */
	private void deleteCacheFiles(final String issueId)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                int result = AppApplication.getViewerManager().deleteCache(issueId);

                // A failed "preflight" deletion is handled as a success, so it never produces an
                // error dialog.
                if (result != 0 && issueId.equals("preflight") == false) //失敗
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showErrorCode(R.string.message_delete_cache_error);
                        }
                    });
                }
                else //成功
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The list is read and changed only here, on the main thread. The size
                            // check covers a list that syncIssueStates or cleanUpCaches cleared or
                            // replaced while the worker ran.
                            if (cacheDeleteIds.size() > 0)
                            {
                                cacheDeleteIds.remove(0);

                                if (cacheDeleteIds.size() > 0)
                                {
                                    deleteCacheFiles(cacheDeleteIds.get(0));
                                    return;
                                }
                            }

                            dismissDialogs();
                            refreshMainFragment();
                        }
                    });
                }
            }
        };

        thread.start();
    }

	/**
	 * Turns a code into text. Known negative viewer codes map to string resources. Codes -1001 to
	 * -1009 build a fixed two-line text from escaped literals, with -1007 and -1008 sharing one.
	 * Any other negative code gives a generic message containing the number, and a positive value
	 * is resolved as a string resource id. errorCode doubles as a flag: 0 means the text is
	 * already built, and an input of 0 returns null. Example: -20210 gives the network-exception
	 * resource, and -42 gives the generic text with (-42).
	 */
	private static String getErrorMessage(int errorCode)
    {
        String errorMessage = null;

        switch (errorCode)
        {
            case -20220:
                errorCode = R.string.mrsw_message_error_file_io_exception;
                break;

            case -20210:
                errorCode = R.string.mrsw_message_error_network_exception;
                break;

            case -20106:
                errorCode = R.string.mrsw_message_error_storage_write_error;
                break;

            case -20104:
                errorCode = R.string.mrsw_message_error_invalid_content;
                break;

            case -20103:
                errorCode = R.string.mrsw_message_error_cannot_open_content;
                break;

            case -20102:
                errorCode = R.string.mrsw_message_error_no_performed_initialize;
                break;

            case -20101:
                errorCode = R.string.mrsw_message_error_invalid_parameter;
                break;

            case -10004:
                errorCode = R.string.mrsw_message_cancel_unsupported_contents_format;
                break;

            case -10003:
                errorCode = R.string.mrsw_message_cancel_not_included_trial;
                break;

            case -10002:
                errorCode = R.string.mrsw_message_cancel_loaded_full_already;
                break;

            case -10001:
                errorCode = R.string.mrsw_message_cancel_not_connect_network;
                break;

            case -1009:
                // Each storage case formats its own first line into a shared second line, then
                // zeroes errorCode so the resource lookup below is skipped.
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u3092\u5229\u7528\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093");
                errorCode = 0;
                break;

            case -1008:
            case -1007:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u3092\u30de\u30a6\u30f3\u30c8\u3059\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093");
                errorCode = 0;
                break;

            case -1006:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u306f\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u3059\u304c\u30d6\u30e9\u30f3\u30af\u3067\u3042\u308b\u304b\u3001\u307e\u305f\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u306a\u3044\u30d5\u30a1\u30a4\u30eb\u30b7\u30b9\u30c6\u30e0\u3092\u5229\u7528\u3057\u3066\u3044\u307e\u3059");
                errorCode = 0;
                break;

            case -1005:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u306e\u30c1\u30a7\u30c3\u30af\u4e2d\u3067\u3059");
                errorCode = 0;
                break;

            case -1004:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u3092\u30a2\u30f3\u30de\u30a6\u30f3\u30c8\u3059\u308b\u524d\u306b\u3001\u53d6\u308a\u5916\u3055\u308c\u3066\u3044\u307e\u3059");
                errorCode = 0;
                break;

            case -1003:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u304c\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u3059\u304c\u3001USB\u30b9\u30c8\u30ec\u30fc\u30b8\u3068\u3057\u3066PC\u306a\u3069\u306b\u30de\u30a6\u30f3\u30c8\u4e2d\u3067\u3059");
                errorCode = 0;
                break;

            case -1002:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u304c\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
                errorCode = 0;
                break;

            case -1001:
                errorMessage = String.format("%s\n\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u3066\u3001\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044",
                        "SD\u30ab\u30fc\u30c9\u304c\u88c5\u7740\u3055\u308c\u3066\u3044\u307e\u3059\u304c\u3001\u8aad\u307f\u53d6\u308a\u5c02\u7528\u30fb\u66f8\u304d\u8fbc\u307f\u4e0d\u53ef\u3067\u3059");
                errorCode = 0;
                break;

            default:
                //負の値は汎用メッセージ、それ以外は文字列リソースIDとして扱う
                if (errorCode < 0)
                {
                    errorMessage = String.format(Locale.ROOT,
                            "\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f(%d)",
                            Integer.valueOf(errorCode));
                    errorCode = 0;
                }

                break;
        }

        // Only a resource id can still be non-zero here: either a mapped viewer code or a positive
        // value passed in by the caller.
        if (errorCode != 0)
        {
            errorMessage = AppContextHolder.getInstance().getContext().getString(errorCode);
        }

        return errorMessage;
    }

    /**
     * Asks the server for the issues of one subscription, with onError funnelled into onResult
     * with null lists. On code "0" or "3002" with entries, it checks whether the catalog's latest
     * issue is still not downloaded and whether one entry has its id. If so, the latest issue
     * becomes current and a download is posted, which ends the chain. Every other outcome that
     * reaches the end moves on to the next subscription.
     */
    private void checkSubscription(final Subscription subscription)
	{
        IssueCallback callback = new IssueCallback()
        {
            @Override
            public void onError(String errorCode)
            {
                onResult(errorCode, null, null);
            }

            @Override
            public void onResult(final String errorCode, List<IssueEntry> issueEntries, List<IssueEntry> removedIssueEntries)
            {
                if (errorCode.equals("0") || errorCode.equals("3002"))
                {
                    int entrySize = issueEntries.size();

                    if (entrySize > 0)
                    {
                        Issue latestIssue = dataManager.getLatestIssue();

                        // Returning here, or on the downloaded check below, also ends the chain,
                        // because processNextSubscription is not reached.
                        if (latestIssue == null)
                            return;

                        String issueId = latestIssue.getIssueId();

                        if (TextUtils.isEmpty(issueId) == true || AppApplication.getViewerManager().isDownloaded(issueId) == true)
                            return;

                        boolean downloadStarted = false;

                        for (int i = 0; i < entrySize; i++)
                        {
                            IssueEntry issueEntry = issueEntries.get(i);

                            // The loop does not stop at a match, so each entry carrying the latest
                            // issue's id posts one startDownload.
                            if (issueId.equals(issueEntry.getIssueId()))
                            {
                                AppApplication.setCurrentIssue(latestIssue, false);
                                // Posting puts startDownload, which shows dialogs, on the main
                                // thread whichever thread delivers this callback.
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        startDownload();
                                    }
                                });
                                downloadStarted = true;
                            }
                        }

                        if (downloadStarted == true)
                        {
                            return;
                        }
                    }
                }

                processNextSubscription();
            }
        };

        ServerApi.fetchSubscriptionIssues(subscription.getId(), subscription.getToken(), callback);
	}

	/**
	 * Goes through every queued auto-download issue still in the catalog and parses its date
	 * range. If that range meets the window [startTime, endTime], the issue is kept in
	 * downloadIds, after first being set to state 2 when no purchase record is stored. Entries are
	 * appended without a duplicate check, so an issue that meets several windows appears several
	 * times. A range that fails to parse is logged and skipped.
	 */
	private void collectOverlappingIssues(long startTime, long endTime)
    {
        for (String issueId : autoDownloadIds)
        {
            Issue autoDownloadIssue = dataManager.getIssue(issueId);

            if (autoDownloadIssue != null)
            {
                try
                {
                    long[] autoDownloadPeriod = parseDateRange(autoDownloadIssue.getDateRange());

                    if (isRangeOverlapping(startTime, endTime, autoDownloadPeriod[0], autoDownloadPeriod[1]) == true)
                    {
                        if (PurchaseUtils.isStored(issueId) == false)
                        {
                            PurchaseUtils.setState(autoDownloadIssue, 2);
                        }

                        downloadIds.add(issueId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only for subscribed users. The latest issue becomes current even when it is already
     * downloaded; the download itself is posted only when the viewer has no copy.
     */
    private void downloadFromNotification()
    {
        if (Preferences.getInstance().isSubscribed() == false)
            return;

        Issue latestIssue = dataManager.getLatestIssue();

        if (latestIssue == null)
            return;

        AppApplication.setCurrentIssue(latestIssue, false);

        if (AppApplication.getViewerManager().isDownloaded(latestIssue.getIssueId()) == false)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startDownload();
                }
            });
        }
    }

    /**
     * Shows the inline indicator and clears the "preflight" viewer cache on a worker thread, then
     * hides the indicator back on the main thread. The deletion result is not checked.
     */
    private void startPreflight()
	{
        showProgressIndicator();

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                AppApplication.getViewerManager().deleteCache("preflight");
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideProgressIndicator();
                    }
                });
            }
        };

        thread.start();
	}

	/**
	 * Replaces cacheDeleteIds with the viewer's list of deletable ids and starts deleteCacheFiles
	 * on its head; that chain removes entries as it goes. An empty list leaves dialogs and
	 * fragments as they are.
	 */
	private void cleanUpCaches()
    {
        cacheDeleteIds = AppApplication.getViewerManager().getDeletableCacheIds();

        if (cacheDeleteIds.isEmpty()) //削除すべきレコードが存在するか?
            return;

        deleteCacheFiles(cacheDeleteIds.get(0));
    }

    /**
     * Needs external storage status 0 and a current issue. Otherwise the storage code, or -20104
     * when no issue is set, falls through to showErrorCode. When the viewer accepts the request,
     * this method stamps the download time, opens a type 21 progress dialog and returns, leaving
     * the callback to finish the job. A refused start reports its code, with -20212 replaced by a
     * string id.
     */
    private void startDownload()
    {
        int result = DisplayUtils.getExternalStorageStatus();

        if (result == 0)
        {
            IntAndStringCallback callback = new IntAndStringCallback()
            {
                @Override
                public void onResult(int retVal)
                {
                    // Closes the progress dialog first on every outcome. A code of 0 shows success
                    // and -10000 shows a suspend message; both release the viewer. -10004 and
                    // -10003 show their own errors and return early, keeping the viewer and
                    // skipping the refresh. Any other code shows its error and keeps the viewer.
                    // The shelf refreshes in every case that reaches the end.
                    dismissDialogs();

                    boolean exitViewer = true;

                    switch (retVal) {
                        case 0:
                            AppApplication.showToast(R.string.message_download_success, Toast.LENGTH_SHORT);
                            break;

                        case -10004:
                        case -10003:
                            showErrorCode(retVal);
                            return;

                        case -10000:
                            showErrorCode(R.string.message_download_suspend);
                            break;

                        default:
                            showErrorCode(retVal);
                            exitViewer = false;
                            break;
                    }

                    if (exitViewer == true)
                    {
                        AppApplication.getViewerManager().release();
                    }

                    refreshMainFragment();
                }

                @Override
                public void onDetail(int downloadCount, int downloadTotal, String title)
                {
                    // Progress updates are dropped once dismissDialogs has cleared the field. The
                    // title argument is not used.
                    if (progressDialog != null)
                    {
                        progressDialog.setProgress(downloadCount);
                        progressDialog.setMax(downloadTotal);
                    }
                }
            };

            Issue issue = AppApplication.getCurrentIssue();
            // Trial mode is passed to the viewer as the server-purchase flag.
            boolean isServerPurchase = AppApplication.isTrialMode();

            if (issue != null)
            {
                result = AppApplication.getViewerManager().startDownload(issue, isServerPurchase, callback);

                if (result == 0)
                {
                    PurchaseUtils.updateDownloadTime(issue, String.valueOf(System.currentTimeMillis()));
                    showProgressDialog(21, getString(R.string.progress_download));
                    return;
                }
                else
                {
                    if (result == -20212)
                    {
                        result = R.string.message_error_show_viewer;
                    }
                }
            }
            else
            {
                result = -20104;
            }
        }

        showErrorCode(result);
    }

    /**
     * Dispatches a custom-scheme URI by its host, compared case-insensitively. Unknown hosts, a
     * null URI or an empty host do nothing. Most branches post their work through mainHandler so
     * it runs after this call returns.
     */
    private void handleDeepLink(final Uri uri)
    {
        // An activity relaunched from the recent-apps list still carries its last intent; the
        // from-history bit marks that case, and no link is handled. Replacing the flags with
        // NEW_TASK clears that bit on the stored intent. getIntent() returns the launch intent
        // here even when called from onNewIntent, because setIntent is never called.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        {
            getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return;
        }

        if (uri == null)
        {
            return;
        }

        String host = uri.getHost();

        if (TextUtils.isEmpty(host))
        {
            return;
        }

        // issue_id is required, and "latest" is swapped for the catalog's latest issue id when one
        // exists. The issue becomes current with the second argument true when no purchase is
        // stored. A page_no sets the viewer's start page. For an unpurchased issue a warning toast
        // appears, unless is_trial is "true" in any case, which is how Boolean.parseBoolean reads
        // it.
        if (host.equalsIgnoreCase("openViewer"))
        {
            String issueId = uri.getQueryParameter("issue_id");
            String pageNo = uri.getQueryParameter("page_no");
            final String isTrial = uri.getQueryParameter("is_trial");

            if (issueId == null)
            {
                return;
            }

            if ("latest".equals(issueId))
            {
                Issue issue = dataManager.getLatestIssue();

                if (issue != null)
                {
                    issueId = issue.getIssueId();
                }
            }

            Issue issue = dataManager.getIssue(issueId);

            if (issue == null)
            {
                return;
            }

            boolean isPurchased = PurchaseUtils.isStored(issueId);
            AppApplication.setCurrentIssue(issue, isPurchased == false);

            if (TextUtils.isEmpty(pageNo) == false)
            {
                AppApplication.getViewerManager().setStartPage(issueId, pageNo);

                if (isPurchased == false && (TextUtils.isEmpty(isTrial) || Boolean.parseBoolean(isTrial) == false))
                {
                    AppApplication.showToast(R.string.message_url_scheme_open_warning, Toast.LENGTH_LONG);
                }
            }

            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    checkAndOpenViewer();
                }
            });
        }
        else if (host.equalsIgnoreCase("openShelfView"))
        {
            showMainTab(TabType.Shelf, new Bundle());
        }
        else if (host.equalsIgnoreCase("openStoreView"))
        {
            showMainTab(TabType.Latest, new Bundle());
        }
        else if (host.equalsIgnoreCase("openBackNumberView"))
        {
            // With issue_id, a stored issue switches to the shelf and opens the shelf detail
            // screen, because args carry no categoryId. Otherwise the issue's category, if it has
            // one, selects the back-number tab, and for a back issue the category's detail screen
            // opens. Without issue_id, the category parameter is a zero-based index into the
            // categories in map order. When that parameter is missing, the default category is
            // used.
            final Bundle args = new Bundle();

            String issueId = uri.getQueryParameter("issue_id");

            if (TextUtils.isEmpty(issueId) == false)
            {
                args.putString("issueId", issueId);
                String categoryId = null;

                if (PurchaseUtils.isStored(issueId) == true) //購入済みの場合
                {
                    showMainTab(TabType.Shelf, new Bundle());
                    // Posted so the detail screen opens only after the current call, including the
                    // tab switch, has returned.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            openCategoryForBundle(args);
                        }
                    });
                    return;
                }
                else
                {
                    categoryId = dataManager.getCategoryIdOf(issueId);

                    if (TextUtils.isEmpty(categoryId) == false)
                    {
                        args.putString("categoryId", categoryId);
                        showMainTab(TabType.BackNumber, args);

                        if (dataManager.isBackIssue(issueId) == true) //存在する場合
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openCategoryForBundle(args);
                                }
                            });
                        }
                    }
                }
            }
            else
            {
                LinkedHashMap<String, Catalog.CategoryList.CategoryEntry> categoryMetas = dataManager.getCategories();

                if (categoryMetas == null)
                    return;

                String categoryIndex = uri.getQueryParameter("category");

                if (TextUtils.isEmpty(categoryIndex) == true) //カテゴリーが未指定の場合
                {
                    String categoryId = dataManager.getDefaultCategoryId();
                    args.putString("categoryId", categoryId);
                    showMainTab(TabType.BackNumber, args);
                }
                else
                {
                    try
                    {
                        // An index past the end is ignored. A non-numeric value throws
                        // NumberFormatException and a negative one makes get throw; both are
                        // caught and logged. Example: with three categories, "1" picks the second
                        // and "3" does nothing.
                        int pos = Integer.valueOf(categoryIndex);
                        List<Catalog.CategoryList.CategoryEntry> categoryMetaList = new ArrayList<>(categoryMetas.values());

                        if (pos < categoryMetaList.size())
                        {
                            args.putString("categoryId", categoryMetaList.get(pos).getId());
                            showMainTab(TabType.BackNumber, args);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (host.equalsIgnoreCase("openConfigView"))
        {
            // Request code 10301 makes onActivityResult run restorePurchases when settings returns
            // RESULT_OK.
            SettingsActivity.start(this, 10301);
        }
        else if (host.equalsIgnoreCase("openEulaView"))
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    openEula(false);
                }
            });
        }
        else if (host.equalsIgnoreCase("showAlert"))
        {
            showAlertMessage(uri.getQueryParameter("title"), uri.getQueryParameter("message"));
        }
        else if (host.equalsIgnoreCase("openPreflight"))
        {
            // The toast appears whatever follows, and is_trial counts as true only for the text
            // "true" in any case. Unless both the host and uid parameters are present, no token is
            // requested. The token arrives asynchronously and is stored in pendingUserToken, and
            // the authenticated viewer then opens on the main thread.
            AppApplication.showToast(R.string.message_url_scheme_open_preflight, Toast.LENGTH_LONG);
            String preflightHost = uri.getQueryParameter("host");
            String uid = uri.getQueryParameter("uid");
            String isTrial = uri.getQueryParameter("is_trial");

            AppApplication.setPreflightTrial(TextUtils.isEmpty(isTrial) == false && Boolean.parseBoolean(isTrial) == true);

            if (TextUtils.isEmpty(preflightHost) == false && TextUtils.isEmpty(uid) == false)
            {
                ServerApi.fetchPreflightToken(preflightHost, uid, new ResponseListener() {
                    @Override
                    public void onResponse(String userToken) {
                        pendingUserToken = userToken;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkAndOpenViewerWithAuth();
                            }
                        });
                    }
                });
            }
        }
        else if (host.equalsIgnoreCase("openDigitalIdView"))
        {
            // Runs only when OAuth is enabled. fragmentId 2 and the optional id and password
            // parameters are handed to the purchase state dialog.
            if (IssueSync.isOauthEnabled() == false) //利用できないとき
                return;

            Bundle args = new Bundle();
            args.putInt("fragmentId", 2);
            String userName = uri.getQueryParameter("id");

            if (TextUtils.isEmpty(userName) == false)
            {
                args.putString("id", userName);
            }

            String password = uri.getQueryParameter("password");

            if (TextUtils.isEmpty(password) == false)
            {
                args.putString("password", password);
            }

            showPurchaseStateDialog(args);
        }
        else if (host.equalsIgnoreCase("openSubscriptionView"))
        {
            // Switches to the latest tab and, when a latest issue exists, opens its purchase
            // action dialog through onNavigate case 8.
            showMainTab(TabType.Latest, new Bundle());
            Issue issue = dataManager.getLatestIssue();

            if (issue != null)
            {
                String issueId = issue.getIssueId();
                Bundle args = new Bundle();
                args.putString("issueId", issueId);
                onNavigate(8, args);
            }
        }
        else if (host.equalsIgnoreCase("openBeaconView"))
        {
            openBeaconView();
        }
    }

    private void openBeaconView()
	{
        BeaconActivity.start(this);
	}

    /**
     * A categoryId that resolves to a catalog category opens detail screen type 3, with that
     * category's name as parent. Anything else opens type 1 with the shelf tab's name. Both start
     * with request code 10101, which onActivityResult answers.
     */
    private void openCategoryForBundle(Bundle args)
    {
        String categoryId = args.getString("categoryId");
        Catalog.CategoryList.CategoryEntry category;
        int tabType;

        if (TextUtils.isEmpty(categoryId) == false && (category = dataManager.getCategory(categoryId)) != null)
        {
            args.putString("parentName", category.getName());
            tabType = 3;
        }
        else
        {
            args.putString("parentName", getString(R.string.tab_name_shelf));
            tabType = 1;
        }

        openDetailScreen(tabType, args, null);
    }

	/**
	 * Opens the viewer only with storage status 0. When PermissionHelper returns true, a
	 * permission request is under way, and onRequestPermissionsResult opens the viewer later for
	 * request code 2. A return of false means the viewer can open now. A storage problem becomes a
	 * short toast built from getErrorMessage.
	 */
	private void checkAndOpenViewer()
    {
        int errorId = DisplayUtils.getExternalStorageStatus();

        if (errorId == 0)
        {
            if (PermissionHelper.requestPermissions(this, 2) == false)
            {
                openViewer();
            }
        }
        else
        {
            String message = MainBaseActivity.this.getErrorMessage(errorId);
            AppApplication.showToast(message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Works like checkAndOpenViewer, except that request code 3 routes the permission result to
     * openViewerWithAuth.
     */
    private void checkAndOpenViewerWithAuth()
    {
        int errorId = DisplayUtils.getExternalStorageStatus();

        if (errorId == 0)
        {
            if (PermissionHelper.requestPermissions(this, 3) == false)
            {
                openViewerWithAuth();
            }
        }
        else
        {
            String message = MainBaseActivity.this.getErrorMessage(errorId);
            AppApplication.showToast(message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reconciles each issue's stored purchase state with the catalog and the subscription windows
     * in three passes. The first pass handles single issues. Free ones outside their start/end
     * window lose their stored record unless they are in state 64 or 32, and paid ones are sorted
     * by date range and subscription coverage. The second pass collects ids to keep from the
     * catalog's issue records. The third marks kept ids as state 32 and deletes the stored records
     * of the rest. It ends by notifying removed titles and then either posting showLatestShelf or
     * closing dialogs and refreshing the tabs.
     */
    protected void syncIssueStates(boolean showLatestShelf)
    {
        List<Issue> advertisedIssues = new ArrayList<>();
        List<String> removedIssueTitles = new ArrayList<>();
        SubscriptionPeriods subscriptionPeriods = null;
        // The working lists are reset at the start. deleteCacheFiles may still be walking
        // cacheDeleteIds, and its size check covers the cleared list.
        downloadIds.clear();
        cacheDeleteIds.clear();
        autoDownloadIds.clear();
        // Periods handed over by AppApplication are cleared there once the second pass has used
        // them, so a later sync falls back to the dates in Preferences.
        subscriptionPeriods = AppApplication.getSubscriptionPeriods();

        List<Issue> issues = dataManager.getIssues();

        for (Issue issue : issues)
        {
            int itemState = PurchaseUtils.getState(issue.getIssueId());

            if (issue.isFree() == true)
            {
                // A free issue is out of its window when its start is not yet past or its end is
                // no longer in the future. States 64 and 32 protect the record from deletion.
                if ((DateUtil.isPastTimestamp(issue.getStartDate()) == false
                        || DateUtil.isFutureTimestamp(issue.getEndDate()) == false)
                    && itemState != 64
                    && itemState != 32)
                {
                    if (PurchaseUtils.isStored(issue.getIssueId()) == true)
                    {
                        PurchaseUtils.delete(issue.getIssueId());
                        removedIssueTitles.add(issue.getTitle());
                    }
                }

                continue;
            }
            else
            {
                // For paid issues with a date range, state 64 is left alone. One covered by the
                // subscription periods keeps a stored record as it is and otherwise falls through
                // to state 16. An uncovered one, or any issue when no periods are known, becomes
                // an auto-download candidate for the second pass.
                if (issue.hasDateRange() == true)
                {
                    if (itemState == 64)
                    {
                        continue;
                    }

                    if (subscriptionPeriods != null && subscriptionPeriods.contains(issue.getIssueId()) == true)
                    {
                        if (PurchaseUtils.isStored(issue.getIssueId()) == true)
                        {
                            continue;
                        }
                    }
                    else
                    {
                        autoDownloadIds.add(issue.getIssueId());
                        continue;
                    }
                }
                else
                {
                    // Without a date range, nothing changes when no periods are known. A covered
                    // issue, or one in state 64, keeps a stored record, moving it from 32 to 16
                    // with the same purchase data and signature, and falls through to state 16
                    // when none is stored. An uncovered one loses a stored record unless it is in
                    // state 32.
                    if (subscriptionPeriods != null)
                    {
                        if (subscriptionPeriods.contains(issue.getIssueId()) == true || itemState == 64)
                        {
                            if (PurchaseUtils.isStored(issue.getIssueId()) == true)
                            {
                                if (itemState == 32)
                                {
                                    PurchaseUtils.updateState(issue, PurchaseUtils.getPurchaseData(issue.getIssueId()), PurchaseUtils.getSignature(issue.getIssueId())
                                            , 16);
                                }

                                continue;
                            }
                        }
                        else
                        {
                            if (PurchaseUtils.isStored(issue.getIssueId()) == true)
                            {
                                if (itemState != 32)
                                {
                                    PurchaseUtils.delete(issue.getIssueId());
                                }
                            }

                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
            }

            // Reached only by paid issues that are covered, or in state 64 without a date range,
            // and that have no stored record.
            PurchaseUtils.setState(issue, 16);
        }

        LinkedHashMap<String, Catalog.IssueList.IssueRecord> linkedIssues = dataManager.getIssueRecords();

        if (linkedIssues != null)
        {
            // In free mode a subscribed user keeps every catalog record. Purchase type 0 is set,
            // and the subscription start is stamped with the current time only when none is saved
            // yet.
            if (dataManager.isFreeMode() == true)
            {
                if (Preferences.getInstance().isSubscribed() == true)
                {
                    for (Catalog.IssueList.IssueRecord linkedIssue : linkedIssues.values())
                    {
                        downloadIds.add(linkedIssue.getIssueId());
                    }


                    Preferences.getInstance().setPurchaseType(0);

                    if (Preferences.getInstance().getSubscriptionStart() == null)
                    {
                        Preferences.getInstance().setSubscriptionStart(new Date().getTime());
                    }
                }
            }
            else if (subscriptionPeriods != null)
            {
                // Each record's publish time and the previous record's publish time form a window,
                // and the first record's upper end is Long.MAX_VALUE. Example: publish times
                // 300000 then 200000 give windows [300000, MAX] and [200000, 300000]. Against a
                // period [250000, 260000], the first window fails because 300000 > 260000, and the
                // second passes because 200000 <= 260000 and 240000 <= 300000. A window that meets
                // the period keeps its record and also pulls in auto-download issues whose ranges
                // meet it. A record outside every window stays only if already in state 16.
                for (SubscriptionPeriods.Period subscriptionPeriod : subscriptionPeriods.getPeriods())
                {
                    long endTime = subscriptionPeriod.getEnd();
                    long startTime = subscriptionPeriod.getStart();
                    long prevTimestamp = Long.MAX_VALUE;
                    long nextTimestamp;

                    for (Catalog.IssueList.IssueRecord linkedIssue : linkedIssues.values())
                    {
                        nextTimestamp = DateUtil.parseToMillis(linkedIssue.getPublishDate());

                        if (isRangeOverlapping(nextTimestamp, prevTimestamp, startTime, endTime) == true)
                        {
                            if (downloadIds.contains(linkedIssue.getIssueId()) == false)
                            {
                                downloadIds.add(linkedIssue.getIssueId());
                            }

                            collectOverlappingIssues(nextTimestamp, prevTimestamp);
                        }
                        else
                        {
                            if (PurchaseUtils.getState(linkedIssue.getIssueId()) == 16)
                            {
                                downloadIds.add(linkedIssue.getIssueId());
                            }
                        }

                        prevTimestamp = DateUtil.parseToMillis(linkedIssue.getPublishDate());
                    }
                }

                // The periods are consumed here, so the next sync reads Preferences instead.
                AppApplication.setSubscriptionPeriods(null);
            }
            else if (Preferences.getInstance().getSubscriptionEnd() != null && Preferences.getInstance().getSubscriptionStart() != null)
            {
                // Without periods, the saved subscription start and end from Preferences define a
                // single window, walked the same way.
                long endTime = Preferences.getInstance().getSubscriptionEnd().getTime();
                long startTime = Preferences.getInstance().getSubscriptionStart().getTime();
                long prevTimestamp = Long.MAX_VALUE;
                long nextTimestamp;

                for (Catalog.IssueList.IssueRecord linkedIssue : linkedIssues.values())
                {
                    nextTimestamp = DateUtil.parseToMillis(linkedIssue.getPublishDate());

                    if (isRangeOverlapping(nextTimestamp, prevTimestamp, startTime, endTime) == true)
                    {
                        if (downloadIds.contains(linkedIssue.getIssueId()) == false)
                        {
                            downloadIds.add(linkedIssue.getIssueId());
                        }

                        collectOverlappingIssues(nextTimestamp, prevTimestamp);
                    }
                    else
                    {
                        if (PurchaseUtils.getState(linkedIssue.getIssueId()) == 16)
                        {
                            downloadIds.add(linkedIssue.getIssueId());
                        }
                    }

                    prevTimestamp = DateUtil.parseToMillis(linkedIssue.getPublishDate());
                }
            }

            // Cached ids not kept are queued for record deletion, and so are auto-download
            // candidates that no window picked up. cacheDeleteIds only receives ids missing from
            // downloadIds, so the two sets are disjoint and nothing marked 32 below is deleted
            // afterwards.
            for (String issueId : PurchaseUtils.getCachedIssueIds(dataManager.getIssueIds()))
            {
                if (downloadIds.contains(issueId) == false)
                {
                    cacheDeleteIds.add(issueId);
                }
            }

            for (String issueId : autoDownloadIds)
            {
                if (downloadIds.contains(issueId) == false)
                {
                    cacheDeleteIds.add(issueId);
                }
            }

            // Kept ids without a stored record get state 32; duplicates added by
            // collectOverlappingIssues only repeat the same check.
            for (String issueId : downloadIds)
            {
                if (PurchaseUtils.isStored(issueId) == false)
                {
                    Issue issue = dataManager.getIssue(issueId);

                    if (issue != null)
                    {
                        PurchaseUtils.setState(issue, 32);
                    }
                }
            }

            downloadIds.clear();

            //不要キャッシュをクリアする
            for (String issueId : cacheDeleteIds)
            {
                if (PurchaseUtils.isStored(issueId) == true)
                {
                    PurchaseUtils.delete(issueId);
                }
            }

            cacheDeleteIds.clear();
        }

        if (advertisedIssues.isEmpty() == false)
        {
            String title = getString(R.string.message_add_contents_advertisement);
            StringBuilder builder = new StringBuilder();
            builder.append(title);

            for (Issue issue : advertisedIssues)
            {
                builder.append(System.getProperty("line.separator"));
                builder.append(" ");
                builder.append(issue.getTitle());
            }

            showNotification(title, builder.toString(), 996);
        }

        // Removed free issues are reported in one notification, one title per line under a header
        // line.
        if (removedIssueTitles.isEmpty() == false)
        {
            String title = getString(R.string.message_removed_contents);
            StringBuilder builder = new StringBuilder();
            builder.append(title);

            for (String removedIssueTitle : removedIssueTitles)
            {
                builder.append(System.getProperty("line.separator"));
                builder.append(" ");
                builder.append(removedIssueTitle);
            }

            showNotification(title, builder.toString(), 997);
        }

        // With showLatestShelf, the latest tab opens, and the widget, caches and launch intent are
        // processed through refreshWidgetAndIntent. Otherwise only the dialogs close and the tabs
        // refresh lightly.
        if (showLatestShelf == true)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showLatestShelf();
                }
            });
        }
        else
        {
            dismissDialogs();
            hideProgressIndicator();
            MainBaseActivity.this.refreshMainFragmentLight();
        }
    }

	/**
	 * The indicator is optional in subclass layouts. INVISIBLE keeps its space in the layout,
	 * unlike GONE.
	 */
	protected void hideProgressIndicator()
	{
        final View progressIndicator = findViewById(R.id.progress_indicator);

        if (progressIndicator == null)
            return;

        if (progressIndicator.getVisibility() == View.VISIBLE)
        {
            progressIndicator.setVisibility(View.INVISIBLE);
        }
	}

    /**
     * Public so other screens can close the purchase action dialog; it runs through the
     * pause-aware queue.
     */
    public void dismissPurchaseDialog()
    {
        pendingQueue.runOrQueue(new Runnable()
        {
            @Override
            public void run()
            {
                if (purchaseActionDialog != null)
                {
                    purchaseActionDialog.dismiss();
                }
            }
        });
    }

    /**
     * Tab selection works only while the main fragment is a TabbedShelfFragment; otherwise the
     * call does nothing.
     */
    public void showMainTab(TabType tabType, Bundle args)
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment mainFragment = manager.findFragmentByTag("MainFragment");

        if (mainFragment instanceof TabbedShelfFragment)
        {
            ((TabbedShelfFragment)mainFragment).selectTab(tabType, args);
        }
    }

    /**
     * The heaviest of three refreshes, reloading tabs, shelf and pages. refreshMainFragment
     * reloads tabs and shelf, and refreshMainFragmentLight reloads tabs plus shelf and latest.
     */
    public void refreshMainFragmentFully()
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment mainFragment = manager.findFragmentByTag("MainFragment");

        if (mainFragment instanceof TabbedShelfFragment)
        {
            ((TabbedShelfFragment)mainFragment).reloadTabs();
            ((TabbedShelfFragment)mainFragment).refreshShelf();
            ((TabbedShelfFragment)mainFragment).refreshPages();
        }
    }

    /**
     * Clears the billing cache, shows the shelf with a type 23 progress dialog and asks the server
     * to restore; its boolean result is not read. Each saved subscription then gets its own issue
     * request, all sent together. restoreAndReload is posted when the callback for the last index
     * arrives, in whatever order the others finish. Without subscriptions, OAuth type 1 first
     * sends one request with an empty id and token and reloads after any answer; other types
     * reload at once.
     */
    public void restorePurchases()
    {
        BillingManager.clearCache();
        showMainTab(TabType.Shelf, new Bundle());
        showProgressDialog(23, getString(R.string.progress_restore));
        ServerApi.restorePurchases(new BooleanCallback()
        {
            @Override
            public void onResult(boolean retVal)
            {
                List<Subscription> subscriptions = PurchaseUtils.getSubscriptions();
                int subscriptionCount = subscriptions.size();

                if (subscriptionCount > 0)
                {
                    for (int i = 0; i < subscriptionCount; i++)
                    {
                        Subscription subscription = subscriptions.get(i);
                        final int subscriptionIndex = i;

                        ServerApi.fetchSubscriptionIssues(subscription.getId(), subscription.getToken(), new IssueCallback()
                        {
                            @Override
                            public void onError(String errorCode)
                            {
                                onResult(errorCode, null, null);
                            }

                            @Override
                            public void onResult(final String errorCode, List<IssueEntry> issueEntries, List<IssueEntry> removedIssueEntries)
                            {
                                // Code "2002" shows an account alert, and code "2" shows the
                                // expired-ID dialog. Whichever comes first in the pass is the only
                                // one shown.
                                if (errorCode.equals("0") == false)
                                {
                                    if (restoreFailureShown == false && errorCode.equals("2002"))
                                    {
                                        showAlertMessage(getString(R.string.subscription_account_result_2002_3_title)
                                                , getString(R.string.subscription_account_result_2002_3));
                                        restoreFailureShown = true;
                                    }

                                    if (restoreFailureShown == false && errorCode.equals("2"))
                                    {
                                        showExpiredDigitalIdDialog();
                                        restoreFailureShown = true;
                                    }
                                }

                                if (subscriptionIndex == subscriptionCount - 1)
                                {
                                    restoreFailureShown = false;
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            restoreAndReload();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                else
                {
                    if (IssueSync.getOauthType() == 1)
                    {
                        ServerApi.fetchSubscriptionIssues("", "", new IssueCallback()
                        {
                            @Override
                            public void onError(String errorCode)
                            {
                                onResult(errorCode, null, null);
                            }

                            @Override
                            public void onResult(String errorCode, List<IssueEntry> issueEntries, List<IssueEntry> removedIssueEntries)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        restoreAndReload();
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                restoreAndReload();
                            }
                        });
                    }
                }
            }
        });
    }

    public void refreshMainFragmentLight()
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment mainFragment = manager.findFragmentByTag("MainFragment");

        if (mainFragment instanceof TabbedShelfFragment)
        {
            ((TabbedShelfFragment)mainFragment).reloadTabs();
            ((TabbedShelfFragment)mainFragment).refreshShelfAndLatest();
        }
    }

    /**
     * Hook for subclasses with a navigation drawer, and the base does nothing here. openEula
     * disables it when the EULA replaces the main content.
     */
    protected void setDrawerToggleEnabled(boolean enabled)
    {

    }

	/**
	 * Deletes the stored subscription saved under a fixed name, if present, and tells the user the
	 * ID has expired. No callbackAction is set, so the dialog's positive button matches no case in
	 * onDialogAction.
	 */
	protected void showExpiredDigitalIdDialog()
    {
        final Subscription digitalId = PurchaseUtils.getSubscription("niconico");

        if (digitalId != null)
        {
            PurchaseUtils.deleteSubscription(digitalId.getId());
        }

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.feature_digital_id));
        args.putString("message", getString(R.string.subscription_account_message_result_expired));
        args.putInt("dialogType", 11);
        DialogFragment dialogFragment = MessageDialog.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialogFragment, "CommonDialogMessage");
        transaction.commitAllowingStateLoss();
    }

	protected void showProgressIndicator()
	{
        View progressIndicator = findViewById(R.id.progress_indicator);

        if (progressIndicator == null)
            return;

        if (progressIndicator.getVisibility() != View.VISIBLE)
        {
            progressIndicator.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Accepts any code that getErrorMessage handles, including string resource ids. The dialog
     * does not finish the activity.
     */
    protected void showErrorCode(int errorCode)
    {
        String errorMessage = MainBaseActivity.this.getErrorMessage(errorCode);
        showErrorMessage(errorMessage);
    }

    protected void showErrorMessage(String errorMessage)
    {
        showMessageDialog(null, errorMessage, false);
    }

	/**
	 * Putting the title in the tag lets alerts with different titles be shown together; a null
	 * title becomes the text "null" in the tag. No callbackAction is set, so the button only
	 * closes the dialog.
	 */
	protected void showAlertMessage(String title, String message)
    {
        hideProgressIndicator();

        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putString("title", title);
        args.putString("message", message);
        DialogFragment dialogFragment = MessageDialog.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialogFragment, "CommonDialogMessage" + title);
        transaction.commitAllowingStateLoss();
    }

    /**
     * callbackAction 1 with willFinish true closes the activity when the user confirms.
     */
    protected void showMessageAndFinish(int messageId)
    {
        showMessageDialog(null, getString(messageId), true);
    }

	/**
	 * callbackAction 3 opens the app's system settings on confirm and then finishes.
	 * onRequestPermissionsResult uses it after a denied permission.
	 */
	protected void showErrorAndFinish(int errorCode)
    {
        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putInt("callbackAction", 3);
        args.putString("message", getErrorMessage(errorCode));
        args.putBoolean("willFinish", true);
        DialogFragment dialogFragment = MessageDialog.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialogFragment, "CommonDialogMessage");
        transaction.commitAllowingStateLoss();
    }

    /**
     * The reference is kept so dismissPurchaseDialog can close the dialog later.
     */
    public void showPurchaseActionDialog(Bundle args)
    {
        purchaseActionDialog = IssueDetailDialog.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(purchaseActionDialog, "DialogPurchaseAction");
        transaction.commitAllowingStateLoss();
    }

    protected void showPurchaseStateDialog(Bundle args)
	{
        purchaseStateDialog = PurchaseStateDialog.newInstance(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(purchaseStateDialog, "DialogPurchaseState");
        transaction.commitAllowingStateLoss();
	}

	protected void showSelectAccountDialog()
    {
        DialogFragment dialogFragment = AccountPickerDialog.newInstance();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(dialogFragment, "DialogSelectAccount");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Refreshes the shelf before closing the purchase dialog. It is also reached from
     * onActivityResult and from free registrations.
     */
    @Override
    public void onPurchaseComplete()
    {
        refreshMainFragment();
        dismissPurchaseDialog();
    }

    @Override
    public void onDialogDetached(BaseAccountDialog dialog, Bundle args)
    {

    }

    /**
     * Finishes only when the dialog's arguments ask for it.
     */
    @Override
    public void onDialogFinishRequested(BaseAccountDialog dialog, Bundle args)
    {
        if (args.getBoolean("willFinish") == true)
        {
            finish();
        }
    }

    /**
     * Only the positive button acts. The callbackAction in the dialog's arguments picks the step,
     * and an unknown or missing action (-1) does nothing.
     */
    @Override
    public void onDialogAction(BaseAccountDialog dialog, Bundle args, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                switch (args.getInt("callbackAction", -1))
                {
                    case 1:
                        if (args.getBoolean("willFinish") == true)
                        {
                            finish();
                        }

                        break;

                    // callbackAction 2 opens storage settings and always finishes.
                    case 2:
                        app.core.DisplayUtils.openStorageSettings(getApplicationContext());
                        finish();
                        break;

                    case 3:
                        app.core.DisplayUtils.openAppSettings(getApplicationContext());

                        if (args.getBoolean("willFinish") == true)
                        {
                            finish();
                        }

                        break;

                    // The sign-in result comes back under 10401, where the response is synced and
                    // purchases are restored.
                    case 10:
                        startActivityForResult(new Intent(getApplicationContext(), AuthenticationActivity.class), 10401);
                        break;

                    case 11:
                        Bundle args2 = new Bundle();
                        args2.putInt("fragmentId", 2);
                        showPurchaseStateDialog(args2);
                        break;

                    // Registers a free single issue with the server for the current issue, and a
                    // missing product id throws at once. On success the issue gets state 16 and
                    // the shelf refreshes; on failure a toast appears. The purchasing issue is
                    // cleared either way.
                    case 21:
                        Issue issue = AppApplication.getCurrentIssue();
                        String productId = issue.getProductId();

                        if (productId == null)
                        {
                            throw new NullPointerException("productId must not be null");
                        }

                        long purchaseTime = new Date().getTime();
                        final PurchaseRequest request = buildPurchaseRequest(issue.getIssueId(), productId, "Free_SingleProduct", purchaseTime);

                        BooleanCallback callback = new BooleanCallback()
                        {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success)
                                {
                                    PurchaseUtils.setState(issue, 16);
                                    onPurchaseComplete();
                                }
                                else
                                {
                                    AppApplication.showToast(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
                                }

                                AppApplication.setPurchasingIssue(null);
                            }
                        };

                        ServerApi.registerPurchase(issue.getIssueId(), request, callback);

                        break;

                    case 22:
                        startPurchase(MainBaseActivity.this, pendingProductId);
                        break;

                    case 30:
                        FragmentManager manager = getSupportFragmentManager();
                        Fragment mainFragment = manager.findFragmentByTag("MainFragment");

                        if (mainFragment instanceof TabbedShelfFragment)
                        {
                            ((TabbedShelfFragment)mainFragment).refreshShelfAndLatest();
                        }

                        break;
                }

                break;
        }
    }

    protected void onContentsReloaded()
    {

    }

	/**
	 * Viewer request codes 10001, 10008 and 10009 share error handling, optional logging, an
	 * app-state change and a shelf refresh; they differ only in the clean-up step. Detail screens
	 * report under 10101, settings under 10301, sign-in under 10401 and a data reload under 10201.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 10001:
            case 10008:
            case 10009:

                // Result code 1 means the viewer reported an error. Codes outside the listed set
                // are replaced with -20999, which getErrorMessage shows as the generic numbered
                // message. Without extras, no dialog appears.
                if (resultCode == 1)
                {
                    int errorCode = -20999;
                    Bundle args = data.getExtras();

                    if (args != null)
                    {
                        errorCode = AppApplication.getViewerManager().getResultCode(args);

                        switch (errorCode)
                        {
                            case -20220:
                            case -20210:
                            case -20106:
                            case -20104:
                            case -20103:
                            case -10004:
                            case -10003:
                            case -10002:
                            case -10001:
                                break;

                            default:
                                errorCode = -20999;
                                break;
                        }

                        showErrorCode(errorCode);
                    }
                }

                if (getResources().getBoolean(R.bool.enabled_logging))
                {
                    Issue issue = AppApplication.getCurrentIssue();

                    if (issue != null)
                    {
                        ServerApi.sendViewerLog(issue.getIssueId());
                    }

                    ServerApi.sendPendingLogs();
                }

                // The authenticated open (10009) is followed by cache clean-up, 10008 by clearing
                // the preflight cache, and the plain open by releasing the viewer.
                if (requestCode == 10009)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cleanUpCaches();
                        }
                    });
                }
                else if (requestCode == 10008)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startPreflight();
                        }
                    });
                }
                else
                {
                    AppApplication.getViewerManager().release();
                }

                AppApplication.setAppState(AppApplication.AppState.ViewerAfter);
                refreshMainFragment();

                break;

            case 10101:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("detail_after_type") == true)
                {
                    // Detail screens report either a purchase or a tab change. Any other value, or
                    // no extra at all, changes nothing.
                    DetailUpdateType detailUpdateType = (DetailUpdateType)data.getSerializableExtra("detail_after_type");

                    if (detailUpdateType == DetailUpdateType.purchase)
                    {
                        onPurchaseComplete();
                    }
                    else if (detailUpdateType == DetailUpdateType.updateTab)
                    {
                        refreshMainFragmentFully();
                    }
                }

                break;

            // RESULT_OK reloads the catalog data and posts onContentsReloaded. Cancel finishes the
            // activity, and result 1 shows a data error and then finishes.
            case 10201:
                if (resultCode == Activity.RESULT_OK)
                {
                    dataManager.reload();
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onContentsReloaded();
                        }
                    });
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    finish();
                }
                else if (resultCode == 1)
                {
                    showMessageAndFinish(R.string.message_error_get_contents_data);
                }

                break;

            case 10301:
                if (resultCode == Activity.RESULT_OK)
                {
                    restorePurchases();
                }

                break;

            // The sign-in response is synced first. Whatever the result, the shelf tab and a
            // restore dialog appear and restoreAndReload is posted.
            case 10401:
                if (resultCode == Activity.RESULT_OK)
                {
                    Bundle entries = data.getExtras();

                    if (entries != null)
                    {
                        String response = entries.getString("response");
                        IssueSync.syncIssues(response, new IssueCallback() {
                            @Override
                            public void onError(String errorCode)
                            {
                                onResult(errorCode, null, null);
                            }

                            @Override
                            public void onResult(String errorCode, List<IssueEntry> addedPurchases, List<IssueEntry> removedPurchases)
                            {
                                showMainTab(TabType.Shelf, new Bundle());
                                showProgressDialog(23, getString(R.string.progress_restore));
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        restoreAndReload();
                                    }
                                });
                            }
                        });
                    }
                }

                break;
        }
	}

	/**
	 * dataManager is assigned right after super.onCreate, before anything in this class can use
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.dataManager = AppStore.getInstance();

        if (purchaseActionDialog != null)
        {
            purchaseActionDialog.dismissAllowingStateLoss();
            purchaseActionDialog = null;
        }

        if (purchaseStateDialog != null)
        {
            purchaseStateDialog.dismissAllowingStateLoss();
            purchaseStateDialog = null;
        }
	}

	/**
	 * Handles intents that arrive while the activity exists. The action is cleared on the intent
	 * so it is not handled again, and the data is cleared after each case. setIntent is not
	 * called, so getIntent() still returns the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (intent != null)
		{
			String action = intent.getAction();
			intent.setAction(null);

			if (action != null)
			{
				// A notice opened from the notification bar. Its notification is cancelled by the
				// id in the extras, where -1 means none, and its message, if any, is shown as a
				// dialog.
				if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.NOTICE"))
				{
					int notificationId = intent.getIntExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", -1);

					if (notificationId != -1)
					{
						NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

						if (notificationManager != null)
						{
							notificationManager.cancel(notificationId);
						}
					}

					String message = intent.getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE");
					
					if (TextUtils.isEmpty(message) == false)
					{
						showErrorMessage(message);
					}

					intent.setData(null);
				}
				else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD"))
				{
                    // For auto-download, notification 1 is cancelled. While a progress dialog is
                    // showing nothing else happens, and the intent data is left in place.
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null)
                    {
                        notificationManager.cancel(1);
                    }

					if (progressDialog != null)
						return;

					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							downloadFromNotification();
						}
					});
					
					intent.setData(null);
				}
                else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD"))
                {
                    // Uses the same guard as auto-download, but checks every saved subscription
                    // for a new issue instead.
                    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null)
                    {
                        notificationManager.cancel(1);
                    }

                    if (progressDialog != null)
                        return;

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadSubscriptionQueue();
                        }
                    });

                    intent.setData(null);
                }
				else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY"))
				{
                    // When opened from the recent-apps list, the beacon screen is not reopened.
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                openBeaconView();
                            }
                        });
                    }

					intent.setData(null);
				}
                else if (action.equalsIgnoreCase(Intent.ACTION_VIEW))
				{
					final Uri uri = intent.getData();

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleDeepLink(uri);
                        }
                    });

                    intent.setData(null);
				}
			}
		}
	}

	/**
	 * Pausing makes dialog dismissals queue until onResume.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
        pendingQueue.setPaused(true);
	}
	
	/**
	 * Any denial for a request code other than 6 ends in an error dialog that opens app settings
	 * and then finishes. An empty result array passes the loop, so the flow continues. Request
	 * code 2 then calls openViewer and request code 3 calls openViewerWithAuth; other codes stop
	 * here.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
        if (requestCode != 6)
        {
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showErrorAndFinish(R.string.message_error_permission);
                        }
                    });

                    return;
                }
            }
        }

        if (requestCode == 2)
        {
            openViewer();
        }
        else if (requestCode == 3)
        {
            openViewerWithAuth();
        }
	}

	/**
	 * Un-pausing here replays any dismissals held since onPause, in order.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        pendingQueue.setPaused(false);
	}

    /**
     * Pushes the latest cover into every home-screen widget, releases the viewer and posts cache
     * clean-up. It then handles the launch intent the way onNewIntent does, minus the notification
     * cancel and the progress check. It ends by sending pending logs, syncing purchases and fully
     * refreshing the tabs.
     */
    protected void refreshWidgetAndIntent()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
                // Widget ids are read first, so the image callback, which runs once the cover has
                // loaded, updates exactly those widgets.
                final int[] widgetIds = manager.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));

                Issue issue = dataManager.getLatestIssue();

                // Without a latest issue the widgets are left unchanged.
                if (issue != null)
                {
                    final String url = issue.getCoverUrl();

                    AppApplication.getImageLoader()
                            .load(url, issue.getCoverVersion())
                            .into(new SimpleTarget<Bitmap>() 
                            {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                                {

                                    WidgetProvider.updateWidgets(getApplicationContext(), manager, widgetIds, resource);
                                }
                            });
                }
            }
        });

        // The viewer is released every time this runs, whatever the intent.
        AppApplication.getViewerManager().release();
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                cleanUpCaches();
            }
        });

        hideProgressIndicator();
        Intent intent = getIntent();

        if (intent != null)
        {
            String action = intent.getAction();
            // Clearing the action stops a later call from handling the same intent again.
            intent.setAction(null);

            if (action != null)
            {
                if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_DOWNLOAD"))
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            downloadFromNotification();
                        }
                    });
                }
                else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD"))
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadSubscriptionQueue();
                        }
                    });
                }
                else if (action.equalsIgnoreCase("jp.co.dalvozo.notification.action.INTENT_ACTION_SHOW_BEACON_ACTIVITY"))
                {
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                openBeaconView();
                            }
                        });
                    }
                }
                else if (action.equalsIgnoreCase(Intent.ACTION_VIEW))
                {
                    final Uri uri = intent.getData();

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleDeepLink(uri);
                        }
                    });

                    intent.setData(null);
                }
            }
        }

        ServerApi.sendPendingLogs();
        ServerApi.syncPurchases();
        refreshMainFragmentFully();
    }

    /**
     * An empty plan type means no plan data and shows an error toast, and a subscribed user only
     * gets a message. A free plan is registered with the server right away. A paid plan needs a
     * selected account, and then either asks for confirmation when the latest issue is not stored,
     * or shows a message whose confirm button starts the purchase through callbackAction 22.
     * Without a latest issue nothing happens.
     */
    @Override
	public void onSubscriptionSelected(String productId, String planType, String planName, String description)
	{
        if (isBillingAvailable() == false)
        {
            AppApplication.showToast(R.string.message_error_get_inventory_data, Toast.LENGTH_LONG);
        }
        else
        {
            if (TextUtils.isEmpty(planType) == false)
            {
                if (Preferences.getInstance().isSubscribed() == true)
                {
                    int messageId = R.string.message_subscription_subscribed;

                    if (Catalog.SubscriptionPlans.PlanChecker.isFree(planType))
                    {
                        messageId = R.string.message_subscription_subscribed2;
                    }

                    showErrorCode(messageId);
                }
                else
                {
                    if (Catalog.SubscriptionPlans.PlanChecker.isFree(planType))
                    {
                        // A record with a fixed issue id carries the plan's product id. Purchase
                        // type 0 and the start time are saved before the server answers.
                        final Catalog.IssueList.IssueRecord issue = new Catalog.IssueList.IssueRecord();
                        issue.setIssueId("9999");
                        issue.setProductId(productId);
                        long purchaseTime = new Date().getTime();
                        Preferences.getInstance().setPurchaseType(0);
                        Preferences.getInstance().setSubscriptionStart(purchaseTime);
                        PurchaseRequest request = buildPurchaseRequest(issue.getIssueId(), productId, "Free_Subscription", purchaseTime);

                        BooleanCallback callback = new BooleanCallback()
                        {
                            // Runs the same steps for any retVal: state 16, a start toast, closing
                            // the purchase dialog and a posted restore.
                            @Override
                            public void onResult(boolean retVal)
                            {
                                PurchaseUtils.setState(issue, 16);
                                AppApplication.showToast(R.string.message_subscription_start, Toast.LENGTH_LONG);
                                dismissPurchaseDialog();

                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        restoreAndReload();
                                    }
                                });
                            }
                        };

                        ServerApi.registerPurchase(issue.getIssueId(), request, callback);
                    }
                    else
                    {
                        pendingProductId = productId;

                        if (TextUtils.isEmpty(Preferences.getInstance().getAccount()) == false)
                        {
                            Issue latestIssue = dataManager.getLatestIssue();

                            if (latestIssue != null)
                            {
                                // Whether the latest issue is already stored decides between the
                                // confirmation sheet, which shows the plan description, and a type
                                // 12 message dialog whose confirm button still buys.
                                if (PurchaseUtils.isStored(latestIssue.getIssueId()) == false)
                                {
                                    View confirmView = View.inflate(this, R.layout.components_purchase_action_subscription_confirm, null);
                                    TextView formatText = (TextView)confirmView.findViewById(R.id.purchase_action_subscription_confirm_format);
                                    formatText.setText(description);
                                    new AlertDialog.Builder(this)
                                            .setTitle(getString(R.string.purchase_type_subscription) + " " + getString(R.string.purchase_action_plan_name_format, planName))
                                            .setView(confirmView)
                                            .setPositiveButton(R.string.action_purchase_subscription, (dialog, which) -> onPurchaseConfirmed(dialog, which))
                                            .setNegativeButton(R.string.button_cancel, null)
                                            .show();
                                }
                                else
                                {
                                    Bundle args = new Bundle();
                                    args.putInt("dialogType", 12);
                                    args.putInt("callbackAction", 22);
                                    args.putString("message", getString(R.string.message_subscription_subscribed4));
                                    MessageDialog dialogFragment = MessageDialog.newInstance(args);
                                    FragmentManager manager = getSupportFragmentManager();
                                    FragmentTransaction transaction = manager.beginTransaction();
                                    transaction.add(dialogFragment, "CommonDialogMessage");
                                    transaction.commitAllowingStateLoss();
                                }
                            }
                        }
                        else
                        {
                            showSelectAccountDialog();
                        }
                    }
                }

                return;
            }
            else
            {
                AppApplication.showToast(R.string.message_error_get_purchase_data, Toast.LENGTH_LONG);
            }
        }
	}

    /**
     * Selects the latest tab, and at launch selects it again without smooth scrolling. The widget
     * and intent work is posted so it runs after this call.
     */
    protected void showLatestShelf()
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment mainFragment = manager.findFragmentByTag("MainFragment");

        if (mainFragment instanceof TabbedShelfFragment)
        {
            ((TabbedShelfFragment)mainFragment).selectTab(TabType.Latest, new Bundle());
        }

        if (AppApplication.isLaunching() == true) //起動時の場合
        {
            Bundle args = new Bundle();
            args.putBoolean("smoothScroll", false);
            showMainTab(TabType.Latest, args);
        }

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                refreshWidgetAndIntent();
            }
        });
    }

    /**
     * Restores receipts, then updates the catalog, then posts syncIssueStates(false); the catalog
     * result is not checked. A failed restore closes the dialogs and shows a toast, and no sync
     * runs.
     */
    protected void restoreAndReload() //復元とカタログの更新
    {
        ServerApi.restoreReceipts(new BooleanCallback()
        {
            @Override
            public void onResult(boolean retVal)
            {
                if (retVal == true)
                {
                    ServerApi.updateCatalog(new BooleanCallback()
                    {
                        @Override
                        public void onResult(boolean retVal)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    syncIssueStates(false);
                                }
                            });
                        }
                    });
                }
                else
                {
                    dismissDialogs();
                    AppApplication.showToast(R.string.message_error_get_purchase_receipt, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Type 0 starts the cover image screen under 10102 with a shared-element transition from view,
     * and onActivityResult does not handle 10102. Types 1, 3 and 5 share 10101. Other values do
     * nothing.
     */
    @Override
    public void openDetailScreen(int tabType, Bundle args, View view)
    {
        switch (tabType)
        {
            case 0:
                CoverImageActivity.startWithTransition(this, 10102, args, view);
                break;

            case 1:
                ShelfDetailActivity.start(this, 10101, args);
                break;

            case 3:
                BackIssueDetailsActivity.start(this, 10101, args);
                break;

            case 5:
                ArticleDetailsActivity.start(this, 10101, args);
                break;
        }
    }

    /**
     * With no EULA text, a toast appears and onContentsReloaded is posted. Offline with no saved
     * file, an error is shown and the activity finishes. Otherwise, showOkButton true replaces the
     * main content, sets the title and disables the drawer toggle, while false shows the fragment
     * on top.
     */
    protected void openEula(boolean showOkButton)
    {
        hideProgressIndicator();

        if (TextUtils.isEmpty(AppStore.getInstance().getEula()) == true)
        {
            AppApplication.showToast("not exist EULA.", Toast.LENGTH_SHORT);
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onContentsReloaded();
                }
            });
        }
        else
        {
            String eulaFilePath = AppStorage.getEulaPath();

            if (NetworkUtils.isAvailable(AppContextHolder.getInstance().getContext()) == false && FileUtils.fileExists(eulaFilePath) == false)
            {
                showMessageAndFinish(R.string.message_error_get_contents_data);
            }
            else
            {
                Bundle args = new Bundle();
                args.putBoolean("showButton", showOkButton);
                Fragment eulaFragment = EulaFragment.newInstance(args);
                if (showOkButton == true)
                {
                    app.core.DisplayUtils.replaceFragment(getSupportFragmentManager(), eulaFragment, "EulaFragment");

                    if (getSupportActionBar() != null)
                    {
                        getSupportActionBar().setTitle(R.string.help_eula_header);
                    }

                    setDrawerToggleEnabled(false);
                }
                else
                {
                    // Shown over the shelf for reading only: Back returns to the shelf.
                    app.core.DisplayUtils.showFragment(getSupportFragmentManager(), eulaFragment, "EulaFragment");
                }
            }
        }
    }

    /**
     * Handles navigation codes from fragments and dialogs; unlisted codes do nothing. Viewer and
     * download cases set the current issue first and post the action so it runs after this call.
     */
    @Override
    public void onNavigate(int where, Bundle args)
    {
        String issueId = null;

        switch (where)
        {
            case 1:

                issueId = args.getString("issueId");
                // Case 1 passes true as the second argument and case 2 passes false;
                // checkAndOpenViewer follows either way.
                AppApplication.setCurrentIssue(dataManager.getIssue(issueId), true);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkAndOpenViewer();
                    }
                });

                break;

            case 2:

                issueId = args.getString("issueId");
                AppApplication.setCurrentIssue(dataManager.getIssue(issueId), false);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkAndOpenViewer();
                    }
                });

                break;

            case 3:

                issueId = args.getString("issueId");
                AppApplication.setCurrentIssue(dataManager.getIssue(issueId), false);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startDownload();
                    }
                });

                break;

            case 5:

                // Marks the issue state 1 when nothing is stored. From a detail screen it returns
                // DetailUpdateType.purchase, which the parent answers with onPurchaseComplete
                // under 10101, and then finishes. With disableFinish, as set by onIssueTapped,
                // this activity stays. The toast shows in both cases, and a missing issue does
                // nothing.
                boolean disableFinish = args.getBoolean("disableFinish", false);
                String productId = args.getString("issueId");
                Issue issue = dataManager.getIssue(productId);

                if (issue != null)
                {
                    if (PurchaseUtils.isStored(issue.getIssueId()) == false)
                    {
                        PurchaseUtils.setState(issue, 1);
                    }

                    if (disableFinish == false)
                    {
                        Intent result = new Intent();
                        result.putExtra("detail_after_type", DetailUpdateType.purchase);
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }

                    AppApplication.showToast(R.string.message_get_finish, Toast.LENGTH_SHORT);
                }

                break;

            case 6:

                showMainTab(TabType.BackNumber, args);
                break;

            case 7:

                ArticleListActivity.start(this, args);
                break;

            case 8:

                showPurchaseActionDialog(args);
                break;

            case 31:

                BookmarksActivity.start(this);
                break;

            case 32:

                showFilterSettingsDialog();
                break;

            case 33:
            case 34:

                // pageId is set as the start page before the issue becomes current.
                String tappedIssueId = args.getString("issueId");
                String articleId = args.getString("pageId");

                AppApplication.getViewerManager().setStartPage(tappedIssueId, articleId);
                AppApplication.setCurrentIssue(dataManager.getIssue(tappedIssueId), false);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkAndOpenViewer();
                    }
                });

                break;
        }
    }

    @Override
    public void refreshMainFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment mainFragment = manager.findFragmentByTag("MainFragment");

        if (mainFragment instanceof TabbedShelfFragment)
        {
            ((TabbedShelfFragment)mainFragment).reloadTabs();
            ((TabbedShelfFragment)mainFragment).refreshShelf();
        }
    }

    /**
     * syncIssueStates uses ids 996 and 997, and reusing an id replaces the earlier notification.
     */
    public void showNotification(String title, String message, int notificationId)
    {
        SettingsApplier.showNotification(getApplicationContext(), title, message, notificationId);
    }

    /**
     * Free issues go through onNavigate case 5 without finishing. For paid ones the issue is
     * recorded as the purchasing issue, and billing must be available. Subscription products need
     * a selected account, and free product ids need a network to show a confirm dialog with
     * callbackAction 21. A null issue, an empty product id or a product id matching neither check
     * ends with the error toast at the end.
     */
    @Override
    public void onIssueTapped(String issueId)
    {
        Issue issue = dataManager.getIssue(issueId);

        if (issue != null)
        {
            if (issue.isFree())
            {
                Bundle args = new Bundle();
                args.putString("issueId", issue.getIssueId());
                args.putBoolean("disableFinish", true);
                onNavigate(5, args);
                return;
            }
            else
            {
                AppApplication.setPurchasingIssue(issue);

                if (isBillingAvailable() == false)
                {
                    AppApplication.showToast(R.string.message_error_get_inventory_data, Toast.LENGTH_LONG);
                    return;
                }

                String productId = issue.getProductId();

                if (TextUtils.isEmpty(productId) == false)
                {
                    if (BillingManager.isSubscriptionProduct(productId))
                    {
                        if (TextUtils.isEmpty(Preferences.getInstance().getAccount()) == false)
                        {
                            startPurchase(this, productId);
                        }
                        else
                        {
                            showSelectAccountDialog();
                        }

                        return;
                    }
                    else if (Issue.isFreeProductId(productId))
                    {
                        Bundle args = new Bundle();

                        if (NetworkUtils.isAvailable(AppContextHolder.getInstance().getContext()))
                        {
                            args.putInt("dialogType", 11);
                            args.putInt("callbackAction", 21);
                            args.putString("message", getString(R.string.message_inappbilling_purchased));
                            MessageDialog dialogFragment = MessageDialog.newInstance(args);
                            FragmentManager manager = getSupportFragmentManager();
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.add(dialogFragment, "CommonDialogMessage");
                            transaction.commitAllowingStateLoss();
                        }
                        else
                        {
                            AppApplication.showToast(R.string.iab_error_purchase_failed, Toast.LENGTH_LONG);
                        }

                        return;
                    }
                }
            }
        }

        AppApplication.showToast(R.string.message_error_get_purchase_data, Toast.LENGTH_LONG);
    }

    /**
     * Defers Runnables while paused and otherwise runs them at once on the caller's thread. It has
     * no locking, so calls belong on the main thread, where onPause and onResume change it. Queued
     * tasks replay in the order they were added.
     */
    public static class PendingTaskQueue
    {
        private List<Runnable> pendingTasks = new ArrayList<>();
        private boolean paused = false;

        /**
         * Protected, so only this package and subclasses can create one.
         */
        protected PendingTaskQueue()
        {

        }

        public void runOrQueue(Runnable action)
        {
            if (paused)
            {
                pendingTasks.add(action);
            }
            else
            {
                action.run();
            }
        }

        /**
         * Un-pausing runs every queued task and then clears the list. A task that calls runOrQueue
         * during the replay runs at once, because the flag is already false.
         */
        public void setPaused(boolean value)
        {
            paused = value;

            if (value == false)
            {
                for (Runnable action : pendingTasks)
                {
                    action.run();
                }

                pendingTasks.clear();
            }
        }
    }
}
