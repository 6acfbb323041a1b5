/*
 * Holds one catalog issue, filled from a JSON object whose missing keys fall back to empty
 * strings, false or zero, except the sort key and number. Besides plain getters it answers catalog
 * questions: whether a product id counts as free, whether the issue is readable now by its start
 * and end dates, its cover file name, its fast-scroll label and the folder of its downloaded
 * files. applyLayout binds the publish date into a list row.
 */
package app.model;

import app.navigation.ShelfDisplayOptions;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

import app.search.SearchResult;
import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * One issue of the catalog, as the server's catalog file describes it.
 */
public class Issue {
    /** Product ids that the catalog marks as free ("free" or ending in ".free"). */
    private static final String FREE_PRODUCT_SUFFIX = ".free";

    /**
     * Every string field starts non-null, so an issue built with the empty constructor returns ""
     * rather than null from these getters.
     */
    protected String id = "";
    protected String title = "";
    protected String productId = "";
    protected boolean free;
    protected boolean subscription;
    protected String startDate = "";
    protected String endDate = "";
    protected String dateRange = "";
    protected String publishDate = "";
    protected String coverUrl = "";
    protected int coverVersion;
    protected String sortKey = "";
    protected String number = "0";
    protected boolean pinned;
    protected String categoryId = "";
    protected String parentId = "";
    protected int spine;
    protected String priceText = "";
    protected String url = "";
    protected String summary = "";
    protected String description = "";
    protected String chapters = "";
    /**
     * This stays null until setSearchResult is called.
     */
    private ArrayList<SearchResult> searchResult;

    public Issue() {
    }

    /**
     * optString, optBoolean and optInt don't throw on a missing key; they return "", false or 0
     * instead.
     */
    public Issue(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        productId = json.optString("product_id");
        free = json.optBoolean("free");
        subscription = json.optBoolean("subscription");
        startDate = json.optString("start_date");
        endDate = json.optString("end_date");
        dateRange = json.optString("date_range");
        publishDate = json.optString("publish_date");
        coverUrl = json.optString("cover_url");
        coverVersion = json.optInt("cover_version");
        // Without a "sort_key", the issue sorts by its publish-date string.
        sortKey = json.optString("sort_key", publishDate);
        // A missing number reads as "0", not as an empty string.
        number = json.optString("number", "0");
        pinned = json.optBoolean("pinned");
        // The JSON key is "category", stored as the id that the shelf filter compares against.
        categoryId = json.optString("category");
        parentId = json.optString("parent_id");
        spine = json.optInt("spine");
        priceText = json.optString("price");
        url = json.optString("url");
        summary = json.optString("summary");
        description = json.optString("description");
        chapters = json.optString("chapters");
    }

    public static boolean isFreeProductId(String productId) {
        // Only the exact "free" or a ".free" ending counts: "sample.free" is free, while "freebie"
        // and "free.sample" are not, and null is not free.
        return productId != null && (productId.equals("free") || productId.endsWith(FREE_PRODUCT_SUFFIX));
    }

    /** A product that opens the whole issue rather than its trial part: a free one. */
    public static boolean isFullAccess(String productId) {
        // Uses the same rule as isFreeProductId, so only free products open in full.
        return isFreeProductId(productId);
    }


    public String getIssueId() {
        return id;
    }

    public void setIssueId(String issueId) {
        this.id = issueId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The language is not used, so every language gets the same title.
     */
    public String getLocalizedTitle(String language) {
        return title;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }


    public boolean isFree() {
        return free;
    }

    /** Included in the subscription. */
    public boolean isSubscribed() {
        return subscription;
    }

    /** Readable now: no start date yet to come and no end date passed. */
    public boolean isAvailable() {
        // An empty start or end date leaves that side open, so an issue with neither date is
        // always available.
        return (TextUtils.isEmpty(startDate) || app.common.DateUtil.isPastTimestamp(startDate))
                && (TextUtils.isEmpty(endDate) || app.common.DateUtil.isFutureTimestamp(endDate));
    }


    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean hasDateRange() {
        return !TextUtils.isEmpty(dateRange);
    }

    public String getDateRange() {
        return dateRange;
    }

    public String getPublishDate() {
        return publishDate;
    }


    public String getCoverUrl() {
        return coverUrl;
    }



    public int getCoverVersion() {
        return coverVersion;
    }

    public String getCoverFileName() {
        // Joins the id and cover version, so issue "a12" at version 3 gives "a12_3", and a new
        // version gets a new file name.
        return id + "_" + coverVersion;
    }


    public String getSortKey() {
        return sortKey;
    }

    public String getNumber() {
        return number;
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isPartOfSeries() {
        // An issue belongs to a series when its parent_id is non-empty.
        return !TextUtils.isEmpty(parentId);
    }

    public int getSpine() {
        return spine;
    }

    /** The folder of the issue's downloaded files. */
    public String getContentInfo() {
        // Asks the application's viewer manager for the directory of this id; nothing is read
        // here.
        return AppApplication.getViewerManager().getIssueDirectory(id).getPath();
    }

    /** The hits of the reader's last full-text search in this issue. */
    public void setSearchResult(ArrayList<SearchResult> searchResult) {
        this.searchResult = searchResult;
    }

    public String getUrl() {
        return url;
    }

    public String getPriceText() {
        return priceText;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public CharSequence getDescription(Context context) {
        return description;
    }

    public String getChapters() {
        return chapters;
    }

    /** Fills a list row: the subtitle shows the publish date; the row and spacer show when there is one. */
    /** The fast-scroll label of the issue: its title's initial (mode 0) or publish month (mode 1). */
    public String getSectionName(int mode) {
        if (mode == 1) {
            // Mode 1 takes the first seven characters of the publish date, or the whole string if
            // it is shorter.
            return publishDate.length() >= 7 ? publishDate.substring(0, 7) : publishDate;
        }
        // Any mode other than 1 lands here: an empty title gives an empty label, and otherwise
        // "lune" gives "L".
        return title.isEmpty() ? "" : title.substring(0, 1).toUpperCase();
    }

    /** The fast-scroll label on the shelf of owned issues. */
    public String getSectionLabel(ShelfDisplayOptions options) {
        // The options are not consulted; the label is the title's initial, as for mode 0.
        return getSectionName(0);
    }

    public void applyLayout(View container, TextView subtitle, View space) {
        subtitle.setText(publishDate);
        // With no publish date, the subtitle and the spacer are both hidden; otherwise both are
        // shown.
        int visibility = TextUtils.isEmpty(publishDate) ? View.GONE : View.VISIBLE;
        subtitle.setVisibility(visibility);
        if (space != null) {
            space.setVisibility(visibility);
        }
        // The row itself is always made visible when one is given, and a null row or spacer is
        // skipped.
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
    }
}
