/*
 * setCount rebuilds one dot view per page and marks the first; setCurrentPosition repaints every
 * dot, filling only the one at the given index.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
public class MrswPositionDot extends LinearLayout {
    private static final int ACTIVE = 0xFF3F51B5;
    private static final int INACTIVE = 0xFFBDBDBD;

    public MrswPositionDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setCount(int count) {
        removeAllViews();
        // Dots are 8 dp across with 4 dp of margin on each side, so their centres are 16 dp apart.
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(dot, params);
        }
        // After a rebuild, position 0 is shown as current.
        setCurrentPosition(0);
    }

    /**
     * A position outside 0 to count minus one leaves every dot inactive.
     */
    public void setCurrentPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own drawable, so recolouring one never changes another.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? ACTIVE : INACTIVE);
            getChildAt(i).setBackground(shape);
        }
    }
}
