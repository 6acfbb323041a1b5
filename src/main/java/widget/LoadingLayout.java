package widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * A layout that can show a spinning progress indicator centred over its content while something
 * loads.
 */
public class LoadingLayout extends RelativeLayout {

    private ProgressBar progress;

    public LoadingLayout(Context context) {
        super(context);
    }

    /** Shows the indicator; {@code owner} is the view whose content is loading. */
    public void showProgress(View owner) {
        if (progress == null) {
            progress = new ProgressBar(getContext());
            progress.setContentDescription(owner.getClass().getSimpleName());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            addView(progress, params);
        }
        progress.bringToFront();
    }

    public void hideProgress() {
        if (progress != null) {
            removeView(progress);
            progress = null;
        }
    }

    public boolean isProgressShowing() {
        return progress != null;
    }
}
