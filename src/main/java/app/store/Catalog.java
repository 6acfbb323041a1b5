/*
 * Parses one catalog JSON object in its constructor into maps keyed by id. All of them are
 * LinkedHashMaps, so iteration follows the file's order, and AppStore relies on that to take the
 * first issue as the latest. Only the issues array is required; missing categories, subscriptions
 * or offers leave empty maps, and a missing badge gives an empty badge. Articles and purchase
 * entries are both built in the same pass over the issues. The nested classes each wrap one JSON
 * object, some copying fields at construction and some reading the JSON on each call.
 */
package app.store;

import android.content.Context;

import app.model.Issue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The catalog file the server hands out (JSON): issues, categories, articles, subscriptions and
 * offers, in the order the file lists them.
 */
public class Catalog {
    final JSONObject json;
    /**
     * A repeated issue id replaces the earlier record but keeps the earlier position in the order.
     */
    final LinkedHashMap<String, IssueList.IssueRecord> issues = new LinkedHashMap<>();
    final LinkedHashMap<String, CategoryList.CategoryEntry> categories = new LinkedHashMap<>();
    /**
     * Every issue gets an entry here, an empty list when it has no articles.
     */
    final LinkedHashMap<String, ArrayList<ArticleList.Article>> articles = new LinkedHashMap<>();
    final LinkedHashMap<String, SubscriptionList.SubscriptionRecord> subscriptions = new LinkedHashMap<>();
    final LinkedHashMap<String, Subscription.Offer> offers = new LinkedHashMap<>();
    /**
     * Keyed by product id, so issues that share a product give one entry.
     */
    final LinkedHashMap<String, PurchaseList.PurchaseEntry> purchases = new LinkedHashMap<>();
    final Badge badge;

    Catalog(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray list = json.optJSONArray("categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            // getJSONObject throws JSONException when an element is not an object, which fails the
            // whole catalog.
            CategoryList.CategoryEntry entry = new CategoryList.CategoryEntry(list.getJSONObject(i));
            categories.put(entry.getId(), entry);
        }
        // getJSONArray, not optJSONArray, so a catalog without "issues" throws and the load fails.
        list = json.getJSONArray("issues");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            IssueList.IssueRecord record = new IssueList.IssueRecord(item);
            issues.put(record.getIssueId(), record);
            ArrayList<ArticleList.Article> issueArticles = new ArrayList<>();
            JSONArray articleList = item.optJSONArray("articles");
            for (int j = 0; articleList != null && j < articleList.length(); j++) {
                // Each article gets its issue's id, which is how it is tied back to that issue.
                issueArticles.add(new ArticleList.Article(record.getIssueId(), articleList.getJSONObject(j)));
            }
            articles.put(record.getIssueId(), issueArticles);
            // An issue counts as paid unless "free" is true, and it also needs the "product_id"
            // key to be present.
            if (item.has("product_id") && !item.optBoolean("free")) {
                purchases.put(record.getProductId(), new PurchaseList.PurchaseEntry(record.getProductId()));
            }
        }
        list = json.optJSONArray("subscriptions");
        for (int i = 0; list != null && i < list.length(); i++) {
            SubscriptionList.SubscriptionRecord record = new SubscriptionList.SubscriptionRecord(list.getJSONObject(i));
            subscriptions.put(record.getProductId(), record);
        }
        list = json.optJSONArray("offers");
        for (int i = 0; list != null && i < list.length(); i++) {
            Subscription.Offer offer = new Subscription.Offer(list.getJSONObject(i));
            offers.put(offer.getOfferId(), offer);
        }
        // A missing badge gives a Badge with text "" and count 0, never null.
        badge = new Badge(json.optJSONObject("badge"));
    }

    public static class IssueList {
        public static class IssueRecord extends app.model.Issue {
            /** An issue the app makes itself, such as the record of a free plan. */
            public IssueRecord() {
            }

            /**
             * Package-private, so only Catalog builds records from JSON.
             */
            IssueRecord(JSONObject json) {
                super(json);
            }
        }
    }

    public static class CategoryList {
        public static class CategoryEntry {
            private final String id;
            private final String name;

            CategoryEntry(JSONObject json) {
                // A missing id gives "", so several such entries share the same key and the last
                // one wins.
                id = json.optString("id");
                name = json.optString("name");
            }

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }

    public static class ArticleList {
        /** An article of an issue: shown like an issue, with an image and a date of its own. */
        public static class Article extends Issue {
            private final JSONObject json;

            Article(String parentId, JSONObject json) {
                super(json);
                // parentId is the id of the issue whose articles array held this one.
                this.parentId = parentId;
                this.json = json;
            }

            public String getId() {
                return id;
            }

            public String getImageUrl() {
                return json.optString("image_url");
            }

            public String getDate() {
                return json.optString("date");
            }
        }
    }

    public static class Subscription {
        public static class Offer {
            private final JSONObject json;

            Offer(JSONObject json) {
                // Each getter reads the stored JSON on demand and gives "" or false for a missing
                // key.
                this.json = json;
            }

            public String getOfferId() {
                return json.optString("offer_id");
            }

            public String getProductId() {
                return json.optString("product_id");
            }

            public String getTitle() {
                return json.optString("title");
            }

            public String getNote() {
                return json.optString("note");
            }

            public boolean isLabelOnly() {
                return json.optBoolean("label_only");
            }
        }
    }

    public static class SubscriptionList {
        public static class SubscriptionRecord {
            private final String productId;

            SubscriptionRecord(JSONObject json) {
                productId = json.optString("product_id");
            }

            public String getProductId() {
                return productId;
            }
        }
    }

    public static class PurchaseList {
        public static class PurchaseEntry {
            private final String id;

            PurchaseEntry(String id) {
                this.id = id;
            }

            public String getId() {
                return id;
            }
        }
    }

    public static class SubscriptionPlans {
        public static class PlanChecker {
            /** Plan types of the catalog's offers: "free" costs nothing and needs no store. */
            public static boolean isFree(String planType) {
                // A null plan type gives false.
                return "free".equals(planType);
            }
        }
    }

    public static class Badge {
        private final String text;
        private final int count;

        Badge(JSONObject json) {
            // Both values fall back when the badge object is absent: "" for the text and 0 for the
            // count.
            text = json != null ? json.optString("text") : "";
            count = json != null ? json.optInt("count") : 0;
        }

        public String getBadgeText() {
            return text;
        }

        public int getBadgeCount() {
            return count;
        }
    }
}
