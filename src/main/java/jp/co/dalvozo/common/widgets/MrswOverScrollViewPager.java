/*
 * Wraps a plain ViewPager created in code so it fills the frame; callers reach that pager through
 * getOverScrollView.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Holds the pager of the tips dialog.
 */
public class MrswOverScrollViewPager extends FrameLayout {
    private final ViewPager pager;

    public MrswOverScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // A view id is needed for the pager's saved state to be matched back to it.
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getOverScrollView() {
        return pager;
    }
}
