package app.issuelist;

import android.os.Bundle;

import app.ui.issues.BackIssueFragment;

/**
 * One owned issue of the shelf, chosen by the issueId argument: the back-issue details, whose
 * buttons for a purchased issue are Read and Download (hidden once downloaded).
 */
public class ShelfDetailFragment extends BackIssueFragment {

    public static ShelfDetailFragment newInstance(Bundle data) {
        ShelfDetailFragment fragment = new ShelfDetailFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /** Binds the issue again, after a download changed what its buttons offer. */
    public void refresh() {
        loadContent();
    }
}
