/*
 * Measures its children with no height limit to learn the full content height, reports that height
 * to a listener, then clips its own height to a fixed collapsed height unless expanded. expand and
 * collapse change one flag, request a new layout and tell the expand listener, so the height
 * change happens on the next measure.
 */
package jp.co.dalvozo.common.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.widget.ExpandListener;
import app.widget.ExpandableGroup;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * A block that shows only its first lines (the collapsed height) until it is expanded.
 */
public class ExtendedExpandableLayout extends FrameLayout {
    /** Told the full height of the content each time it is measured. */
    public interface OnMeasureListener {
        void onMeasured(int contentHeight, boolean measured);
    }

    private final int collapsedHeight;
    private boolean expanded;
    private OnMeasureListener measureListener;
    private ExpandListener expandListener;

    public ExtendedExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.expandable_layout_collapse_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified height lets the children report their whole height, whatever limit the
        // parent set.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int contentHeight = getMeasuredHeight();
        if (measureListener != null) {
            // The flag passed is always true here.
            measureListener.onMeasured(contentHeight, true);
        }
        // With a content height of 300 and a collapsed height of 120, the block is 120 high until
        // expanded; content of 80 stays 80.
        setMeasuredDimension(getMeasuredWidth(), expanded ? contentHeight : Math.min(contentHeight, collapsedHeight));
    }

    public void setOnMeasureListener(OnMeasureListener listener) {
        measureListener = listener;
    }

    public void setOnExpandListener(ExpandListener listener) {
        expandListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expand(true);
    }

    /** Opens the block; the animation is the layout change itself. */
    public void expand(boolean animate) {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expand) {
        // Setting the state it already has does nothing, so the listener is never told twice in a
        // row.
        if (expanded == expand) {
            return;
        }
        expanded = expand;
        requestLayout();
        if (expandListener != null) {
            // A new group wrapping this view is made for each change.
            ExpandableGroup group = new ExpandableGroup(this);
            if (expand) {
                expandListener.onGroupExpanded(group);
            } else {
                expandListener.onGroupCollapsed(group);
            }
        }
    }
}
