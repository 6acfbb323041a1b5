package app.widget;

import android.view.View;

/**
 * A block of a list that opens and closes, handed to an ExpandListener when it does.
 */
public class ExpandableGroup {
    final View view;

    public ExpandableGroup(View view) {
        this.view = view;
    }
}
