package app.account;

import java.util.Hashtable;

import app.server.ApiUrls;
import app.storage.PurchaseUtils;
import app.tasks.HttpRequestTask;
import issue.sync.IssueCallback;
import issue.sync.IssueSync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a digital ID up with the server by id and password; the issues it entitles come back
 * as with any digital-ID sync, and the refresh token it is given keeps it signed in.
 */
public final class AccountRegistrar {

    private AccountRegistrar() {
    }

    public static void registerAccount(String id, String password, IssueCallback callback) {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("id", id);
        params.put("password", password);
        new HttpRequestTask("POST", ApiUrls.buildUrl("RegisterAccount.php"), params, response -> {
            // An account the server accepts is kept, so the register form lists it.
            if ("0".equals(field(response, "result"))) {
                PurchaseUtils.saveDigitalIdAccount(id, password);
            }
            IssueSync.applyResponse(response, "basic", field(response, "refresh_token_id"), callback);
        }).execute();
    }

    private static String field(String response, String name) {
        try {
            return new JSONObject(response).optString(name);
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }
}
