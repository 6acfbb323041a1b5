package app.widget;

/**
 * Told when an expandable block of a list opens or closes.
 */
public interface ExpandListener {
    void onGroupExpanded(ExpandableGroup group);

    void onGroupCollapsed(ExpandableGroup group);
}
