package app.server;

import android.content.Context;
import android.text.TextUtils;

import app.callbacks.BooleanCallback;
import app.callbacks.ResponseListener;
import app.common.FileUtils;
import app.core.AppContextHolder;
import app.core.Preferences;
import app.model.Issue;
import app.model.SubscriptionPeriods;
import app.purchase.PurchaseRequest;
import app.storage.AppStorage;
import app.storage.PurchaseUtils;
import app.recommend.BannerTapLog;
import app.store.AppStore;
import app.tasks.HttpRequestTask;

import cache.PageStore;

import com.android.billingclient.api.Purchase;

import issue.sync.IssueCallback;
import issue.sync.IssueSync;
import jp.co.dalvozo.newsstand.app.AppApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The content server's calls: purchase registration and restore, subscription state, digital-ID
 * issue lists, the catalog, logs and preflight tokens. Answers are JSON with a "result" code,
 * "0" for success; each call hands its outcome to the callback on the main thread.
 */
public final class ServerApi {
    private ServerApi() {
    }

    private static Hashtable<String, String> accountParams() {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("account", Preferences.getInstance().getAccount());
        params.put("package_name", AppContextHolder.getInstance().getContext().getPackageName());
        return params;
    }

    private static JSONObject parse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean succeeded(JSONObject json) {
        return json != null && "0".equals(json.optString("result"));
    }

    private static void request(String method, String name, Hashtable<String, String> params, ResponseListener listener) {
        new HttpRequestTask(method, ApiUrls.buildUrl(name), params, listener).execute();
    }

    /** Registers an issue or subscription purchase; the callback learns whether the server took it. */
    public static void registerPurchase(String issueId, PurchaseRequest request, BooleanCallback callback) {
        Hashtable<String, String> params = accountParams();
        params.putAll(request.toParams());
        params.put("issue_id", issueId);
        request("POST", "RegisterPurchase.php", params, response -> {
            if (callback != null) {
                callback.onResult(succeeded(parse(response)));
            }
        });
    }

    /** Registers a store purchase with its receipt. */
    public static void registerPurchase(String productId, Purchase purchase, BooleanCallback callback) {
        PurchaseRequest request = new PurchaseRequest("inapp", productId, purchase.getPackageName(), productId,
                purchase.getPurchaseTime(), purchase.getPurchaseState(), "", purchase.getPurchaseToken());
        Hashtable<String, String> params = accountParams();
        params.putAll(request.toParams());
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        request("POST", "RegisterPurchase.php", params, response -> {
            JSONObject json = parse(response);
            if (succeeded(json)) {
                storeSubscription(json);
            }
            if (callback != null) {
                callback.onResult(succeeded(json));
            }
        });
    }

    /** Asks for the account's purchases and marks each issue of the catalog among them purchased. */
    public static void restorePurchases(BooleanCallback callback) {
        request("GET", "GetPurchaseList.php", accountParams(), response -> {
            JSONObject json = parse(response);
            JSONArray issues = json != null ? json.optJSONArray("issues") : null;
            for (int i = 0; issues != null && i < issues.length(); i++) {
                Issue issue = AppStore.getInstance().getIssue(issues.optString(i));
                if (issue != null) {
                    PurchaseUtils.setState(issue, 16);
                }
            }
            if (callback != null) {
                callback.onResult(succeeded(json));
            }
        });
    }

    /** Fetches the receipts of the account's purchases and keeps them with each issue. */
    public static void restoreReceipts(BooleanCallback callback) {
        request("GET", "GetReceipt.php", accountParams(), response -> {
            JSONObject json = parse(response);
            JSONArray receipts = json != null ? json.optJSONArray("receipts") : null;
            for (int i = 0; receipts != null && i < receipts.length(); i++) {
                JSONObject receipt = receipts.optJSONObject(i);
                Issue issue = AppStore.getInstance().getIssue(receipt.optString("issue_id"));
                if (issue != null) {
                    PurchaseUtils.updateState(issue, receipt.optString("purchase_data"), receipt.optString("signature"), 16);
                }
            }
            if (callback != null) {
                callback.onResult(succeeded(json));
            }
        });
    }

    private static void storeSubscription(JSONObject json) {
        JSONObject subscription = json.optJSONObject("subscription");
        if (subscription != null) {
            Preferences.getInstance().setSubscription(subscription.optBoolean("subscribed"), subscription.optString("name"),
                    subscription.optLong("start"), subscription.optLong("end"));
            // The span the subscription runs in: the issues published within it are the subscriber's.
            SubscriptionPeriods periods = null;
            if (subscription.optBoolean("subscribed")) {
                periods = new SubscriptionPeriods();
                periods.add(new SubscriptionPeriods.Period(subscription.optLong("start"), subscription.optLong("end")));
            }
            AppApplication.setSubscriptionPeriods(periods);
        }
    }

    /** Reads the account's subscription state into the preferences. */
    public static void refreshSubscriptions(BooleanCallback callback) {
        request("GET", "GetSubscription.php", accountParams(), response -> {
            JSONObject json = parse(response);
            if (succeeded(json)) {
                storeSubscription(json);
            }
            if (callback != null) {
                callback.onResult(succeeded(json));
            }
        });
    }

    public static void verifyAccount(BooleanCallback callback) {
        request("GET", "VerifyAccount.php", accountParams(), response -> {
            if (callback != null) {
                callback.onResult(succeeded(parse(response)));
            }
        });
    }

    /** The issues a subscription or digital ID gives, applied to the stored states by IssueSync. */
    public static void fetchSubscriptionIssues(String type, String token, IssueCallback callback) {
        Hashtable<String, String> params = accountParams();
        params.put("refresh_token_type", type);
        params.put("refresh_token_id", token);
        request("GET", "GetNiconicoIssueList.php", params, response -> IssueSync.applyResponse(response, type, token, callback));
    }

    /** Downloads the catalog again and reloads it. */
    public static void updateCatalog(BooleanCallback callback) {
        request("GET", "catalog.json", null, response -> {
            boolean loaded = false;
            if (response != null) {
                String path = AppStorage.getContentsPath();
                FileUtils.copyStreamToFile(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), path);
                loaded = AppStore.getInstance().loadContents(path, true);
            }
            if (callback != null) {
                callback.onResult(loaded);
            }
        });
    }

    public static void sendOpenLog(String issueId, boolean trial) {
        Hashtable<String, String> params = accountParams();
        params.put("issue_id", issueId);
        params.put("trial", trial ? "1" : "0");
        request("POST", "PostLog.php", params, null);
    }

    /** Sends what the viewer logged while an issue was open, then drops it from the device. */
    public static void sendViewerLog(String issueId) {
        Context context = AppContextHolder.getInstance().getContext();
        String log = PageStore.exportLogsCsv(context, issueId);
        if (!log.isEmpty()) {
            Hashtable<String, String> params = accountParams();
            params.put("issue_id", issueId);
            params.put("log", log);
            request("POST", "PostLog.php", params, response -> {
                if (succeeded(parse(response))) {
                    PageStore.clearLogs(context, issueId);
                }
            });
        }
    }

    /** Sends the viewer logs still kept for any issue of the catalog, and the banner tap log. */
    public static void sendPendingLogs() {
        for (String issueId : AppStore.getInstance().getIssueIds()) {
            sendViewerLog(issueId);
        }
        String taps = BannerTapLog.buildTapJson();
        if (taps != null) {
            Hashtable<String, String> params = accountParams();
            params.put("tap", taps);
            request("POST", "PostBannerTap.php", params, BannerTapLog::handleSendResult);
        }
    }

    /** Tells the server which issues this device holds and in what state. */
    public static void syncPurchases() {
        Hashtable<String, String> params = accountParams();
        StringBuilder states = new StringBuilder();
        for (String issueId : AppStore.getInstance().getIssueIds()) {
            if (PurchaseUtils.isStored(issueId)) {
                states.append(issueId).append(':').append(PurchaseUtils.getState(issueId)).append(',');
            }
        }
        params.put("states", states.toString());
        request("POST", "SyncPurchases.php", params, null);
    }

    /** Asks the preview host named by a deep link for a viewer token. */
    public static void fetchPreflightToken(String host, String uid, ResponseListener listener) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("uid", uid);
        new HttpRequestTask("GET", "http://" + host + "/GetPreflightToken.php", params, listener).execute();
    }
}
