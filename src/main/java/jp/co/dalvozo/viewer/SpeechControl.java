package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The quick-view overlay over the pages: a tap on the left or right third turns the page, a tap
 * in the middle shows the menu. Reversed, the left third turns forward. In auto mode the pages
 * turn by themselves, so every tap shows the menu.
 */
public class SpeechControl extends FrameLayout {

    private final SpeechControlListener listener;
    private boolean reversed;
    private boolean autoMode;

    public SpeechControl(Context context, SpeechControlListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void showAutoMode() {
        autoMode = true;
    }

    public void showManualMode() {
        autoMode = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            if (autoMode || (event.getX() >= third && event.getX() <= third * 2)) {
                listener.onMenu();
            } else if ((event.getX() < third) != reversed) {
                listener.onBackward();
            } else {
                listener.onForward();
            }
        }
        return true;
    }
}
