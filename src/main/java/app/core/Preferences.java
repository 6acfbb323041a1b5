/*
 * Reads and writes the app's settings and account and subscription state in one private
 * SharedPreferences file. The single instance is tied to the application context that
 * AppContextHolder holds. Each setter commits with apply(), which updates the in-memory values at
 * once, so the next getter already sees the change while the disk write finishes later.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Date;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The newsstand's stored settings and account state (one SharedPreferences file).
 */
public class Preferences {
    private static Preferences instance;
    private final SharedPreferences prefs;
    private final Context context;

    private Preferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("newsstand", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance() {
        Context context = AppContextHolder.getInstance().getContext();
        // Compares by identity: once AppContextHolder holds a different context, a new instance
        // replaces the one bound to the old context.
        if (instance == null || instance.context != context) {
            instance = new Preferences(context);
        }
        return instance;
    }


    /** The server every URL is built from; the resource names a server on this machine. */
    public String getBaseUrl() {
        // A stored base_url takes precedence over the resource string.
        return prefs.getString("base_url", context.getString(R.string.server_base_url));
    }


    public String getApiKey() {
        // An empty string when no key has been stored.
        return prefs.getString("api_key", "");
    }

    public String getAccount() {
        return prefs.getString("account", "");
    }

    public void setAccount(String account) {
        prefs.edit().putString("account", account).apply();
    }

    public boolean isAccountSelected() {
        // Until setAccount stores a non-empty value, no account counts as selected.
        return !TextUtils.isEmpty(getAccount());
    }


    public void setLastAccount(String account) {
        prefs.edit().putString("last_account", account).apply();
    }

    public boolean isAccountAccessAllowed() {
        // Defaults to allowed when never stored.
        return prefs.getBoolean("account_access_allowed", true);
    }

    public boolean isTermsAccepted() {
        return prefs.getBoolean("terms_accepted", false);
    }

    public void setTermsAccepted(boolean accepted) {
        prefs.edit().putBoolean("terms_accepted", accepted).apply();
    }

    public boolean isEulaAccepted() {
        return prefs.getBoolean("eula_accepted", false);
    }

    public void setEulaAccepted(boolean accepted) {
        prefs.edit().putBoolean("eula_accepted", accepted).apply();
    }


    public void setStartupCompleted(boolean completed) {
        prefs.edit().putBoolean("startup_completed", completed).apply();
    }

    public String getSecondaryUrl() {
        // Null when unset, unlike the other string settings, which default to "".
        return prefs.getString("secondary_url", null);
    }

    public void setSecondaryUrl(String url) {
        prefs.edit().putString("secondary_url", url).apply();
    }


    public void setSecondaryPath(String path) {
        prefs.edit().putString("secondary_path", path).apply();
    }

    public boolean isSubscribed() {
        return prefs.getBoolean("subscribed", false);
    }

    public String getSubscriptionName() {
        return prefs.getString("subscription_name", "");
    }

    /** Stores the subscription state the server reported. */
    public void setSubscription(boolean subscribed, String name, long start, long end) {
        // All four values go into one edit, so they are applied together.
        prefs.edit().putBoolean("subscribed", subscribed).putString("subscription_name", name)
                .putLong("subscription_start", start).putLong("subscription_end", end).apply();
    }

    public Date getSubscriptionStart() {
        // An unset start reads as time 0 of the epoch.
        return new Date(prefs.getLong("subscription_start", 0));
    }

    public void setSubscriptionStart(long start) {
        prefs.edit().putLong("subscription_start", start).apply();
    }

    public Date getSubscriptionEnd() {
        return new Date(prefs.getLong("subscription_end", 0));
    }

    public CharSequence getPurchaseDate() {
        // Formatted in the device's date format; when not subscribed the result is empty, whatever
        // dates are stored.
        return isSubscribed() ? DateFormat.getDateFormat(context).format(getSubscriptionStart()) : "";
    }

    public CharSequence getValidUntilDate() {
        // Like getPurchaseDate, but for the end date.
        return isSubscribed() ? DateFormat.getDateFormat(context).format(getSubscriptionEnd()) : "";
    }


    public void setPurchaseType(int type) {
        prefs.edit().putInt("purchase_type", type).apply();
    }

    public boolean isBasicAuthEnabled() {
        // This setting and the saved-password setting default to true; the beacon setting defaults
        // to false.
        return prefs.getBoolean("basic_auth", true);
    }

    public boolean isPasswordSaved() {
        return prefs.getBoolean("password_saved", true);
    }

    public boolean isBeaconAllowed() {
        return prefs.getBoolean("beacon_allowed", false);
    }

    public void setBeaconAllowed(boolean allowed) {
        prefs.edit().putBoolean("beacon_allowed", allowed).apply();
    }

}
