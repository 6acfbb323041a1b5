/*
 * Hosts page content in a WebView that decides, for each touch, whether the page or the app should
 * handle it. On each ACTION_DOWN, onTouchEvent runs an injected JavaScript hit test and blocks up
 * to 500 ms on this object's monitor until JavaScriptBridge posts the answer back and notifies it.
 * The answer, kept in interactiveHit, routes the gesture: into the WebView when an interactive
 * element is hit, otherwise through the GestureDetector to the PageGestureListener. After each
 * layout, tapEventSender feeds the WebView a synthetic tap once no finger is pressing, and every
 * link navigation is handed to an external activity.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import app.util.ViewUtils;

class InteractiveWebView extends WebView {
    /**
     * Result of the latest accepted hit test, read on the UI thread and written by the bridge
     * thread under this object's lock; if no reply arrives before the wait ends, it keeps the
     * previous touch's value.
     */
    private boolean interactiveHit = false;
    /**
     * Set once the reply for the current touchSequence has arrived; onTouchEvent clears it before
     * asking and skips waiting if it is already set.
     */
    private boolean touchHandled = false;
    /**
     * Counts ACTION_DOWN queries; each reply carries the number of the query it answers.
     */
    private int touchSequence = 0;
    /**
     * True from an ACTION_DOWN that hit an interactive element until the next ACTION_UP;
     * tapEventSender holds back its synthetic tap while it is set.
     */
    private boolean pressing = false;
    /**
     * Set when the detector reports a drag outside an interactive element; it suppresses onFling
     * and makes the next ACTION_UP call onBack.
     */
    private boolean scrolling = false;
    /**
     * Registered under the name android so page script can call these methods; WebView invokes
     * them on its own background thread rather than the UI thread, hence the locking.
     */
    private class JavaScriptBridge {
        @JavascriptInterface
        public void elementExistsFromPoint(String value) {
            synchronized (InteractiveWebView.this) {
                // Replies look like sequence:boolean, e.g. "7:true"; a reply without a colon or
                // for an earlier touch is dropped, so a late answer cannot overwrite the current
                // one.
                int separator = value.indexOf(':');
                if (separator < 0 || !value.substring(0, separator).equals(String.valueOf(touchSequence))) {
                    return;
                }
                // parseBoolean yields true only for "true" in any case; any other text counts as
                // no hit.
                if (Boolean.parseBoolean(value.substring(separator + 1))) {
                    interactiveHit = true;
                } else {
                    interactiveHit = false;
                }

                touchHandled = true;
            }

            // Wakes the UI thread blocked in waitBriefly; notifyWaiters takes the same monitor, so
            // it runs after the state above is published.
            notifyWaiters();
        }

        @JavascriptInterface
        public void putLog(String className, String text) {
        }
    }

    // Once no finger is down, feeds the WebView a synthetic tap far outside the page.
    private final Runnable tapEventSender = new Runnable() {
        @Override
        public void run() {
            // A finger is still on an interactive element, so the tap is retried every 400 ms
            // until it is lifted.
            if (pressing) {
                postDelayed(tapEventSender, 400);
            } else {
                long time = SystemClock.uptimeMillis();
                // These events go straight to WebView's own handler, bypassing the hit test in
                // onTouchEvent; at Float.MAX_VALUE the point lies outside any page content.
                InteractiveWebView.super.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, Float.MAX_VALUE, Float.MAX_VALUE, 0));
                InteractiveWebView.super.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, Float.MAX_VALUE, Float.MAX_VALUE, 0));
            }
        }
    };

    private PageGestureListener touchListener = null;

    /**
     * Forwards to the listener only; every method here returns false, and onTouchEvent ignores the
     * detector's result anyway.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (touchListener != null) {
                touchListener.onDown(e);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags that began on an interactive element belong to the page and are not reported.
            if (!interactiveHit) {
                scrolling = true;
                if (touchListener != null) {
                    touchListener.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling is reported only if no drag was reported earlier in the same gesture.
            if (!scrolling && touchListener != null) {
                return touchListener.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    private GestureDetector gestureDetector;

    /**
     * Waits on this object's monitor, releasing it so the bridge method can enter its synchronized
     * block; it returns on notify, after 500 ms, or on interruption, whichever comes first.
     */
    private synchronized void waitBriefly() {
        try {
            wait(500);
        } catch (InterruptedException e) {
        }
    }

    private synchronized void notifyWaiters() {
        notify();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(17)
    public InteractiveWebView(Context context) {
        super(context);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setMediaPlaybackRequiresUserGesture exists from API 17, matching the TargetApi
        // annotation.
        if (ViewUtils.isJellyBeanMr1OrLater()) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is opened by whatever activity handles the URL; NEW_TASK is
                // needed because the context need not be an Activity, and returning true keeps the
                // WebView from loading it. A missing handler or other failure is swallowed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        setWebChromeClient(new WebChromeClient());

        // Defines the interactives registry in the page; the hit test in onTouchEvent calls
        // Dalvozo.MCMagazine.interactives.elementExistsFromPoint.
        loadUrl("javascript:(function(){"
                + "\"undefined\"==typeof Dalvozo&&(Dalvozo={});"
                + "if(!Dalvozo.MCMagazine)Dalvozo.MCMagazine={};"
                + "if(!Dalvozo.MCMagazine.Classes)Dalvozo.MCMagazine.Classes={};"
                + "if(!Dalvozo.MCMagazine.alert)Dalvozo.MCMagazine.alert=function(a){alert(a)};"
                + "if(!Dalvozo.MCMagazine.getUUID)Dalvozo.MCMagazine.getUUID=function(){var a=function(){return(65536*(1+Math.random())|0).toString(16).substring(1)};return a()+a()+\"-\"+a()+\"-\"+a()+\"-\"+a()+\"-\"+a()+a()+a()};"
                + "Dalvozo.MCMagazine.Classes.Interactives=function(){this.initialize.apply(this, arguments)};"
                + "Dalvozo.MCMagazine.Classes.Interactives.prototype={"
                + "elements:[],"
                + "arrayIndexesForElements:{},"
                + "initialize:function(){"
                + "this.elements=[];"
                + "this.arrayIndexesForElements={}"
                + "},"
                + "isElementRegistered:function(a){"
                + "for(;\"undefined\"!=typeof a;){"
                + "if(\"undefined\"!=typeof this.arrayIndexesForElements[a.getAttribute(\"x-dalvozo-uuid\")])return!0;"
                + "if(a==document.documentElement)break;"
                + "a=a.parentNode"
                + "}return!1"
                + "},"
                + "registerElement:function(a){"
                + "if(!this.isElementRegistered(a)){"
                + "var b=a.getAttribute(\"x-dalvozo-uuid\");"
                + "b||(b=Morisawa.MCMagazine.getUUID(),a.setAttribute(\"x-morisawa-uuid\",b));"
                + "this.elements.push(a);this.arrayIndexesForElements[b]=this.elements.length-1}},"
                + "registerElementsWithTagNameInDocument:function(a){"
                + "for(var a=document.getElementsByTagName(a),b=0;b<a.length;++b)this.registerElement(a[b])},"
                + "registerDefaultElementsInDocument:function(){"
                + "for(var a=\"a,video,audio,embed,object,form,fieldset,select,input,textarea,button,area\".split(\",\"),b=0;b<a.length;++b)this.registerElementsWithTagNameInDocument(a[b])},"
                + "removeElement:function(a){"
                + "this.isElementRegistered(a)&&(a=a.getAttribute(\"x-dalvozo-uuid\"),"
                + "this.elements.splice(this.arrayIndexesForElements[a],1),"
                + "delete this.arrayIndexesForElements[a])},"
                + "removeAllElements:function(){"
                + "for(var a=0;a<this.elements.length;++a)"
                + "this.elements[a].removeAttribute(\"x-dalvozo-uuid\");"
                + "this.elements=[];"
                + "this.arrayIndexesForElements={}},"
                + "elementExistsFromPoint:function(a,b){return this.isElementRegistered(document.elementFromPoint(a,b))}"
                + "};"
                + "Dalvozo.MCMagazine.interactives=new Dalvozo.MCMagazine.Classes.Interactives"
                + "})();");

        // The name android must match the object called by the hit-test script built in
        // onTouchEvent.
        addJavascriptInterface(new JavaScriptBridge(), "android");

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public void setTouchListener(PageGestureListener listener) {
        this.touchListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Each layout restarts the 400 ms delay, so a burst of layouts yields one synthetic tap
        // after the last of them.
        removeCallbacks(tapEventSender);
        postDelayed(tapEventSender, 400);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        switch (evt.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            int sequence;
            synchronized (this) {
                // Bumping the sequence under the lock makes any reply still pending for the
                // previous touch stale.
                touchHandled = false;
                sequence = ++touchSequence;
            }

            // Ask the page whether an interactive element lies under the touch point.
            loadUrl("javascript:android.elementExistsFromPoint('" + sequence + ":'+" +
                    String.format(java.util.Locale.JAPAN,
                            "Dalvozo.MCMagazine.interactives.elementExistsFromPoint" +
                            "((%d)/(%f), " +
                            "(%d)/(%f))",
                            Math.round(evt.getX()),
                            getScale(),
                            Math.round(evt.getY()),
                            getScale()) + ")");

            // The script divides view coordinates by getScale() to get page coordinates, e.g. x
            // 300 at scale 2.0 becomes 150; the JAPAN locale formats %f with a period, so the
            // expression stays valid JavaScript. The UI thread then blocks until the reply or the
            // 500 ms timeout, and checking touchHandled first skips the wait when the reply
            // already came.
            synchronized (this) {
                if (!touchHandled) {
                    waitBriefly();
                }
            }
            break;
        }

        // Every event feeds the detector, whichever branch handles it below.
        gestureDetector.onTouchEvent(evt);

        // An interactive hit gives the gesture to the WebView, whose own handled flag is returned.
        if (interactiveHit) {
            switch (evt.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressing = true;
                break;
            case MotionEvent.ACTION_UP:
                pressing = false;
                // A drag that was reported ends with onBack on release.
                if (scrolling) {
                    scrolling = false;
                    if (touchListener != null) {
                        touchListener.onBack();
                    }
                }
                break;
            }

            return super.onTouchEvent(evt);
        } else {
            switch (evt.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                pressing = false;
                if (scrolling) {
                    scrolling = false;
                    if (touchListener != null) {
                        touchListener.onBack();
                    }
                }
                break;
            }

            // Non-interactive touches leave the event unconsumed by this view.
            return false;
        }
    }
}
