/*
 * A web view that lets page scripts claim touches and otherwise turns touches into reader
 * gestures. The constructor installs PreventDefaultBridge as "Host" and injects a script that
 * wraps Event.preventDefault, so that a touchstart or touchmove the page cancels sets the bridge
 * flag; the script is injected again after each page load. onTouchEvent clears the flag and starts
 * a 100 ms arming timer on each touch-down. The gesture listener forwards scrolls and taps to the
 * EmbeddedWebListener only once that timer has fired and the page has not prevented the default.
 */
package jp.co.dalvozo.viewer2;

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

import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.library.MrswActivityMain;

class TouchWebView extends WebView {

    @SuppressWarnings({"unused", "ConstantConditions"})
    private static final String TAG = "r";
    /**
     * Becomes true 100 ms after a touch-down, and scroll events before that are dropped. Example:
     * a finger that starts moving 60 ms after touching gets no onScrollGesture calls until the 100
     * ms mark.
     */
    private boolean tapArmed;
    /**
     * Set by a forwarded scroll and cleared on touch-up, where it becomes an onSwipeStart call.
     */
    private boolean scrolled;
    private EmbeddedWebListener listener;
    private PreventDefaultBridge bridge;
    private GestureDetector gestureDetector;
    private String preventDefaultScript;
    private final Runnable armTapRunnable = new Runnable() {
        @Override public void run() {
            tapArmed = true;
        }
    };
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override public boolean onDown(MotionEvent e) {
            if (listener != null) {
                listener.onSingleTap(e);
            }
            return false;
        }

        @Override public void onShowPress(MotionEvent e) {
        }

        @Override public void onLongPress(MotionEvent e) {
        }

        // The tap is reported as onLongTap 150 ms later, which leaves time for the page's touch
        // handlers or a followed link to set the prevented flag. It is dropped if the flag was
        // set, or if a new touch-down reset tapArmed and its 100 ms have not yet passed.
        @Override public boolean onSingleTapUp(final MotionEvent event) {
            postDelayed(new Runnable() {
                @Override public void run() {
                    if (!tapArmed || bridge.getDefaultPrevented()) {
                        return;
                    }

                    if (listener != null) {
                        listener.onLongTap(event);
                    }
                }
            }, 150);
            return false;
        }

        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!tapArmed || bridge.getDefaultPrevented()) {
                return false;
            }

            scrolled = true;
            if (listener != null) {
                return listener.onScrollGesture(e1, e2, distanceX, distanceY);
            }

            return false;
        }

        // The switch in onTouchEvent runs before the detector, so on touch-up scrolled is already
        // cleared when the detector evaluates onFling for that gesture.
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!scrolled && listener != null) {
                return listener.onFlingGesture(e1, e2, velocityX, velocityY);
            }

            return false;
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public TouchWebView(Context context) {
        super(context);
        tapArmed = false;
        scrolled = false;
        listener = null;
        bridge = new PreventDefaultBridge();
        gestureDetector = null;
        // Scroll bars are turned off, and with the vertical bar disabled, onTouchEvent keeps move
        // events away from the WebView.
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        if (DeviceUtils.needsAutoPlayWorkaround()) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        settings.setDomStorageEnabled(true);

        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        addJavascriptInterface(bridge, "Host");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The guard property set by the script keeps a repeated injection from wrapping
                // preventDefault a second time.
                if (preventDefaultScript != null) {
                    view.loadUrl(preventDefaultScript);
                }
                // Then asks the first video element in the page to play.
                view.loadUrl("javascript:(function() { "
                        + "document.getElementsByTagName('video')[0].play(); "
                        + "})()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Marking the default as prevented makes a tap check that is still pending drop
                // out, so following a link does not also fire onLongTap. The URL goes to the
                // hosting main activity when that is the context, and returning true keeps the
                // WebView on its page.
                bridge.setDefaultPrevented(true);
                if (getContext() instanceof MrswActivityMain) {
                    ((MrswActivityMain)getContext()).openUrl(url);
                }
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient());

        // reports preventDefault() on touchstart/touchmove back through the "Host" bridge
        final String script = "javascript:(function(){"
                + "var e; try {e = document.createEvent(\"Event\");} catch(e) {e = {};} "
                + "if (!(\"_hasInstalledDefaultPreventedNotification\" in e)) {"
                + "var _prototype = Event.prototype; "
                + "if (\"defineProperty\" in Object) {"
                + "Object.defineProperty(_prototype, \"_hasInstalledDefaultPreventedNotification\", {\"value\" : true});"
                + "} else {_prototype[\"_hasInstalledDefaultPreventedNotification\"] = true;} "
                + "var _super = {preventDefault: _prototype.preventDefault}; "
                + "_prototype.preventDefault = function() {"
                + "var eventType = this.type.toLowerCase(); "
                + "switch (eventType) {"
                + "case \"touchstart\": case \"touchmove\": "
                + "Host.setDefaultPrevented(true); "
                + "break; "
                + "default: "
                + "break;} "
                + "_super.preventDefault.apply(this, arguments);};"
                + "}})();";

        // Kept so onPageFinished can inject it again after each page load.
        preventDefaultScript = script;
        loadUrl(script);

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public void setListener(EmbeddedWebListener listener) {
        this.listener = listener;
    }

    /**
     * Flag written from page JavaScript on the bridge thread and from the UI thread; it is cleared
     * at every touch-down.
     */
    private class PreventDefaultBridge {
        private boolean defaultPrevented;
        @JavascriptInterface public boolean getDefaultPrevented() {
            return defaultPrevented;
        }

        @JavascriptInterface public void setDefaultPrevented(boolean value) {
            defaultPrevented = value;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapArmed = false;
                // Each gesture starts with the flag cleared and stays unarmed until armTapRunnable
                // runs 100 ms later.
                bridge.setDefaultPrevented(false);
                postDelayed(armTapRunnable, 100);
                break;
            case MotionEvent.ACTION_UP:
                if (scrolled) {
                    scrolled = false;
                    if (listener != null) {
                        listener.onSwipeStart();
                    }
                }
                break;
            default:
                break;
        }

        // The detector sees every event, including moves that are withheld from the WebView below.
        gestureDetector.onTouchEvent(event);

        // Move events are kept from the WebView while the vertical scroll bar is disabled, as the
        // constructor leaves it, so the page does not scroll itself; all other events go to the
        // WebView.
        return (isVerticalScrollBarEnabled()==false && event.getActionMasked()==MotionEvent.ACTION_MOVE) ? false : super.onTouchEvent(event);
    }
}
