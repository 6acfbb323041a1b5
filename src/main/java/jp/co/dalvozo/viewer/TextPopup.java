package jp.co.dalvozo.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A panel at the bottom of the viewer showing a text fetched for a link; a tap closes it. The
 * listener hears when it goes; showing it stops no media, so that is not reported.
 */
public class TextPopup {

    /** Told when the panel goes (false). */
    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    private final ScrollView view;
    private final TextView text;
    private final Listener listener;

    public TextPopup(Context context, Listener listener) {
        this.listener = listener;
        view = new ScrollView(context);
        view.setBackgroundColor(Color.argb(230, 33, 33, 33));
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        view.addView(text);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().heightPixels / 3, Gravity.BOTTOM));
        view.setVisibility(View.GONE);
        text.setOnClickListener(v -> dismiss());
    }

    public View getView() {
        return view;
    }

    public void setText(String message) {
        text.setText(message);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        if (isShowing()) {
            view.setVisibility(View.GONE);
            listener.onVisibilityChanged(false);
        }
    }

    public boolean isShowing() {
        return view.getVisibility() == View.VISIBLE;
    }

    public int getHeight() {
        return view.getHeight();
    }

    public void release() {
        dismiss();
    }
}
