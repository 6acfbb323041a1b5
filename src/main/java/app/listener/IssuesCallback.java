/*
 * Callbacks for a changed category count and for the entries loaded for a category id.
 */
package app.listener;

import java.util.ArrayList;

import app.content.ContentEntry;

public interface IssuesCallback {
    void onCategoryChanged(int categoryCount);
    void onIssuesLoaded(String categoryId, ArrayList<ContentEntry> issues);
}
