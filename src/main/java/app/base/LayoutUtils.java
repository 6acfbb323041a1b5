/*
 * Holds static layout helpers. Two of them animate a view's height to collapse or expand it, with
 * durations of one millisecond per density-independent pixel of height. Another wires a button to
 * toggle an ExtendedExpandableLayout, keeping the button's label in step and hiding it when the
 * content fits the collapsed height. The rest choose a grid column count from orientation and
 * whether the screen is large, and size a grid item's width from that count.
 */
package app.base;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.common.DisplayUtils;
import app.core.AppContextHolder;
import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.ractive.lesnouvellesesthetiques.R;

public final class LayoutUtils {
    public static void collapseView(final View view) {
        // Uses the height from the last measure pass, so the view should already be laid out when
        // this is called.
        final int measuredHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float f, Transformation transformation) {
                // On the final frame the view is hidden instead of being given height zero.
                if (f == 1.0f) {
                    view.setVisibility(View.GONE);
                    return;
                }
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                int i = measuredHeight;
                // Height shrinks linearly: a 300 px view at f = 0.5 gets 300 - 150 = 150 px.
                layoutParams.height = i - ((int) (((float) i) * f));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // A 300 px view at density 2 gives 300 / 2 = 150 ms.
        animation.setDuration((long) ((int) (((float) measuredHeight) / view.getContext().getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }

    public static void expandView(final View view) {
        // Measures first so measuredHeight holds the full target height before the view is shrunk
        // to zero.
        view.measure(-1, -2);
        final int measuredHeight = view.getMeasuredHeight();
        // Starting at height 0 means turning the view VISIBLE shows nothing until the animation
        // grows it.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float f, Transformation transformation) {
                if (f == 1.0f) {
                    // At the end, height returns to WRAP_CONTENT (-2) so later content changes can
                    // still resize the view.
                    view.getLayoutParams().height = -2;
                } else {
                    view.getLayoutParams().height = (int) (((float) measuredHeight) * f);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((long) ((int) (((float) measuredHeight) / view.getContext().getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }

    public static void bindExpandToggle(final ExtendedExpandableLayout expandableLayout, final AppCompatButton appCompatButton, boolean expand) {
        // The collapsed-height threshold is read once and captured by the measure listener.
        final int dimensionPixelSize = AppContextHolder.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.expandable_layout_collapse_height);
        expandableLayout.setOnMeasureListener(new ExtendedExpandableLayout.OnMeasureListener() {
            @Override
            public void onMeasured(int i, boolean measured) {
                // Content that fits the collapsed height needs no toggle
                if (measured && i <= dimensionPixelSize) {
                    appCompatButton.setVisibility(View.GONE);
                }
            }
        });
        // The initial label matches the layout's current state.
        appCompatButton.setText(expandableLayout.isExpanded() ? R.string.action_collapse : R.string.action_expand);
        appCompatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textView;
                int i;
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                    // AppCompatButton is a TextView, so one setText after the branch serves both
                    // cases.
                    textView = appCompatButton;
                    i = R.string.action_expand;
                } else {
                    expandableLayout.expand();
                    textView = appCompatButton;
                    i = R.string.action_collapse;
                }
                textView.setText(i);
            }
        });
        if (expand) {
            // After 500 ms the layout is expanded by calling expand(true), and the label is
            // switched to the collapse text.
            expandableLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    expandableLayout.expand(true);
                    appCompatButton.setText(R.string.action_collapse);
                }
            }, 500);
        }
    }

    public static int columnCount(Configuration configuration) {
        return LayoutUtils.columnCountForConfig(configuration);
    }

    public static int columnCountForSize(int i, int i2) {
        // Width below height counts as portrait, so a square size counts as landscape.
        return LayoutUtils.columnCountForLayout(i < i2);
    }

    public static int columnCountForConfig(Configuration configuration) {
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        return LayoutUtils.columnCountForLayout(configuration.orientation == 1);
    }

    private static int columnCountForLayout(boolean portrait) {
        boolean isLargeScreen = DisplayUtils.isLargeScreen(AppContextHolder.getInstance().getContext());
        // Large screens get 3 columns in portrait and 4 in landscape; other screens get 2 in
        // portrait and 3 in landscape.
        int i = 3;
        if (isLargeScreen) {
            if (!portrait) {
                i = 4;
            }
            return i;
        }
        if (portrait) {
            i = 2;
        }
        return i;
    }

    public static void layoutGridItem(int i, int i2, View view) {
        int columnCountForSize = LayoutUtils.columnCountForSize(i, i2);
        int dimensionPixelSize = AppContextHolder.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.image_horizontal_margin);
        // Example: a 1080 × 1920 size is portrait, which gives 2 columns on a non-large screen;
        // with a 16 px margin the width is 540 - 48 = 492. Gravity 1 is CENTER_HORIZONTAL.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((i / columnCountForSize) - (dimensionPixelSize * 3), -2);
        layoutParams.gravity = 1;
        view.setLayoutParams(layoutParams);
    }
}
