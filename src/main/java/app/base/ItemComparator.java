/*
 * Orders Issue objects by a sort type fixed at construction, with the order value multiplying the
 * result so its sign can reverse the ordering.
 */
package app.base;

import java.util.Comparator;

import app.model.Issue;

public class ItemComparator implements Comparator<Issue> {

    private final int sortType;

    private final int order;

    public ItemComparator(int sortType, int order) {
        this.sortType = sortType;
        this.order = order;
    }

    @Override
    public int compare(Issue issue, Issue issue2) {
        if (this.sortType != 10) {
            if (this.sortType == 11) {
                // Type 11 compares sort keys only.
                return this.order * issue.getSortKey().compareTo(issue2.getSortKey());
            }
            if (this.sortType != 20) {
                // Any other type returns the order value itself for every pair.
                return this.order;
            }
            // A number of "0" falls back to reverse key order
            if (!issue.getNumber().equals("0") && !issue2.getNumber().equals("0")) {
                // Type 20 compares parsed numbers: "5" against "3" with order 1 gives 2, so "5"
                // sorts after "3".
                return (Integer.parseInt(issue.getNumber()) - Integer.parseInt(issue2.getNumber())) * this.order;
            }
            return issue.getSortKey().compareTo(issue2.getSortKey()) * -1;
        } else if (issue.isPinned() != issue2.isPinned()) {
            // Type 10: with order 1 a pinned issue compares greater, so it sorts after an unpinned
            // one; ties fall through to the sort key.
            return issue.isPinned() ? this.order : -this.order;
        }
        return this.order * issue.getSortKey().compareTo(issue2.getSortKey());
    }
}
