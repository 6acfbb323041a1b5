/*
 * Holds the parsed app configuration and the parsed catalog in one eagerly built instance, and
 * answers catalog, feature-flag and ownership questions from them. loadAuxContents and
 * loadContents replace what they hold only when a file reads and parses, so a failed load keeps
 * the previous data. loadContents can also remember the path that reload reads again. Until a
 * catalog is loaded, the catalog getters return an empty map or list, or null, rather than
 * failing. Ownership questions combine catalog records with PurchaseUtils states, at one database
 * query per issue checked.
 */
package app.store;

import android.text.TextUtils;

import app.core.Preferences;
import app.model.Issue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The downloaded catalog and the app's configuration (the "tertiary contents"), both JSON files
 * that the server hands out. One instance for the whole app.
 */
public class AppStore {
    private static final AppStore instance = new AppStore();

    /**
     * Starts as an empty object, so every getter returns its default before the configuration is
     * loaded.
     */
    private JSONObject config = new JSONObject();
    private Catalog catalog;
    /**
     * Set only by a load with keep true; reload has nothing to read while it is null.
     */
    private String contentsPath;

    public static AppStore getInstance() {
        return instance;
    }

    private static JSONObject readJson(String path) throws IOException, JSONException {
        // Reads the whole file as UTF-8; a missing file or bad JSON surfaces as the two checked
        // exceptions.
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** Reads the app configuration: publisher, server, feature flags, EULA and privacy links. */
    /** A section of the app configuration, or null. */
    JSONObject getConfigSection(String name) {
        return config.optJSONObject(name);
    }

    public boolean loadAuxContents(String path) {
        try {
            // readJson throws before the assignment, so a failed load keeps the previous
            // configuration.
            config = readJson(path);
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Reads the catalog; false when the file is missing or not a catalog. */
    public boolean loadContents(String path, boolean keep) {
        try {
            // Catalog throws JSONException when "issues" is missing, so a failed load keeps the
            // old catalog and the old path.
            catalog = new Catalog(readJson(path));
            // With keep false the catalog is replaced but the kept path is not, so a later reload
            // reads the older file.
            if (keep) {
                contentsPath = path;
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Reads the kept catalog file again. */
    public boolean reload() {
        return contentsPath != null && loadContents(contentsPath, true);
    }

    /** True while a catalog is loaded whose EULA the user has not accepted yet. */
    public boolean isContentsLoaded() {
        return catalog != null && !Preferences.getInstance().isEulaAccepted();
    }

    public void markEulaAccepted() {
        Preferences.getInstance().setEulaAccepted(true);
    }

    public CharSequence getEula() {
        return config.optString("eula");
    }

    public String getEulaUrl() {
        return config.optString("eula_url");
    }

    public String getPrivacyPolicyUrl() {
        return config.optString("privacy_url");
    }

    public String getServerAuthority() {
        return config.optString("server_authority");
    }

    public CharSequence getPublisherName() {
        return config.optString("publisher");
    }

    public String getLanguage() {
        // Defaults to "ja" when the key is absent.
        return config.optString("language", "ja");
    }

    public String getUserId() {
        return config.optString("user_id");
    }

    public String getSkuPrefix() {
        return config.optString("sku_prefix");
    }

    private boolean flag(String name) {
        // A missing "flags" section turns every flag off.
        JSONObject flags = config.optJSONObject("flags");
        return flags != null && flags.optBoolean(name);
    }

    public boolean isBeaconEnabled() {
        return flag("beacon");
    }

    public boolean isSearchEnabled() {
        return flag("search");
    }

    public boolean isNewReleaseEnabled() {
        return flag("new_release");
    }

    /** How lists label their fast-scroll sections: 0 by title initial, 1 by publish month. */
    public int getSectionMode() {
        return config.optInt("section_mode", 0);
    }

    public boolean isViewerLogEnabled() {
        return flag("viewer_log");
    }

    /** A reader feature of the page viewer: "edit", "crop", "tweet", "search" or "speech". */
    public boolean isViewerFeatureEnabled(String feature) {
        // Builds the key from the feature name: "crop" reads the flag "viewer_crop".
        return flag("viewer_" + feature);
    }

    public boolean isAdEnabled() {
        return flag("ad");
    }

    public boolean isSubscriptionEnabled() {
        return flag("subscription");
    }

    public boolean isFreeMode() {
        return flag("free_mode");
    }

    public boolean isLatestTabEnabled() {
        return flag("latest_tab");
    }

    public boolean isHorizontalLayout() {
        return flag("show_status");
    }

    public boolean isAnimated() {
        return flag("show_valid_until");
    }

    public boolean useSubscribedMessage5() {
        return flag("subscribed_message_5");
    }

    public boolean needsMetadataDownload() {
        return flag("metadata");
    }

    /** Compares dotted version numbers with the configured minimum. */
    public boolean isAppVersionSupported(String version) {
        String minimum = config.optString("min_app_version");
        if (TextUtils.isEmpty(minimum)) {
            return true;
        }
        // Splits on dots and compares part by part, treating missing parts as 0. For example,
        // "2.10.1" against minimum "2.9" gives 2 = 2, then 10 > 9, so true; "2.9" against "2.9.0"
        // ends equal and is true.
        String[] have = version.split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? leadingNumber(have[i]) : 0;
            int b = i < need.length ? leadingNumber(need[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    /** The number at the start of a version part, ignoring any suffix; 0 when there is none. */
    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // "12rc" gives 12 and "rc1" gives 0; a digit run too long for an int throws
        // NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public Catalog.Badge getBadge() {
        return catalog != null ? catalog.badge : null;
    }

    public LinkedHashMap<String, Catalog.IssueList.IssueRecord> getIssueRecords() {
        // When a catalog is loaded this is its own map, not a copy, so changes to it change the
        // catalog.
        return catalog != null ? catalog.issues : new LinkedHashMap<>();
    }

    public ArrayList<Issue> getIssues() {
        // A copy, so callers may change the list without touching the catalog.
        return new ArrayList<>(getIssueRecords().values());
    }

    public List<String> getIssueIds() {
        return new ArrayList<>(getIssueRecords().keySet());
    }

    public Catalog.IssueList.IssueRecord getIssue(String issueId) {
        // A null id returns null before the map is touched.
        return issueId == null ? null : getIssueRecords().get(issueId);
    }


    /** The newest issue: the catalog lists issues newest first. */
    public Catalog.IssueList.IssueRecord getLatestIssue() {
        // Returns the first entry in file order, or null for an empty or missing catalog.
        for (Catalog.IssueList.IssueRecord record : getIssueRecords().values()) {
            return record;
        }
        return null;
    }


    public boolean isBackIssue(String issueId) {
        Catalog.IssueList.IssueRecord latest = getLatestIssue();
        // False for an id not in the catalog, as well as for the latest issue itself.
        return getIssue(issueId) != null && latest != null && !latest.getIssueId().equals(issueId);
    }

    public String getProductId(String issueId) {
        Catalog.IssueList.IssueRecord record = getIssue(issueId);
        return record != null ? record.getProductId() : null;
    }

    public boolean isPurchasable(String issueId) {
        Catalog.IssueList.IssueRecord record = getIssue(issueId);
        // Needs a record that is not free and has a non-empty product id.
        return record != null && !record.isFree() && !TextUtils.isEmpty(record.getProductId());
    }

    public boolean hasPaidIssues(boolean includeBackIssues) {
        Catalog.IssueList.IssueRecord latest = getLatestIssue();
        for (Catalog.IssueList.IssueRecord record : getIssueRecords().values()) {
            // With includeBackIssues false, only the latest issue counts.
            if (!record.isFree() && (includeBackIssues || record == latest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the reader owns every issue of the catalog: the store has nothing left to find, so
     * search offers only the owned issues.
     */
    public boolean hasOwnedIssues() {
        // Stops at the first issue that is not owned.
        for (String issueId : getIssueRecords().keySet()) {
            if (!app.storage.PurchaseUtils.isPurchased(issueId)) {
                return false;
            }
        }
        // An empty catalog gives false, although the loop above found nothing unowned.
        return !getIssueRecords().isEmpty();
    }

    public LinkedHashMap<String, Catalog.CategoryList.CategoryEntry> getCategories() {
        return catalog != null ? catalog.categories : new LinkedHashMap<>();
    }

    public Catalog.CategoryList.CategoryEntry getCategory(String categoryId) {
        return getCategories().get(categoryId);
    }

    public String getDefaultCategoryId() {
        // The first category in file order, or null when there are none.
        for (String categoryId : getCategories().keySet()) {
            return categoryId;
        }
        return null;
    }

    public String getCategoryIdOf(String issueId) {
        Catalog.IssueList.IssueRecord record = getIssue(issueId);
        return record != null ? record.getCategoryId() : null;
    }

    /** The category's issues; with withLatest false the latest issue is left out. */
    public ArrayList<Catalog.IssueList.IssueRecord> getIssues(String categoryId, boolean withLatest) {
        ArrayList<Catalog.IssueList.IssueRecord> result = new ArrayList<>();
        Catalog.IssueList.IssueRecord latest = getLatestIssue();
        for (Catalog.IssueList.IssueRecord record : getIssueRecords().values()) {
            // Latest is matched by identity, since it is the same record object from the same map.
            if (record.getCategoryId().equals(categoryId) && (withLatest || record != latest)) {
                result.add(record);
            }
        }
        return result;
    }


    public ArrayList<Catalog.ArticleList.Article> getArticles(String issueId) {
        ArrayList<Catalog.ArticleList.Article> list = catalog != null ? catalog.articles.get(issueId) : null;
        // An issue without articles, or no catalog, gives a new empty list.
        return list != null ? list : new ArrayList<>();
    }

    public boolean hasArticles(String issueId) {
        return !getArticles(issueId).isEmpty();
    }

    public Catalog.ArticleList.Article getArticle(String issueId, int index) {
        ArrayList<Catalog.ArticleList.Article> list = getArticles(issueId);
        // An index out of range gives null; with three articles, index 3 gives null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** The issue with the id, else the catalog's article with that id. */
    public Issue findIssue(String id) {
        Issue issue = getIssue(id);
        // Issues take precedence; articles are then searched in file order and the first matching
        // id wins.
        if (issue == null && catalog != null) {
            for (ArrayList<Catalog.ArticleList.Article> list : catalog.articles.values()) {
                for (Catalog.ArticleList.Article article : list) {
                    if (article.getId().equals(id)) {
                        return article;
                    }
                }
            }
        }
        return issue;
    }

    public int indexOfArticle(String issueId, String articleId) {
        ArrayList<Catalog.ArticleList.Article> list = getArticles(issueId);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(articleId)) {
                return i;
            }
        }
        return -1;
    }

    public LinkedHashMap<String, Catalog.SubscriptionList.SubscriptionRecord> getSubscriptions() {
        return catalog != null ? catalog.subscriptions : new LinkedHashMap<>();
    }

    public boolean hasSubscriptions() {
        return !getSubscriptions().isEmpty();
    }

    /** Reads the catalog again for fresh subscription data; true when it has none afterwards. */
    public boolean reloadSubscriptions(boolean force) {
        if (force) {
            // A failed reload keeps the old catalog, so the answer then comes from the old
            // subscription data.
            reload();
        }
        return !hasSubscriptions();
    }

    public boolean isInSubscription(String issueId) {
        Catalog.IssueList.IssueRecord record = getIssue(issueId);
        return record != null && record.isSubscribed();
    }

    public LinkedHashMap<String, Catalog.Subscription.Offer> getOffers() {
        return catalog != null ? catalog.offers : new LinkedHashMap<>();
    }

    public LinkedHashMap<String, Catalog.PurchaseList.PurchaseEntry> getPurchases() {
        return catalog != null ? catalog.purchases : new LinkedHashMap<>();
    }

    /** A product of an issue that is already owned. */
    public boolean isProductPurchased(String productId) {
        for (Catalog.IssueList.IssueRecord record : getIssueRecords().values()) {
            // Any issue carrying the product counts once it is owned, so one owned issue is
            // enough.
            if (productId.equals(record.getProductId()) && app.storage.PurchaseUtils.isPurchased(record.getIssueId())) {
                return true;
            }
        }
        return false;
    }
}
