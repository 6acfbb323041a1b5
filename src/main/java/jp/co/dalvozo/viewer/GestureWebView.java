/*
 * WebView subclass that shows page content with JavaScript on and turns touch gestures into
 * PageGestureListener callbacks, holding them back when the page handles the touch itself.
 * onTouchEvent passes each event to a GestureDetector, resets per-touch state on ACTION_DOWN, and
 * calls onBack on ACTION_UP after a forwarded scroll. Three pieces of state link the callbacks:
 * scrolling, set 100 ms after a touch starts; flinging, set once a scroll has been forwarded; and
 * the bridge flag, set by injected page script on touchstart or touchmove preventDefault and by
 * link navigation. With no listener set, the callbacks are skipped.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.ViewUtils;

import jp.co.dalvozo.library.MrswActivityMain;

class GestureWebView extends WebView {
    /**
     * Set by pressRunnable 100 ms after each ACTION_DOWN and cleared on the next down; taps and
     * scrolls are forwarded only while it is true.
     */
    private boolean scrolling = false;
    /**
     * True from the first forwarded onScroll until ACTION_UP; it stops onFling from being
     * forwarded and makes ACTION_UP call onBack.
     */
    private boolean flinging = false;
    private PageGestureListener tapListener = null;

    /**
     * Exposed to page JavaScript as Host; its flag is written both by the page script and by Java
     * code on the UI thread.
     */
    private PreventDefaultBridge bridge = new PreventDefaultBridge();
    private String preventDefaultJs = null;
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            if (tapListener != null) {
                tapListener.onDown(e);
            }
            // onTouchEvent ignores the detector's return value, so these false results do not
            // change how the WebView handles the event.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // 押下を確認
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // 押下を解除

            Runnable run = () -> {
                if (scrolling && !bridge.getDefaultPrevented()) {
                    if (tapListener != null) {
                        tapListener.onSingleTapUp(e);
                    }
                }
            };

            // The check waits 150 ms after lift-off so that a preventDefault notice from the page,
            // or link handling in shouldOverrideUrlLoading, can set the bridge flag first. By then
            // the same touch's 100 ms pressRunnable has also run, unless a newer ACTION_DOWN has
            // reset scrolling.
            int compatDelay = 150;
            postDelayed(run, compatDelay);

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 滑らせた指が動き始めた
            if (scrolling && !bridge.getDefaultPrevented()) {
                // Marks the touch as a forwarded scroll, so the following onFling is not forwarded
                // and ACTION_UP reports onBack.
                flinging = true;
                if (tapListener != null) {
                    return tapListener.onScroll(e1, e2, distanceX, distanceY);
                }
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // 長押し中
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 滑らせた指を離した(フリック終了)
            if (!flinging && tapListener != null) {
                // GestureDetector calls onFling before onTouchEvent clears flinging on ACTION_UP,
                // so a fling is forwarded only when no scroll was forwarded during that touch.
                return tapListener.onFling(e1, e2, velocityX, velocityY);
            }

            return false;
        }
    };
    private GestureDetector gestureDetector;

    /**
     * One shared instance, so every ACTION_DOWN posts the same Runnable.
     */
    private final Runnable pressRunnable = this::enableLongPress;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public GestureWebView(Context context) {
        super(context);

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version check.
        if (ViewUtils.isJellyBeanMr1OrLater()) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        addJavascriptInterface(bridge, "Host");

        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each loaded page starts with a fresh script context, so the preventDefault hook
                // is injected again after every page load, followed by a play() call on the first
                // video element.
                if (preventDefaultJs != null) {
                    view.loadUrl(preventDefaultJs);
                }
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Marks the touch as handled by the page so the delayed tap is not forwarded, then
                // passes the URL to the host activity when it is MrswActivityMain. Returning true
                // stops the WebView from loading the URL itself.
                bridge.setDefaultPrevented(true);
                if (getContext() instanceof MrswActivityMain) {
                    ((MrswActivityMain)getContext()).openUrl(url);
                }
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient());

        // ページ側で touchstart/touchmove の preventDefault が呼ばれたら Host に通知する
        String js =
                "javascript:(function(){" +
                        "var e; try {e = document.createEvent(\"Event\");} catch(e) {e = {};} if (!(\"_hasInstalledDefaultPreventedNotification\" in e)) {" +
                        "var _prototype = Event.prototype; if (\"defineProperty\" in Object) {" +
                        "Object.defineProperty(_prototype, \"_hasInstalledDefaultPreventedNotification\", {\"value\" : true});" +
                        "} else {" +
                        "_prototype[\"_hasInstalledDefaultPreventedNotification\"] = true;" +
                        "} var _super = {preventDefault: _prototype.preventDefault}; _prototype.preventDefault = function() {var eventType = this.type.toLowerCase(); " +
                        "switch (eventType) {case \"touchstart\": case \"touchmove\": Host.setDefaultPrevented(true); break; default: break;} _super.preventDefault.apply(this, arguments);};}})();";
        // Kept so onPageFinished can install it again. The script marks Event.prototype with a
        // flag property, so running it twice on one document wraps preventDefault only once.
        preventDefaultJs = js;
        // Installs the hook on the document present at construction.
        loadUrl(js);

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    private void enableLongPress() {
        scrolling = true;
    }

    public void setTapListener(PageGestureListener listener) {
        tapListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector sees each event before the switch. On ACTION_UP, onFling therefore still
        // sees flinging before it is cleared below; on ACTION_DOWN, onDown runs before scrolling
        // is reset.
        gestureDetector.onTouchEvent(event);
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                scrolling = false;
                bridge.setDefaultPrevented(false);
                // pressRunnable is not removed on ACTION_UP, so scrolling becomes true 100 ms
                // after every down, even for a quick tap.
                postDelayed(pressRunnable, 100);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (flinging) {
                    flinging = false;
                    if (tapListener != null) {
                        tapListener.onBack();
                    }
                }
                break;
            }
        }

        // Vertical scrollbars are turned off in the constructor, so ACTION_MOVE events skip the
        // WebView's own handling and false is returned for them; all other actions still reach
        // super.onTouchEvent.
        return isVerticalScrollBarEnabled() || event.getActionMasked() != MotionEvent.ACTION_MOVE ? super.onTouchEvent(event) : false;
    }

    private class PreventDefaultBridge {
        private boolean defaultPrevented;

        @JavascriptInterface
        public boolean getDefaultPrevented() {
            return defaultPrevented;
        }

        @JavascriptInterface
        public void setDefaultPrevented(boolean defaultPrevented) {
            this.defaultPrevented = defaultPrevented;
        }
    }
}
