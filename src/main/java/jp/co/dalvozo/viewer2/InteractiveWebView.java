/*
 * A web view that decides for each touch whether the finger landed on an interactive page element,
 * and lets the page handle the touch only in that case. The constructor configures the WebView,
 * injects a JavaScript registry of interactive elements, which is injected again after every page
 * load, and exposes InteractiveBridge to the page as "android". On each touch-down, onTouchEvent
 * asks the registry about the touched point and blocks for up to 500 ms until the bridge stores
 * the answer in hitInteractive. Touches on interactive elements go to the WebView; all touches
 * feed the gesture detector, which reports taps, scrolls and flings to the EmbeddedWebListener.
 */
package jp.co.dalvozo.viewer2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import jp.co.dalvozo.common.support.DeviceUtils;

class InteractiveWebView extends WebView {

    @SuppressWarnings({"unused", "ConstantConditions"})
    private static final String TAG = "s";
    /**
     * Result of the latest hit test, written on the bridge thread and read on the UI thread; when
     * no reply arrives within the wait, the value from the previous touch is used.
     */
    private boolean hitInteractive;
    /**
     * Set once the bridge has answered; reset at each touch-down so a reply to an earlier touch
     * does not skip the wait.
     */
    private boolean jsReplied;
    /**
     * True from a touch-down to a touch-up on an interactive element; holdRunnable keeps
     * postponing itself while it is set.
     */
    private boolean touchDown;
    /**
     * Set when a non-interactive gesture scrolls; cleared on touch-up, where it turns into an
     * onSwipeStart call.
     */
    private boolean scrolling;
    /**
     * Posted 400 ms after each layout. While a finger is down on an interactive element it
     * re-posts itself every 400 ms; otherwise it feeds the WebView's own onTouchEvent a down and
     * up pair at Float.MAX_VALUE coordinates, bypassing this class's hit test.
     */
    private final Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchDown) {
                postDelayed(holdRunnable, 400);
            } else {
                long eventTime = SystemClock.uptimeMillis();
                InteractiveWebView.super.onTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, Float.MAX_VALUE, Float.MAX_VALUE, 0));
                InteractiveWebView.super.onTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_UP, Float.MAX_VALUE, Float.MAX_VALUE, 0));
            }
        }
    };
    private EmbeddedWebListener listener;
    private GestureDetector gestureDetector;
    private String interactivesScript;
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Every touch-down is reported as onSingleTap, whether it hit an interactive element
            // or not; onTouchEvent ignores the detector's return value.
            if (listener != null) {
                listener.onSingleTap(e);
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

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls that started on an interactive element stay with the page and are not
            // reported.
            if (!hitInteractive) {
                scrolling = true;
                if (listener != null) {
                    listener.onScrollGesture(e1, e2, distanceX, distanceY);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector sees ACTION_UP before onTouchEvent clears scrolling, so a fling that
            // ends a scroll is not reported; only a fling with no earlier scroll events is
            // forwarded.
            if (!scrolling && listener != null) {
                return listener.onFlingGesture(e1, e2, velocityX, velocityY);
            }

            return false;
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public InteractiveWebView(Context context) {
        super(context);
        hitInteractive = false;
        jsReplied = false;
        touchDown = false;
        scrolling = false;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Autoplay without a user gesture is allowed only where DeviceUtils reports that the
        // device needs it.
        if (DeviceUtils.needsAutoPlayWorkaround()) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);

        // Overview mode with a wide viewport lays the page out at its own width and then zooms out
        // to fit the view.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A newly loaded page has a fresh JavaScript context, so the registry script is
                // injected again after each page finishes; the script creates the registry object
                // only when it is missing.
                view.loadUrl(interactivesScript);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(i);
                } catch (Exception e) {
                }
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient());

        // registry of interactive elements, used for hit testing on touch down
        String script = "javascript:(function(){\"undefined\"==typeof Dalvozo&&(Dalvozo={});"
                + "if(!Dalvozo.MCMagazine)Dalvozo.MCMagazine={};"
                + "if(!Dalvozo.MCMagazine.Classes)Dalvozo.MCMagazine.Classes={};"
                + "if(!Dalvozo.MCMagazine.alert)Dalvozo.MCMagazine.alert=function(a){alert(a)};"
                + "if(!Dalvozo.MCMagazine.getUUID)Dalvozo.MCMagazine.getUUID=function(){var a=function(){return(65536*(1+Math.random())|0).toString(16).substring(1)};return a()+a()+\"-\"+a()+\"-\"+a()+\"-\"+a()+\"-\"+a()+a()+a()};"
                + "Dalvozo.MCMagazine.Classes.Interactives=function(){this.initialize.apply(this, arguments)};"
                + "Dalvozo.MCMagazine.Classes.Interactives.prototype={"
                + "elements:[],arrayIndexesForElements:{},"
                + "initialize:function(){this.elements=[];this.arrayIndexesForElements={}},"
                + "isElementRegistered:function(a){for(;\"undefined\"!=typeof a;){if(\"undefined\"!=typeof this.arrayIndexesForElements[a.getAttribute(\"x-dalvozo-uuid\")])return!0;if(a==document.documentElement)break;a=a.parentNode}return!1},"
                + "registerElement:function(a){if(!this.isElementRegistered(a)){var b=a.getAttribute(\"x-dalvozo-uuid\");b||(b=Dalvozo.MCMagazine.getUUID(),a.setAttribute(\"x-dalvozo-uuid\",b));this.elements.push(a);this.arrayIndexesForElements[b]=this.elements.length-1}},"
                + "registerElementsWithTagNameInDocument:function(a){for(var a=document.getElementsByTagName(a),b=0;b<a.length;++b)this.registerElement(a[b])},"
                + "registerDefaultElementsInDocument:function(){for(var a=\"a,video,audio,embed,object,form,fieldset,select,input,textarea,button,area\".split(\",\"),b=0;b<a.length;++b)this.registerElementsWithTagNameInDocument(a[b])},"
                + "removeElement:function(a){this.isElementRegistered(a)&&(a=a.getAttribute(\"x-dalvozo-uuid\"),this.elements.splice(this.arrayIndexesForElements[a],1),delete this.arrayIndexesForElements[a])},"
                + "removeAllElements:function(){for(var a=0;a<this.elements.length;++a)this.elements[a].removeAttribute(\"x-dalvozo-uuid\");this.elements=[];this.arrayIndexesForElements={}},"
                + "elementExistsFromPoint:function(a,b){return this.isElementRegistered(document.elementFromPoint(a,b))}};"
                + "Dalvozo.MCMagazine.interactives||(Dalvozo.MCMagazine.interactives=new Dalvozo.MCMagazine.Classes.Interactives)"
                + "})();";

        // Kept so onPageFinished can inject it again. In the registry, each registered element
        // gets a random id attribute, and the hit test walks from the touched element up through
        // its parents to the document element, so a touch on a child of a registered element also
        // counts as a hit.
        interactivesScript = script;
        loadUrl(script);

        // Registered as "android" because the touch-down script calls
        // android.elementExistsFromPoint.
        addJavascriptInterface(new InteractiveBridge(), "android");

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Its methods are called from the WebView's JavaScript bridge thread rather than the UI
     * thread, which is why the reply is published under the view's monitor and followed by notify.
     */
    private class InteractiveBridge {
        @JavascriptInterface
        public void putLog(String tag, String message) {
        }

        @JavascriptInterface
        public void elementExistsFromPoint(String value) {
            synchronized (InteractiveWebView.this) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so any
                // other reply counts as a miss.
                if (Boolean.parseBoolean(value)) {
                    hitInteractive = true;
                } else {
                    hitInteractive = false;
                }
                jsReplied = true;
            }
            notifyJs();
        }
    }

    /**
     * Waits on the view's monitor for at most 500 ms; a timeout or interrupt simply returns and
     * leaves hitInteractive unchanged.
     */
    private synchronized void waitForJs() {
        try {
            wait(500);
        } catch (InterruptedException e) {
        }
    }

    private synchronized void notifyJs() {
        notify();
    }

    public void setListener(EmbeddedWebListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restarting the timer on every layout means holdRunnable first runs 400 ms after the
        // latest layout pass.
        removeCallbacks(holdRunnable);
        postDelayed(holdRunnable, 400);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch-down runs the hit test; the remaining events of the gesture reuse its answer.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            jsReplied = false;
            int[] location = new int[2];
            getLocationInWindow(location);
            // The formula reduces to x / scale + round(windowLeft / scale), because the page
            // offsets cancel out, giving a viewport point for elementFromPoint. Example: x 300,
            // scale 2.0 and a left edge at 40 give 150 + 20 = 170. Locale.US makes %f use a dot as
            // the decimal separator, so the script parses.
            String script = String.format(Locale.US, "javascript:android.elementExistsFromPoint("
                            + "Dalvozo.MCMagazine.interactives.elementExistsFromPoint("
                            + "(%d)/(%f)+((window.pageXOffset)+(%d))-(window.pageXOffset), "
                            + "(%d)/(%f)+((window.pageYOffset)+(%d))-(window.pageYOffset)"
                            + ")"
                            + ")",
                    Math.round(event.getX()), getScale(), Math.round(location[0] / getScale()),
                    Math.round(event.getY()), getScale(), Math.round(location[1] / getScale()));
            loadUrl(script);
            // wait briefly for the page to report whether an interactive element was hit
            boolean waitForReply;
            // Checking jsReplied under the lock skips the wait when the answer arrived during
            // loadUrl; otherwise the UI thread blocks for up to 500 ms waiting for the bridge.
            synchronized (this) {
                waitForReply = !jsReplied;
            }
            if (waitForReply) {
                waitForJs();
            }
        }

        // Every event reaches the gesture detector before the routing below, whatever the hit
        // result.
        gestureDetector.onTouchEvent(event);

        if (hitInteractive) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                    touchDown = false;
                    if (scrolling) {
                        scrolling = false;
                        if (listener != null) {
                            listener.onSwipeStart();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Only touches on interactive elements are passed to the WebView.
            return super.onTouchEvent(event);
        } else {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    touchDown = false;
                    if (scrolling) {
                        scrolling = false;
                        if (listener != null) {
                            listener.onSwipeStart();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Non-interactive touches are never handed to the WebView, and false is returned for them.
        return false;
    }
}
