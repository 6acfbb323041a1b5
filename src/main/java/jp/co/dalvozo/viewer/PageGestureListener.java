/*
 * Callbacks for back, down, fling, scroll and single-tap gestures returning booleans, plus one
 * receiving an error code.
 */
package jp.co.dalvozo.viewer;

import android.view.MotionEvent;

public interface PageGestureListener
{
    boolean onBack();
    boolean onDown(MotionEvent e);
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    boolean onSingleTapUp(MotionEvent e);
    void onError(int errorCode);
}
