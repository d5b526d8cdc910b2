/*
 * Shows one page of a vertically paged reader and everything layered over it: the page tiles,
 * region highlights, asset icons, media and web players for page assets, tweet avatars,
 * annotations and an ad. Touches enter through onTouchEvent. It handles panning at zoom and pinch
 * zoom itself and feeds the rest to a GestureDetector, whose listeners page on fling, zoom in
 * steps on double tap and turn taps and long presses into callback calls. Setup runs in this
 * order: setupRegions must create the highlighter before touches arrive, show2 marks the page
 * ready and posts the overlay build, onOverlaysBuilt creates the asset players, and onTilesReady
 * posts the tweet and annotation layers. hide reverses all of this. The code shares base-class
 * state such as scrollPosition, touchAction, gestureStarted and targetScale across its listeners
 * and runnables.
 */
package jp.co.dalvozo.viewer2;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.common.model.CompleteSink;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.NormalizedRect;
import jp.co.dalvozo.common.model.content.PlaybackState;
import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.document.BookLayout.Page.Canvas2.Image;
import jp.co.dalvozo.library.document.BookLayout.Page.Zone;
import jp.co.dalvozo.library.document.ContentsData.Section;
import jp.co.dalvozo.annotation.NoteInputData;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.speech.engine.SpeechController;
import jp.co.dalvozo.tweet.ImageLoadTask;
import jp.co.dalvozo.tweet.TweetApi;
import jp.co.dalvozo.api.response.AreaLink;
import jp.co.dalvozo.api.response.Tweet;
import jp.co.dalvozo.api.response.TweetSearchResponse;

/**
 * Subclasses can change the paging axis and direction by overriding isHorizontal and isReversed;
 * onFling, onScroll and onTouchEvent consult them, while scrollBy always returns its leftover
 * along y.
 */
class ReaderPageView
extends BasePageView
{
    private static final String LOG_TAG = "d";

    /**
     * Decoded drawable bitmaps keyed by resource id, static so that every page view and both
     * AssetIconView and TweetOverlayView reuse one decode per icon; it is a ConcurrentHashMap, so
     * any thread may read it.
     */
    private static ConcurrentHashMap<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<Integer, Bitmap>();

    /**
     * Created in the constructor with both listeners below; onTouchEvent feeds it only while
     * touchAction is 0 or 3, and onGestureEnd feeds it the final up event when the base class did
     * not take the gesture.
     */
    private GestureDetector gestureDetector = null;

    /**
     * The part along the paging axis of the last scroll that scrollBy (scrollByDelta in PageView)
     * could not apply. It is reset on each touch down.
     */
    protected float scrollRemainder = 0f;

    /**
     * Turns detector callbacks into paging and scrolling: onScroll adds up the finger travel along
     * the paging axis and onFling reads its sign to pick the next or previous page.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        /** スクロールのオフセット */
        private int scrollOffset = 0;

        // Runs on each touch down that reaches the detector, so scrollOffset only counts travel
        // within the current gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            // 落下点からのスクロール座標をリセット
            scrollOffset = 0;
            // GestureDetector keeps tracking the gesture whatever this returns, so later scroll,
            // fling and long-press callbacks still arrive.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling drops the highlight, even one too slow or too short to change the page.
            regionHighlighter.clear();

            if (isDefaultScale()) {
                // A fling pages only at scale one, only faster than 75 px/s along the paging axis
                // (vertical here, horizontal in PageView), and only after more than 1 px of
                // accumulated scroll.
                if ( Math.abs(isHorizontal() ? velocityX : velocityY) > 75 ) {
                    // 通過点までのスクロール量に応じて前後を判定
                    if ( Math.abs(scrollOffset) > 1 ) {
                        // Setting touchAction to 4 makes it neither 0 nor 3, so onTouchEvent stops
                        // passing the rest of this gesture to the detector. Example: velocityY
                        // -300 and scrollOffset 40 give 300 > 75 and 40 > 1, and (40 > 0) != false
                        // calls flingNext.
                        touchAction = 4;
                        // distances are previous minus current, so a positive total means the
                        // finger moved up (or left), which goes to the next page; pages that run
                        // the other way (isReversed) go to the previous one.
                        if ((scrollOffset > 0) != isReversed()) {
                            flingNext();
                        } else {
                            flingPrev();
                        }
                        // The fling counts as handled even when the callback declines to change
                        // page, because the callback's result is ignored here.
                        return true;
                    }
                }
            }
            return false;
        }

        // Both helpers pass this page's index so the callback knows which page the fling started
        // on.
        private boolean flingNext() {
            return callback.onFlingNext(index);
        }
        private boolean flingPrev() {
            return callback.onFlingPrev(index);
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            // Long presses do nothing until show2 has set ready.
            if (!ready) {
                return;
            }

            regionHighlighter.clear();

            // A long press that follows a scroll is swallowed, and the flag is reset here so the
            // next gesture starts clean.
            if (gestureStarted) {
                gestureStarted = false;
                return;
            }

            // The touch is converted into the same coordinate space as isInPage and the region
            // rects; presses outside the page area are ignored entirely.
            Point point = toScreenPoint(event.getX(), event.getY(), false);
            if (!isInPage(point.x, point.y)) {
                return;
            }

            // With tweets on, a long press first tries to open a posting balloon. When the tweet
            // data is not loaded and selected it only shows a toast and returns, so
            // callback.onLongPress is not reached.
            if ( library.isTweetAvailable() && library.getViewerPreferences().isTweetEnabled() ) {

                if (tweetOverlay == null || tweetOverlay.tweetData == null || !tweetOverlay.tweetData.getSelected()) {
                    // 読み込み中
                    Toast.makeText(getContext(), R.string.mrsw_tweet_message_error_load_try_again_later, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Adding offsetX and offsetY turns the converted point into whole-page
                // coordinates, which findNameAt uses to name the image under the finger.
                String imageId = library.getBookSession().findNameAt(
                        pageId,
                        offsetX + point.x,
                        offsetY + point.y);
                if ( !TweetApi.isAllowed(imageId) ) {
                    // つぶやき不許可ページ
                    Toast.makeText(getContext(), R.string.mrsw_tweet_response_restricted_page, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The balloon appears only once the user has a tweet screen name; without one the
                // press still falls through to the callback.
                if ( library.getViewerPreferences().hasTweetScreenName() ) {
                    // つぶやきリンクを表示
                    showLinkTarget(imageId, point.x, point.y);
                }
            }

            // The callback receives raw view coordinates, not the converted page point used above.
            callback.onLongPress(event.getX(), event.getY());
        }

        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY)
        {
            // Scrolling starts once either axis moves at least 8 dp in one step (16 px at density
            // 2). After that, touchAction 3 lets every later step through, however small.
            if( (touchAction == 3)
            ||  (Math.abs(distanceX) >= DensityUtils.dpToPx(getContext(), 8))
            ||  (Math.abs(distanceY) >= DensityUtils.dpToPx(getContext(), 8)) )
            {
                // touchAction 3 is one of the two values for which onTouchEvent keeps feeding the
                // detector, so the closing fling is still detected.
                touchAction = 3;
                gestureStarted = true;

                // The offset sums the distance along the paging axis since onDown, and onFling
                // uses its sign to choose the direction.
                regionHighlighter.clear();

                // スクロールオフセット
                scrollOffset += (int)(isHorizontal() ? distanceX : distanceY);

                // Along the paging axis the offset is passed rather than the step: the reader
                // moves this page with the finger, so each step only holds what is still to move.
                if (isHorizontal()) {
                    callback.onScrollItem(index, scrollOffset, distanceY);
                } else {
                    callback.onScrollItem(index, distanceX, scrollOffset);
                }
            }
            // Returning false leaves the gesture to other handlers; the paging work has already
            // been passed to the callback.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // do nothing
            return false;
        }

    };

    /**
     * Double tap zooms through zoomSteps; only the up event of the second tap acts.
     */
    private final GestureDetector.OnDoubleTapListener doubleTapListener =
    new GestureDetector.OnDoubleTapListener() {

        // Zoom is not done here but in onDoubleTapEvent, on the up of the second tap, so the focus
        // comes from where the finger lifts.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // do nothing
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            event.getActionMasked();

            // Down and move events of the second tap fall through and return false.
            switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                {
                    regionHighlighter.clear();
                    // Picks the first step more than 1% above targetScale, otherwise wraps to the
                    // first step. With steps {1, 2, 4}: targetScale 1 gives 2, 2 gives 4, and 4
                    // stays 1. With no steps, targetScale keeps its value but the animation still
                    // starts.
                    if (zoomSteps.length > 0) {
                        float scale = zoomSteps[0];
                        for(int i=1; i < zoomSteps.length; i++) {
                            if ( targetScale < (zoomSteps[i] * 0.99F) ) {
                                scale = zoomSteps[i];
                                break;
                            }
                        }
                        // The chosen step is kept within minScale and maxScale.
                        targetScale = Math.min(Math.max(scale, minScale), maxScale);
                    }
                    // The focus is stored in content coordinates, meaning the view point plus the
                    // current scroll, which is how the pinch code in onTouchEvent stores it too.
                    zoomFocus.set(event.getX()+scrollPosition.x, event.getY()+scrollPosition.y);
                    startZoomAnimation();
                }
                return true;
            }
            return false;
        }

        // Runs only after the detector rules out a double tap, so a single tap acts with a short
        // delay.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Before the page is ready a tap is consumed without any action.
            if (!ready) {
                return true;
            }
            boolean result = false;

            // ズーム倍率に応じてページをタップしてもUIを表示しないようにする
            if (fixedZoom) {
                // With fixedZoom set, every tap is treated as the end of a gesture, so it only
                // clears the highlight.
                gestureStarted = true;
            }
            // つぶやきをタップしてもUIを表示しないようにする
            if ( null != tweetOverlay ) {
                // hitTestTweet opens the tweet's balloon itself when it hits, so the tap must not
                // also reach the page UI.
                if ( tweetOverlay.hitTestTweet(event.getX(), event.getY()) ) {
                    gestureStarted = true;
                }
            }

            if (gestureStarted) {
                gestureStarted = false;
                // onPageReset clears the highlight left by the touch down; returning false tells
                // the caller the tap was not used.
                onPageReset();
                return false;
            }

            // In media-note mode a tap on a type 1 MeCL region goes straight to onTap, since
            // selectRegion leaves such regions unhighlighted.
            if ( library.isMediaNoteMode() ) {
                if ( (regionHighlighter.activeRegion != null)
                &&   (regionHighlighter.activeRegion.getType() == 1)
                &&   (regionHighlighter.activeRegion.isMecl()) )
                {
                    return callback.onTap();
                }
            }

            Point point = toScreenPoint(event.getX(), event.getY(), false);
            if (isInPage(point.x, point.y))
            {
                // activeRegion was chosen by selectRegion on touch down, so the tap acts on the
                // region under the finger when it went down.
                if( regionHighlighter.activeRegion != null )
                {
                    ElementInfo elem = regionHighlighter.activeRegion;
                    Rect region  = elem.getRegionRect();
                    // The destination rect, when present, decides where the callback is told the
                    // asset sits on screen; otherwise the region's own rect is used.
                    Rect dstRect = (elem.getDestinationRect() != null) ? elem.getDestinationRect() : region;

                    // Scroll is read before the switch because the type 4 branch needs it to put
                    // the zoom focus back into content coordinates.
                    int scrollX = getScrollPositionX();
                    int scrollY = getScrollPositionY();

                    Rect screenRegion = new Rect();
                    transformRect(screenRegion, dstRect);

                    // The callback gets the first chance at every region tap; when it returns true
                    // the type-specific handling below is skipped.
                    result = callback.onAssetTap(index, elem, screenRegion, null);

                    switch(elem.getType())
                    {
                    // For type 2 (media) regions, the PageItem whose overlay has the same region
                    // id toggles its controller, and that item's result becomes the tap result.
                    case 2:
                        if( !result && pageItems != null )
                        {
                            for(PageItem item : pageItems)
                            {
                                if( item.getOverlay().getRegionId().equals(elem.getRegionId()) )
                                {
                                    result = item.updateController();
                                }
                                else
                                {
                                    item.isControllerBusy();
                                }
                            }
                        }
                        break;

                    // Type 4 regions zoom so that the region fills the view. Example: view
                    // 1080x1920 and region 540x480 on screen give w = 2 and h = 4, so the target
                    // is 2 before clamping.
                    case 4:
                        if( !result )
                        {
                            Rect zoomRect = new Rect();
                            transformRect(zoomRect, (elem.getDestinationRect() != null) ? elem.getDestinationRect():elem.getRegionRect());
                            float w = (float)viewRect.width()  / (float)zoomRect.width();
                            float h = (float)viewRect.height() / (float)zoomRect.height();
                            targetScale = Math.min(w, h);
                            targetScale = Math.min(Math.max(targetScale, minScale), maxScale);

                            // A second tap on a region that is already at or past its fit scale
                            // zooms back out to the first step and drops the highlight, so the
                            // region toggles.
                            if( getCurrentScale() < targetScale )
                            {
                                // The region's screen centre plus the scroll gives the focus in
                                // content coordinates.
                                zoomFocus.set(zoomRect.centerX()+scrollX, zoomRect.centerY()+scrollY);
                            }
                            else
                            {
                                targetScale = zoomSteps[0];
                                regionHighlighter.clear();
                            }

                            startZoomAnimation();
                            result = true;
                        }
                        break;

                    default:
                        break;
                    }
                }
                else
                {
                    // With no region under the touch, link zones are tested instead; an empty or
                    // null id means no link was hit.
                    String link = regionHighlighter.findLinkAt(point.x, point.y);
                    if( !TextUtils.isEmpty(link) )
                    {
                        result = callback.onLinkTap(index, link);

                        // When the callback takes the link, the page zooms back to the first step.
                        if( result )
                        {
                            targetScale = zoomSteps[0];
                            startZoomAnimation();
                        }
                    }
                }

                // Anything not handled above still reaches onTapAt, which gets the converted page
                // point.
                if( !result )
                {
                    result = callback.onTapAt(index, point.x, point.y);
                }
            }
            else
            {
                // Taps outside the page area go to onTap with no position.
                result = callback.onTap();
            }

            return result;
        }

    };

    /**
     * Posted by onAnimationStop. When logging is on and the page is ready and zoomed, it logs the
     * visible part of the page as a normalized rect.
     */
    private final Runnable sendPositionRunnable = new Runnable() {

        @Override
        public void run() {
            if (library.isLoggingEnabled()) {
                // 準備済みでなければ何もしない
                if (!isReady()) return;
                // 拡大していなければ何もしない
                if ( isDefaultScale() ) return;

                // Example: pageWidth 1000, offsetX 0, scale 2, pageRect width 1000 and view width
                // 1000 give scaledWidth 2000. With scrollPosition.x 600 the left edge is (0 + 300)
                // / 1000 = 0.3, and the width is 1 * (1000 / 2000) = 0.5.
                float scale = getFineScale();
                int viewWidth    = viewRect.width();
                int viewHeight   = viewRect.height();
                int scaledWidth  = Math.round( (float)pageRect.width()  * scale );
                int scaledHeight = Math.round( (float)pageRect.height() * scale );
                // ページ上での位置
                PointF point = new PointF(
                        (offsetX + (float)scrollPosition.x / scale) / (float)pageWidth,
                        (offsetY + (float)scrollPosition.y / scale) / (float)pageHeight);

                // 使用率
                float scalePw = (float)(pageWidth - offsetX) / (float)pageWidth;
                // The page part past the offset is the base share of the view; when the scaled
                // page is wider or taller than the view, that share is cut by the fraction that
                // fits on screen.
                float scalePh = (float)(pageHeight - offsetY) / (float)pageHeight;
                float scalew = (scaledWidth > viewWidth)   ? scalePw * ((float)viewWidth  / (float)scaledWidth) : scalePw;
                float scaleh = (scaledHeight > viewHeight) ? scalePh * ((float)viewHeight / (float)scaledHeight) : scalePh;

                // 正規化されたRectを作成
                NormalizedRect rect = new NormalizedRect(point, scalew, scaleh);
                // ログを出力
                EventLogger.logEditRect(getContext(), rect, index, isSpread);
            }
        }

    };

    /** 領域ハイライター */
    private RegionHighlighter regionHighlighter = null;
    /** リンク表示領域 */
    private AssetIconView assetIcons = null;
    // つぶやきオーバーレイ
    private TweetOverlayView tweetOverlay = null;
    // 単発の吹き出し
    private BalloonView tapFeedback = null;
    // アノテーション
    private AnnotationView annotationView = null;

    /**
     * Created by showAd and dropped by removeAd; bringOverlaysToFront and showAnnotation keep it
     * above the annotation layer.
     */
    private AdView adView = null;

    // Text of the MeCL regions drawn in balloons, shown in quick view
    private OverlayView balloonText = null;

    /**
     * Children are stacked bottom to top: tileView goes in at index 0 so every later view draws
     * above the page image, and assetIcons sits directly over it.
     */
    public ReaderPageView(
            Context context,
            int index,
            boolean special,
            BalloonControl balloonControl)
    {
        // The base constructor runs first, so library, layoutParams and the other base fields used
        // below are already set.
        super(context, index, special, balloonControl);

        tileView = new TileView(getContext());
        tileView.setBackgroundColor(library.getBackgroundColor(getContext()));
        tileView.setLayoutParams(layoutParams);
        addView(tileView, 0);

        assetIcons = new AssetIconView(getContext());
        assetIcons.setLayoutParams(layoutParams);
        addView(assetIcons);

        // The double tap listener must be attached to the same detector so that single taps are
        // confirmed only after a double tap is ruled out.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
    }

    /**
     * Pages of this reader follow one another down the screen; PageView's follow sideways.
     */
    protected boolean isHorizontal() {
        return false;
    }

    /**
     * True when the following page lies up (or left) instead of down (or right).
     */
    protected boolean isReversed() {
        return false;
    }

    /**
     * The view is removed before its selection is cleared and the field nulled, so the next
     * showAnnotation builds a fresh layer.
     */
    private void removeAnnotation() {
        if (null != annotationView) {
            removeView(annotationView);
            annotationView.clearSelection();
            annotationView = null;
        }
    }

    /**
     * Opens a balloon for one tweet at its avatar's place on screen. Any open balloon is removed
     * at once so that only one exists.
     */
    private void showTweet(Tweet tweet) {
        if ( null != tweetOverlay ) {

            // ツイート詳細を非表示
            hideTapFeedback(false);

            // アイコンサイズ
            int iconSize = tweetOverlay.avatarSize;
            // Integer.MAX_VALUE from getScreenNameLength means no custom size, so the overlay's
            // default avatarSize stays.
            if (tweet.getScreenNameLength() != Integer.MAX_VALUE) {
                iconSize = TweetApi.scaleForScreen(getContext(), tweet.getScreenNameLength());
            }
            int scrollX = getScrollPositionX();
            int scrollY = getScrollPositionY();

            // Page-space values are multiplied by the current fine scale, and the scroll is
            // subtracted at the end, to get view pixels.
            float scale = getFineScale();
            Image image = library.getBookSession().getEntryByName(tweet.getPageNo());
            // 見開き内での画像の位置
            int imageX;
            int imageY;
            // ツイートまでのオフセット
            int offsetX;
            int offsetY;
            // The tweet's getAreaX and getAreaY strings are parsed as fractions of the image width
            // and height. Float.parseFloat throws NumberFormatException for anything non-numeric.
            if (image != null) {

                // In a spread the image has its own origin inside the page, scaled like everything
                // else; a single image starts at the page origin.
                if( isSpread )
                {
                    imageX = (int) ((float)image.getX() * scale);
                    imageY = (int) ((float)image.getY() * scale);
                }
                else
                {
                    imageX = 0;
                    imageY = 0;
                }

                // ツイートの座標を算出
                float tweetX = (int)(image.getWidth() * Float.parseFloat(tweet.getAreaX())) * scale;
                // iconSize / 2 is integer division done before the conversion to float, so an odd
                // size such as 49 gives 24.
                float halfSize = iconSize / 2;
                offsetX = (int) (tweetX - halfSize);
                // Example: image width 800, getAreaX "0.25" and scale 2 give tweetX = 200 * 2 =
                // 400, and with iconSize 48 offsetX = 376; y is worked out the same way in one
                // expression.
                offsetY = (int) ((int)(image.getHeight() * Float.parseFloat(tweet.getAreaY())) * scale - halfSize);
            } else {
                // When the tweet's page image is not found, the balloon is anchored at the page
                // origin, shifted only by the scroll.
                offsetY = 0;
                imageX = 0;
                imageY = 0;
                offsetX = 0;
            }

            Rect screenRect = new Rect(0, 0, iconSize, iconSize);
            screenRect.offset(offsetX, offsetY);
            // The offset is applied in two steps: first the tweet's position in the image, then
            // the image origin minus the scroll.
            screenRect.offset(imageX - scrollX, imageY - scrollY);

            AreaLink areaLink = new AreaLink(
                    screenRect,
                    tweet.getTweetId(),
                    tweet.getScreenName(),
                    tweet.getMessage(),
                    TweetApi.formatTimestamp(getContext(), tweet.getCreatedAt()),
                    tweet.getIconUrl());

            // The new balloon replaces the field; the earlier one was already removed by
            // hideTapFeedback(false) above.
            tapFeedback = new BalloonView(getContext());
            tapFeedback.setData(areaLink);
            addView(tapFeedback);
        }
    }

    /**
     * Returns true when any audio item (item type 1, only if ctrlAudio) or video item (item type
     * 2, only if ctrlVideo) reports a busy controller. Other item types are skipped, and
     * isControllerBusy is not called for a kind whose flag is false.
     */
    private boolean updateAssetFocus(boolean ctrlAudio, boolean ctrlVideo) {
        boolean motionReady = false;
        if ( pageItems != null ) {
            PageItem pageItem = null;

            for ( int i = 0, count = pageItems.size(); i < count; i++ ) {
                pageItem = pageItems.get(i);

                switch ( pageItem.getItemType() ) {
                case 1:
                    if ( !ctrlAudio || !pageItem.isControllerBusy() ) {
                        continue;
                    }
                    break;

                case 2:
                    if ( !ctrlVideo || !pageItem.isControllerBusy() ) {
                        continue;
                    }
                    break;

                default:
                    continue;
                }
                motionReady = true;
            }
        }
        // Runs whether or not an item is busy, so annotations and the ad always end up above any
        // player view.
        bringOverlaysToFront();

        return motionReady;
    }

    /**
     * INVISIBLE hides the asset views but keeps their layout, so they do not have to be measured
     * again when shown.
     */
    private void setAssetsVisible(boolean visible) {
        if ( null != pageItems ) {
            for ( PageItem pageItem : pageItems ) {
                if ( visible ) {
                    pageItem.getView().setVisibility(View.VISIBLE);
                } else {
                    pageItem.getView().setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void bringOverlaysToFront() {
        if (null != annotationView) {
            annotationView.bringToFront();
        }
        if (adView != null) {
            adView.bringToFront();
        }
    }

    /**
     * Places each asset view from the current scroll and fine scale; it runs on every scroll state
     * change and after the overlays are built, so players follow panning and zoom.
     */
    private void updateAssetPositions() {
        if ( null != pageItems ) {
            for ( PageItem pageItem : pageItems ) {
                pageItem.layoutView(
                        getScrollPositionX(),
                        getScrollPositionY(),
                        getFineScale());
            }
        }
    }

    /**
     * Controllers are released before their views are removed. Nulling the list lets
     * onOverlaysBuilt build a new set, since it only builds when pageItems is null.
     */
    private void removeAssets() {
        hasAssets();

        if ( null != pageItems ) {
            for ( PageItem pageItem : pageItems ) {
                pageItem.releaseController();

                removeView(pageItem.getView());
            }

            pageItems.clear();
            pageItems = null;
        }
    }

    /**
     * Removes the view and empties its parsed tweets; a later showTweetOverlay creates a new
     * overlay with no data.
     */
    private void removeTweetOverlay() {
        if ( null != tweetOverlay ) {
            removeView(tweetOverlay);
            tweetOverlay.clearTweets();
            tweetOverlay = null;
        }
    }

    /**
     * Pans a zoomed page by the given distances, clamped so that the view stays inside the scaled
     * page, and returns the part of distanceY it could not use. paging < 0 blocks moves with
     * positive distanceY and paging > 0 blocks moves with negative distanceY. The method is
     * synchronized, so concurrent calls apply one at a time.
     */
    public synchronized float scrollBy(float distanceX, float distanceY, int paging)
    {
        if( isDefaultScale() || fixedZoom )
        {
            // At default scale or fixed zoom nothing pans, so the whole vertical distance is
            // returned as the remainder.
            scrollRemainder = distanceY;
        }
        else
        {
            float scale = getFineScale();
            int viewHeight   = viewRect.height();
            // This local pageHeight, and pageWidth below, are scaled pixel sizes that hide the
            // fields of the same name used elsewhere in the class.
            int pageHeight   = Math.round( (float)pageRect.height() * scale );

            int scrollY = 0;

            // When the scaled page is no taller than the view, scrollY stays 0 and all of
            // distanceY becomes remainder.
            if( pageHeight > viewHeight )
            {
                int sy = getScrollPositionY();

                if( distanceY > 0 )
                {
                    if( paging != 0 && paging < 0 )
                    {
                        scrollY = 0;
                    }
                    else
                    {
                        // Example: scaled page 3000 px, view 1920 px, so bottom is 1080; with sy
                        // 1000 and distanceY 200 the move stops at 80 and 120 is left over.
                        int bottom = pageHeight - viewHeight;
                        if( (sy + distanceY) > bottom )
                        {
                            scrollY = bottom - sy;
                        }
                        else
                        {
                            scrollY = Math.round(distanceY);
                        }
                    }
                }
                else
                {
                    if( paging != 0 && paging > 0 )
                    {
                        scrollY = 0;
                    }
                    else
                    {
                        if( (sy + distanceY) < 0 )
                        {
                            // Moving up past the top stops at 0; with sy 30 and distanceY -50 the
                            // step is -30 and -20 is left over.
                            scrollY = -sy;
                        }
                        else
                        {
                            scrollY = Math.round(distanceY);
                        }
                    }
                }
            }

            int scrollX = 0;

            int viewWidth    = viewRect.width();
            int pageWidth    = Math.round( (float)pageRect.width()  * scale );

            // Horizontal panning is clamped to 0 through pageWidth - viewWidth and has no paging
            // block; its leftover is not returned.
            if( pageWidth > viewWidth )
            {
                int sx = getScrollPositionX();

                if( distanceX > 0 )
                {
                    int right = pageWidth - viewWidth;
                    if( (sx + distanceX) > right )
                    {
                        scrollX = right - sx;
                    }
                    else
                    {
                        scrollX = Math.round(distanceX);
                    }
                }
                else
                {
                    if( (sx + distanceX) < 0 )
                    {
                        scrollX = -sx;
                    }
                    else
                    {
                        scrollX = Math.round(distanceX);
                    }
                }
            }

            // velocity keeps the step just applied, and the scroll position moves by exactly that
            // step.
            velocity.set(scrollX, scrollY);
            scrollPosition.offset(velocity.x, velocity.y);

            // Tiles fade in at the new position, and onScrollStateChanged redraws every layer and
            // moves the asset views.
            tileView.startFadeIn();
            tileView.stepFade();
            onScrollStateChanged(true);

            // The remainder also holds the rounding: distanceY 10.4 applied as 10 leaves 0.4.
            scrollRemainder = distanceY - scrollY;
        }

        return scrollRemainder;
    }

    /**
     * Marks the page ready so that taps and long presses are handled, and returns zoom to its
     * start. The overlay build is posted, so it runs in a later pass of the UI loop after this
     * call returns.
     */
    public void show2() {
        ready = true;

        resetZoom();

        post(new Runnable() {

            @Override
            public void run() {
                buildOverlays();
            }

        });

        unregisterLoadListeners();
    }

    /**
     * Load failures are passed on unchanged with their cause code.
     */
    @Override
    protected void onLoadError(int cause) {
        callback.onLoadError(cause);
    }

    /**
     * Does nothing while no annotation layer exists.
     */
    public void setAnnotationText(int noteId, String text) {
        if (null != annotationView) {
            annotationView.updateAnnotationText(noteId, text);
        }
    }

    /**
     * Draws nothing until setupRegions has created the highlighter.
     */
    @Override
    protected void onDrawOverlay(Canvas canvas) {
        if (regionHighlighter != null) {
            regionHighlighter.drawHighlights(canvas);
        }
    }

    /**
     * Creates a new highlighter, which drops any earlier highlights and active region. It must run
     * before touches are handled, because the gesture code uses regionHighlighter without a null
     * check.
     */
    public void setupRegions(Rect pageRect) {
        setViewRect(pageRect);

        regionHighlighter = new RegionHighlighter();

        scaleType = ImageView.ScaleType.FIT_CENTER;
    }

    /**
     * On each touch down: the base handling runs, any balloon fades out, the asset icons show, and
     * the region under the finger becomes active for the tap that may follow.
     */
    @Override
    protected void onGestureStart(MotionEvent event) {
        super.onGestureStart(event);
        hideTapFeedback(true);

        onAnimationFrame();

        regionHighlighter.selectRegion(event.getX(), event.getY());
    }

    /**
     * Holds the region chosen on touch down and the rects to highlight, both in page coordinates;
     * transformRect maps them to the screen only at draw time, so highlights follow scroll and
     * zoom.
     */
    protected class RegionHighlighter {

        private ElementInfo activeRegion = null;

        private ArrayList<Rect> highlightRects = new ArrayList<Rect>();
        private Rect tmpRect = new Rect();
        private Drawable highlightDrawable = null;

        /**
         * Replaces all highlights with one rect, or with none when null, then asks tileView to
         * redraw.
         */
        private void setHighlight(Rect rect) {
            highlightRects.clear();

            if( rect != null )
            {
                highlightRects.add(rect);
            }

            if (tileView != null) {
                tileView.invalidate();
            }
        }

        /**
         * Highlights every overlay whose asset id matches and whose range id is in the list; a
         * range id listed twice adds its rect twice. A null asset id, list or overlay set leaves
         * no highlights.
         */
        public void setHighlights(String assetId, ArrayList<String> rangeIdList) {
            highlightRects.clear();

            if (assetId != null && rangeIdList != null && overlays != null) {

                for (ElementInfo entry : overlays) {
                    if ( entry.getAssetId().equals(assetId) ) {
                        for (String rangeId: rangeIdList) {
                            if ( ( entry.getRangeId().equals(rangeId) ) ) {
                                highlightRects.add(entry.getRegionRect());
                            }
                        }
                    }
                }
            }

            if (tileView != null) {
                tileView.invalidate();
            }
        }

        /**
         * Returns the id of the link zone containing the point, or null. Zones are in page
         * coordinates and are shifted by the view offset to compare with the converted point. When
         * zones overlap, the last one in the list wins.
         */
        String findLinkAt(int cx, int cy)
        {
            String hit = null;
            ArrayList<Zone> links = library.getBookSession().getOverlays(pageId);
            if( links != null )
            {
                for(Zone link : links)
                {
                    Rect r = link.toRect();
                    r.offset(-offsetX, -offsetY);

                    if( r.contains(cx, cy) )
                    {
                        hit = link.getId();
                    }
                }
            }

            // link URL
            return hit;
        }

        void clear() {
            setHighlight(null);
        }

        /**
         * Picks the region under the touch with the highest number in its id. Example: "region3"
         * and "region7" both contain the point, so region7 wins. An id whose remainder after
         * removing "region" is not an integer makes parseInt throw NumberFormatException.
         */
        void selectRegion(float x, float y)
        {
            activeRegion = null;
            Point pos = toScreenPoint(x, y, false);
            // region check
            if (null != overlays) {

                int topLevel = 0;

                for (ElementInfo entry : overlays) {

                    Rect rect = entry.getRegionRect();

                    String idStr = entry.getRegionId();
                    idStr = idStr.replace("region", "");

                    int level = Integer.parseInt(idStr);
                    // topLevel starts at 0, so only regions numbered above 0 can be chosen.
                    if( (rect.contains(pos.x, pos.y) && (topLevel < level)) ) {
                        topLevel = level;
                        activeRegion = entry;
                    }
                }
            }

            // When no region is hit, the highlight is left as it was.
            if( activeRegion != null )
            {
                // A type 1 MeCL region outside media-note mode stays active without changing the
                // highlight; inside that mode it falls through to clear().
                if( activeRegion.getType() == 1 && activeRegion.isMecl() )
                {
                    if( !library.isMediaNoteMode() )
                    {
                        return;
                    }
                }
                else if( activeRegion.getType() != 0 )
                {
                    // Regions of any other non-zero type get highlighted; type 0 regions are
                    // cleared below but stay active.
                    setHighlight(activeRegion.getRegionRect());
                    return;
                }

                clear();
            }
        }

        /**
         * Regions with zero area are skipped. The fill drawable is loaded on first use and then
         * reused, and tmpRect is reused to avoid an allocation per frame.
         */
        protected void drawHighlights(Canvas canvas)
        {
            for(int i=0,size=highlightRects.size();i < size;i++)
            {
                Rect rect = highlightRects.get(i);
                if (rect.width() * rect.height() > 0) {
                    transformRect(tmpRect, rect);
                    if( highlightDrawable == null ) {
                        highlightDrawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_roundrect_fill);
                    }
                    highlightDrawable.setBounds(tmpRect);
                    highlightDrawable.draw(canvas);
                }
            }
        }
    }

    /**
     * Starts a parallel load of a tweet icon URL; when the listener reports true the tweet overlay
     * is invalidated so its next draw looks up the icon again.
     */
    protected void annotationRect(String urlString) {
        FlagListener listener = new FlagListener() {
            @Override
            public void onFlagChanged(boolean value) {
                if (value && tweetOverlay != null) {
                    tweetOverlay.invalidate();
                }
            }
        };
        HttpUtils.executeParallel(new ImageLoadTask(null, listener),urlString);
    }

    /**
     * Long-press balloon that offers to post a tweet at page point (x, y); x and y come from
     * toScreenPoint, so they are in the same space as isInPage.
     */
    public void showLinkTarget(final String imageId, int x, int y) {
        if ( null != tweetOverlay ) {

            // ツイート詳細を非表示
            hideTapFeedback(false);

            Image image = library.getBookSession().getEntryByName(imageId);
            if (image != null) {

                // アイコンサイズ
                int iconSize = tweetOverlay.avatarSize;
                // The screen name's page order sets the icon size unless it is Integer.MAX_VALUE,
                // in which case the default avatar size stays.
                if (TweetApi.getPageOrder(library.getViewerPreferences().getTweetScreenName()) != Integer.MAX_VALUE) {
                    int size = TweetApi.getPageOrder(library.getViewerPreferences().getTweetScreenName());
                    iconSize = TweetApi.scaleForScreen(getContext(), size);
                }
                int scrollX = getScrollPositionX();
                int scrollY = getScrollPositionY();
                float scale = getFineScale();

                float halfSize = iconSize / 2;
                // The balloon is centred on the scaled press point; half the icon is taken off
                // each axis.
                int linkX = (int) (x * scale - halfSize);
                int linkY = (int) (y * scale - halfSize);

                // 見開き内での画像の位置
                int imageX;
                int imageY;
                // In a spread the image origin is subtracted so the ratios below are relative to
                // the pressed image, not the page.
                if ( isSpread ) {
                    imageX = image.getX();
                    imageY = image.getY();
                } else {
                    imageX = 0;
                    imageY = 0;
                }

                // Unlike showTweet, only the scroll is subtracted here; the image origin is not
                // added to the screen position.
                Rect screenRect = new Rect(0, 0, iconSize, iconSize);
                screenRect.offset(linkX, linkY);
                screenRect.offset(-scrollX, -scrollY);

                // 画像内での相対位置 (小数点以下3桁)
                final float ratioX = Math.round((float)(x - imageX) / image.toRect().width() * 1000.0F) / 1000.0F;
                final float ratioY = Math.round((float)(y - imageY) / image.toRect().height() * 1000.0F) / 1000.0F;

                // The ratios are rounded to three decimals. Example: x 450, imageX 0 and image
                // width 1000 give 0.45. A click fades the balloon and reports the image id with
                // both ratios.
                AreaLink areaLink = new AreaLink(screenRect, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideTapFeedback(true);
                        callback.onTweetPointSelected(imageId, ratioX, ratioY);
                    }
                });

                tapFeedback = new BalloonView(getContext());
                tapFeedback.setData(areaLink);
                addView(tapFeedback);
            }
        }
    }

    /**
     * Highlights the matching ranges, then plays a flash effect over only the first overlay that
     * matches both the asset and a range id; the return after the first match stops the search.
     */
    public void flashRegion(String assetId, ArrayList<String> rangeIdList) {

        setHighlights(assetId, rangeIdList);

        if (null != overlays) {

            for (ElementInfo entry : overlays) {
                if ( entry.getAssetId().equals(assetId) ) {
                    for (String rangeId: rangeIdList) {
                        if ( ( entry.getRangeId().equals(rangeId) ) ) {
                            // update highlight
                            Rect rect = new Rect();
                            // The overlay rect is mapped to screen pixels, and the flash view is
                            // sized and placed on it with left and top margins.
                            transformRect(rect, entry.getRegionRect());
                            // scale params
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
                            layoutParams.setMargins(rect.left, rect.top, 0, 0);

                            // setup region for effect
                            final View view = new View(getContext());
                            view.setLayoutParams(layoutParams);
                            // The view id comes from the range id's hash, so two flashes of one
                            // range share an id.
                            view.setId(rangeId.hashCode());

                            DeviceUtils.setBackground(view, ContextCompat.getDrawable(getContext(), R.drawable.mrsw_roundrect_fill));

                            addView(view);

                            // Alpha from 1 to 0.2 and scale from 1 to 1.5 around the centre run
                            // together for 800 ms, each set to repeat once.
                            AnimationSet animationSet = new AnimationSet(true);

                            AlphaAnimation fade = new AlphaAnimation(1.0f, 0.2f);
                            fade.setRepeatCount(1);
                            fade.setDuration(800);
                            animationSet.addAnimation(fade);

                            ScaleAnimation scale = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);
                            scale.setRepeatCount(1);
                            scale.setDuration(800);
                            animationSet.addAnimation(scale);

                            // The temporary view removes itself when the set ends, so flashes
                            // leave no views behind.
                            animationSet.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation arg0) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    removeView(view);
                                }
                            });

                            view.startAnimation(animationSet);

                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws every layer after scroll or zoom changes; when fadeIn is true the tile view also
     * schedules a delayed refresh, and asset views are moved to match.
     */
    @Override
    protected void onScrollStateChanged(boolean fadeIn) {
        if ( tileView != null ) {
            tileView.invalidate();
            if ( fadeIn ) {
                tileView.scheduleRefreshDelayed();
            }
        }
        if ( assetIcons != null ) {
            assetIcons.invalidate();
        }
        if ( tweetOverlay != null ) {
            tweetOverlay.invalidate();
        }
        if ( annotationView != null ) {
            annotationView.invalidate();
        }
        if ( balloonText != null ) {
            balloonText.invalidate();
        }
        updateAssetPositions();
    }

    /**
     * Clears ready first so that gesture handlers ignore touches during teardown, then stops
     * scrolling and listening, drops every overlay layer and releases bitmaps.
     */
    public void hide() {
        ready = false;

        stopScrolling();

        unregisterListener();

        removeAssets();
        removeTweetOverlay();

        removeAnnotation();

        if (balloonText != null) {
            balloonText.stopListening();
            removeView(balloonText);
            balloonText = null;
        }

        removeAd();

        // ビットマップをリリース
        releaseBitmaps();
    }

    /**
     * Fades the asset icons after delay ms; AssetIconView ignores this unless show3 ran since the
     * last hide.
     */
    @Override
    public void hideAssets(int delay) {
        if (assetIcons != null) {
            assetIcons.hideDelayed(delay);
        }
    }

    /**
     * Shows the tweet now if it is loaded; otherwise the id is saved, and fetchTweets shows it
     * after the next parse and then clears it.
     */
    public void showTweetById(String tweetId) {
        if (tweetOverlay != null) {
            Tweet tweet = tweetOverlay.tweetData.findTweet(tweetId);
            if (tweet != null) {
                showTweet(tweet);
            } else {
                tweetOverlay.pendingTweetId = tweetId;
            }
        }
    }

    public void setHighlights(String assetId, ArrayList<String> rangeIdList) {
        if (regionHighlighter != null) {
            regionHighlighter.setHighlights(assetId, rangeIdList);
        }
    }

    /**
     * Removes the current balloon at once, or after its hide animation when animated is true.
     */
    public void hideTapFeedback(boolean animated)
    {
        if( tapFeedback != null )
        {
            if (animated) {
                // The balloon is kept in a local variable because tapFeedback may be replaced
                // before the delayed removal runs.
                final BalloonView balloon = tapFeedback;
                tapFeedback.hide();
                // The removal is delayed by library.mediumAnimDuration so the hide animation can
                // finish.
                balloon.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeView(balloon);
                        // Only clear the field if no newer balloon, made by showTweet or
                        // showLinkTarget during the delay, has taken its place.
                        if (tapFeedback == balloon) {
                            tapFeedback = null;
                        }
                    }
                }, library.mediumAnimDuration);
            } else {
                removeView(tapFeedback);
                tapFeedback = null;
            }
        }
    }

    /**
     * When the base class did not take the gesture, the up event goes to the detector to finish
     * tap and fling detection, and the callback learns the touch ended. The icons are scheduled to
     * hide in either case.
     */
    @Override
    protected boolean onGestureEnd(MotionEvent event)
    {
        boolean motionReady = super.onGestureEnd(event);
        if( !motionReady )
        {
            gestureDetector.onTouchEvent(event);
            callback.onTouchEnd();
        }

        scheduleAssetHide();

        return motionReady;
    }

    /**
     * When the base animation ends, this reports a tap with no position.
     */
    @Override
    protected void onAnimationEnd2()
    {
        callback.onTap();
    }

    @Override
    protected void onAnimationStop()
    {
        // Logging is posted, so it runs after the animation stop handling returns.
        post(sendPositionRunnable);
    }

    /**
     * Animates back to the first zoom step; zoomSteps must not be empty, and setupRegions must
     * have run.
     */
    public void resetZoom2()
    {
        regionHighlighter.clear();
        targetScale = zoomSteps[0];
        startZoomAnimation();
    }

    @Override
    protected void onTilesReady() {

        // Tweets are not shown at fixed zoom, nor when tweets are off; the annotation layer below
        // does not depend on fixedZoom.
        if (!fixedZoom) {
            // つぶやき
            if ( library.isTweetAvailable() && library.getViewerPreferences().isTweetEnabled() ) {
                post(new Runnable() {

                    @Override
                    public void run() {
                        showTweetOverlay();
                    }

                });
            }
        }

        // アノテーションを表示
        if ( library.isAnnotationEnabled() ) {
            // The annotation layer is posted, so it is added after the tile-ready handling has
            // finished.
            post(new Runnable() {

                @Override
                public void run() {
                    showAnnotation();
                }

            });
        }
    }

    @Override
    public void onPageReset() {
        if (regionHighlighter != null) {
            regionHighlighter.clear();
        }
    }

    @Override
    public void onAnimationFrame() {
        if (null != assetIcons) {
            assetIcons.show3();
        }
    }

    /**
     * The delay comes from an integer resource, so show time can be tuned without code changes.
     */
    public void scheduleAssetHide() {
        hideAssets(getResources().getInteger(R.integer.mrsw_animation_duration_show_asset));
    }

    /**
     * Builds PageItems once, and only for type 2 overlays: mp4 becomes a video player (item type
     * 2), audio an audio player (item type 1) and an HTML package a web view (item type 3). Items
     * whose asset has no default entry are skipped. Every view is positioned and then made visible
     * at the end.
     */
    @Override
    protected void onOverlaysBuilt()
    {
        if( overlays != null && pageItems == null )
        {
            pageItems = new ArrayList<PageItem>();
            for(int i=0,n=overlays.size();i < n;i++)
            {
                PageItem item = null;
                ElementInfo elem = overlays.get(i);

                if( elem != null && elem.getType() == 2 )
                {
                    if( elem.isMp4() )
                    {
                        Section.Item resource = library.getBookSession().getDefaultEntry(elem.getAssetId());
                        if( resource != null )
                        {
                            MoviePlayerView moviePlayer = new MoviePlayerView(getContext());
                            // Player events go back to the reader: editing start raises the
                            // overlays, a created note passes its playback state to onAssetTap
                            // with no screen rect, and errors are split into recoverable media
                            // errors and load errors.
                            moviePlayer.open(resource.getId(), elem.getSourceType(), new EditorCallback() {

                                @Override
                                public void onEditingStarted() {
                                    bringOverlaysToFront();
                                }

                                @Override
                                public void onNoteCreated(PlaybackState savedState) {
                                    callback.onAssetTap(index, elem, null, savedState);
                                }

                                @Override
                                public void onNoteSelected(int error) {
                                    if ( MoviePlayerView.isRecoverableError(error) ) {
                                        callback.onMediaError(error);
                                    } else {
                                        callback.onLoadError(error);
                                    }
                                    // After an error the busy state is read again, which also
                                    // raises the overlays.
                                    hasAssets();
                                }

                            });
                            // Players start INVISIBLE and become visible only in
                            // setAssetsVisible(true), after updateAssetPositions has placed them.
                            moviePlayer.setVisibility(View.INVISIBLE);
                            addView(moviePlayer);
                            item = new PageItem(2, moviePlayer, elem, moviePlayer);
                        }
                    }
                    else if( elem.isAudio() )
                    {
                        Section.Item resource = library.getBookSession().getDefaultEntry(elem.getAssetId());
                        if (resource != null)
                        {
                            MoviePlayerView moviePlayer = new MoviePlayerView(getContext());
                            moviePlayer.open(resource.getId(), elem.getSourceType(), null);
                            moviePlayer.setVisibility(View.INVISIBLE);
                            moviePlayer.setLayoutParams(layoutParams);
                            addView(moviePlayer);

                            item = new PageItem(1, moviePlayer, elem, moviePlayer);
                        }
                    }
                    else if( elem.isHtmlPackage() )
                    {
                        Section.Item item1 = library.getBookSession().getDefaultEntry(elem.getAssetId());
                        if( item1 != null )
                        {
                            EmbeddedBookView webView = new EmbeddedBookView(getContext());
                            // Scroll and fling over the embedded page go into gestureListener, so
                            // swipes there page the reader as they would on the page image. A
                            // single tap calls onDown, resetting scrollOffset, and a long tap is
                            // reported as a plain tap.
                            webView.setEmbeddedWebListener(new EmbeddedWebListener() {

                                @Override
                                public boolean onSwipeStart() {
                                    callback.onTouchEnd();
                                    return false;
                                }

                                @Override
                                public void onProgressChanged(int errorCode) {
                                    callback.onLoadError(errorCode);
                                }

                                @Override
                                public boolean onScrollGesture(MotionEvent event1, MotionEvent event2, float dx, float dy) {
                                    return gestureListener.onScroll(event1, event2, dx, dy);
                                }

                                @Override
                                public boolean onFlingGesture(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                                    return gestureListener.onFling(event1, event2, velocityX, velocityY);
                                }

                                @Override
                                public boolean onSingleTap(MotionEvent event) {
                                    return gestureListener.onDown(event);
                                }

                                @Override
                                public boolean onLongTap(MotionEvent event) {
                                    return callback.onTap();
                                }

                            });
                            webView.open(library.getBasePath(), item1.getId());
                            webView.setLayoutParams(layoutParams);
                            addView(webView);
                            item = new PageItem(3, webView, elem, webView);
                        }
                    }

                    // Overlays whose resource could not be found give no item and are left out of
                    // the list.
                    if( item != null ) pageItems.add(item);
                }
            }
        }

        // In quick view the text of the MeCL regions is shown in balloons over the page; its
        // sources are requested once the overlays exist.
        if (balloonText == null && library.isMediaNoteMode()) {
            balloonText = new OverlayView(getContext());
            balloonText.setLayoutParams(layoutParams);
            addView(balloonText);
            balloonText.scheduleRedraw();
        }

        // The players were added after the annotation and ad views, so those are raised again to
        // stay on top.
        bringOverlaysToFront();
        updateAssetPositions();
        setAssetsVisible(true);
    }

    /**
     * Busy check over both audio and video controllers; it also raises the overlays as a side
     * effect.
     */
    public boolean hasAssets() {
        return updateAssetFocus(true, true);
    }

    /**
     * The overlay view is created once, but tweet loading is posted on every call, so reloadTweets
     * reloads into the existing overlay.
     */
    protected void showTweetOverlay() {
        if ( tweetOverlay == null ) {
            tweetOverlay = new TweetOverlayView(getContext());
            tweetOverlay.setLayoutParams(layoutParams);
            addView(tweetOverlay);
            tweetOverlay.bringToFront();
            tweetOverlay.invalidate();
        }

        post(new Runnable() {
            @Override
            public void run() {
                loadTweets();
            }
        });
    }

    /**
     * Skips the admin-info step in loadTweets and only fetches when the overlay exists.
     */
    public void refreshTweets() {
        if (null != tweetOverlay) {
            post(new Runnable() {

                @Override
                public void run() {
                    fetchTweets();
                }
            });
        }
    }

    /**
     * Admin info is loaded first; tweets are fetched only when it reports true.
     */
    protected void loadTweets() {
        TweetApi.loadAdminInfo(new FlagListener() {

            @Override
            public void onFlagChanged(boolean value) {
                if (value) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            fetchTweets();
                        }
                    });
                }
            }

        });
    }

    protected void fetchTweets() {
        // Requests tweets for this page's label, with labels in a spread joined by commas.
        TweetApi.fetchTweetList(
                library.getBookSession().getLabel(index, isSpread, ","),
                new TextListener() {

                    @Override
                    public void onTextChanged(String text) {
                        // The overlay is checked again because hide may have removed it before the
                        // response arrived.
                        if (null != tweetOverlay) {
                            tweetOverlay.tweetData.parse(text);

                            // A tweet asked for before the data arrived is shown now if found; the
                            // pending id is cleared either way, so it is tried only once.
                            if (tweetOverlay.pendingTweetId != null) {
                                Tweet tweet = tweetOverlay.tweetData.findTweet(tweetOverlay.pendingTweetId);
                                if (null != tweet) {
                                    showTweet(tweet);
                                }
                                tweetOverlay.pendingTweetId = null;
                            }

                            tweetOverlay.invalidate();
                        }
                    }

                });
    }

    /**
     * Down starts the gesture and resets the remainder; a second pointer switches to pinch mode;
     * move pans in mode 1 at non-default scale and zooms in mode 2. Events are always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch( event.getActionMasked() )
        {
        case MotionEvent.ACTION_DOWN:
            onGestureStart(event);
            scrollRemainder = 0f;
            lastPoint.set(event.getX(), event.getY());
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger stops any fling motion and records the starting spread of the first
            // two pointers.
            animationMode = 2;
            velocity.set(0, 0);
            pinchDistance = DensityUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            break;

        case MotionEvent.ACTION_MOVE:
            switch( animationMode )
            {
            case 1:
                if( !isDefaultScale() )
                {
                    float distanceX = lastPoint.x - event.getX();
                    float distanceY = lastPoint.y - event.getY();

                    // Panning starts after an 8 dp step on either axis; touchAction 2 then keeps
                    // it going and stops the detector from getting these moves.
                    if( (touchAction == 2)
                    ||  (Math.abs(distanceX) >= DensityUtils.dpToPx(getContext(), 8))
                    ||  (Math.abs(distanceY) >= DensityUtils.dpToPx(getContext(), 8)) )
                    {
                        touchAction = 2;
                        gestureStarted = true;
                        regionHighlighter.clear();

                        // The step goes to the callback rather than being applied here;
                        // scrollRemainder reflects what scrollBy could not use.
                        callback.onScrollItem(index, distanceX, distanceY);
                        // Adding scrollRemainder to the stored y (x in PageView) makes the next
                        // distance larger by that amount, so movement that was not consumed is
                        // carried into the next step.
                        if (isHorizontal()) {
                            lastPoint.set(event.getX() + scrollRemainder, event.getY());
                        } else {
                            lastPoint.set(event.getX(), event.getY() + scrollRemainder);
                        }
                    }
                }
                break;

            case 2:
                if( event.getPointerCount() >= 2 )
                {
                    gestureStarted = true;
                    regionHighlighter.clear();

                    // The new spread is damped halfway toward the raw value. Example: base 200 and
                    // raw 240 give 220, so scale is 1.1.
                    float distance = DensityUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    distance = pinchDistance + (distance - pinchDistance) * 0.5F;
                    float scale = distance / pinchDistance;

                    // Zoom starts only after the damped spread changes by more than 8 dp, and
                    // never while a scroll (touchAction 3) is in progress.
                    if ( (touchAction == 1)
                    ||   ((touchAction != 3) && (Math.abs(distance - pinchDistance) > DensityUtils.dpToPx(getContext(), 8)))) {

                        touchAction = 1;
                        currentScale *= scale;
                        // currentScale follows the pinch without limit, while targetScale is the
                        // same value clamped to minScale and maxScale.
                        targetScale = Math.min(Math.max(currentScale, minScale), maxScale);
                        zoomFocus.x = (event.getX(0) + event.getX(1))/2F + scrollPosition.x;
                        zoomFocus.y = (event.getY(0) + event.getY(1))/2F + scrollPosition.y;
                        // Moving the scroll by focus * (scale - 1) keeps the content under the
                        // pinch centre in place. Example: focus 500, scale 1.1 and scroll 0 give
                        // scroll 50, and the point now at 550 still shows at 500.
                        scrollPosition.offset(zoomFocus.x * (scale-1F), zoomFocus.y * (scale-1F));
                        clampScroll(scrollPosition);
                        // The focus is scaled into the new content coordinates after the scroll is
                        // clamped.
                        zoomFocus.set(zoomFocus.x * scale, zoomFocus.y * scale);
                        tileView.startFadeOut();
                        tileView.stepFade();
                        onScrollStateChanged(true);
                        // The unsmoothed spread is not stored. The damped distance becomes the
                        // base for the next move event; until the zoom starts, the base stays, so
                        // small changes add up.
                        pinchDistance = distance;
                    }
                }
                break;
            }
            break;

        case MotionEvent.ACTION_UP:
            // With annotations enabled the up event returns here, so onGestureEnd and the detector
            // never see it in this view.
            if( library.isAnnotationEnabled() ) {
                return true;
            }
            if( onGestureEnd(event) ) {
                return true;
            }
            break;
        }

        // The detector sees events only while no pan, pinch or fling claimed the gesture (0) or
        // while a detector scroll is active (3).
        if( touchAction == 0 || touchAction == 3 )
        {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * When tweets are on, the overlay is ensured and reloaded; otherwise its data is emptied but
     * the view stays.
     */
    public void reloadTweets() {

        if ( library.isTweetAvailable() && library.getViewerPreferences().isTweetEnabled() ) {
            post(new Runnable() {

                @Override
                public void run() {
                    showTweetOverlay();
                }

            });
        } else {
            if (tweetOverlay != null) {
                tweetOverlay.tweetData.parse(null);
                tweetOverlay.invalidate();
            }
        }
    }

    /**
     * Created once per page; the ad is raised again after it so that it stays above the
     * annotations.
     */
    protected void showAnnotation() {
        if (null == annotationView) {
            annotationView = new AnnotationView(getContext());
            annotationView.setLayoutParams(layoutParams);
            addView(annotationView);
            annotationView.bringToFront();
            annotationView.invalidate();

            if (adView != null) {
                adView.bringToFront();
            }
        }
    }

    public void clearAnnotation() {
        if (annotationView != null) {
            // Dropping the cached page makes the next annotation access load it again through
            // annotations.getEntry.
            annotationView.annotationPage = null;
            annotationView.invalidate();
        }
    }

    protected void finishAnnotation() {
        if (annotationView != null) {
            annotationView.endEdit();
        }
    }

    public void showAd() {
        // No ad on page index 0 or when ads are off.
        if (!library.isAdEnabled() || getIndex() == 0) {
            return;
        }
        // removeAd runs first, so each call builds a fresh ad view that loads its URL again.
        removeAd();
        if (adView == null) {
            adView = new AdView(getContext());
            adView.setLayoutParams(layoutParams);
            addView(adView);
            adView.bringToFront();
        }
    }

    public void removeAd() {
        if (adView != null) {
            removeView(adView);
            // The pending auto-close is cancelled so that it cannot run on a removed view.
            adView.cancelAutoClose();
            adView = null;
        }
    }

    /**
     * Draws a background and a type icon for each overlay region over the tiles; it starts
     * invisible, show3 shows it on touch and hideDelayed fades it out.
     */
    private final class AssetIconView extends View {

        private final Paint paint = new Paint();

        private final Rect iconRect = new Rect();
        private Drawable strokeDrawable = null;
        private Drawable fillDrawable = null;

        private final Rect srcRect = new Rect();
        private final Rect dstRect = new Rect();

        public AssetIconView(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        /**
         * Set by show3 and cleared by hideDelayed, so each show gets at most one pending fade.
         */
        private boolean needsHide = false;

        /**
         * The fade is built on first run and reused; the view becomes INVISIBLE when the fade
         * starts.
         */
        private final Runnable hideRunnable = new Runnable() {

            private AlphaAnimation fadeAnimation = null;

            @Override
            public void run() {
                if (fadeAnimation == null) {
                    fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeAnimation.setDuration(getResources().getInteger(R.integer.mrsw_animation_duration_hide_asset));
                    fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                }

                startAnimation(fadeAnimation);

                postInvalidate();
            }

        };

        public void show3() {
            // Showing cancels any running fade and any pending hide, so a new touch keeps the
            // icons up.
            clearAnimation();
            removeCallbacks(hideRunnable);
            setVisibility(View.VISIBLE);
            needsHide = true;
        }

        public void hideDelayed(int delay) {
            if ( needsHide ) {
                needsHide = false;
                clearAnimation();
                // Only after a show; repeated calls without show3 in between do nothing.
                postDelayed(hideRunnable, delay);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until overlays exist.
            if (null == overlays) {
                return;
            }

            final float scale = getFineScale();

            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // The icon side is 1/24 of the scaled page height. Example: pageHeight 1200 and scale
            // 1 give 50 px.
            int textIconSize = (int) ((float) pageHeight * scale / 24f);

            for (ElementInfo elem : overlays) {

                if (null == elem) {
                    continue;
                }

                int iconId = 0;
                // fillBg false means no background drawable; it is set only for MeCL regions in
                // media-note mode, which get no icon either.
                boolean fillBg = true;

                switch(elem.getType())
                {
                case 1:
                    // URL regions get a phone, mail or web icon from their resource; with no
                    // resource the web icon is used.
                    if( elem.isTextUrl() )
                    {
                        Section.Item resource = library.getBookSession().getDefaultEntry(elem.getAssetId());
                        if( resource != null )
                        {
                            if( resource.isTelLink() )
                            {
                                iconId = R.drawable.mrsw_asset_phone;
                            }
                            else if( resource.isMailLink() )
                            {
                                iconId = R.drawable.mrsw_asset_mail;
                            }
                            else
                            {
                                iconId = R.drawable.mrsw_asset_web;
                            }
                        }
                        else
                        {
                            iconId = R.drawable.mrsw_asset_web;
                        }
                    }
                    else if( elem.isImage() )
                    {
                        iconId = R.drawable.mrsw_asset_images;
                    }
                    else if( elem.isMp4() )
                    {
                        if ( ElementInfo.isHlsType(elem.getSourceType()) ) {
                            iconId = R.drawable.mrsw_asset_media_streaming;
                        } else {
                            iconId = R.drawable.mrsw_asset_media_video;
                        }
                    }
                    else if( elem.isAudio() )
                    {
                        iconId = R.drawable.mrsw_asset_media_audio;
                    }
                    else if( elem.isMecl() )
                    {
                        if( library.isMediaNoteMode() )
                        {
                            fillBg = false;
                        }
                        else
                        {
                            // MeCL regions show a speech icon when the speech engine is ready and
                            // a text icon otherwise.
                            iconId = SpeechController.isReady() ? R.drawable.mrsw_asset_speech : R.drawable.mrsw_asset_text;
                        }
                    }
                    else if( elem.isSlideshow() )
                    {
                        iconId = R.drawable.mrsw_asset_images;
                    }
                    else if( elem.isHtmlPackage() )
                    {
                        iconId = R.drawable.mrsw_asset_web_package;
                    }
                    break;

                case 2:
                    // Type 2 regions get an icon only for audio with the audio controller enabled;
                    // video regions get just the background.
                    if( library.isAudioControllerEnabled() && elem.isAudio() )
                    {
                        iconId = R.drawable.mrsw_asset_media_audio;
                    }
                    break;

                case 3:
                    // Page links whose target page is absent are skipped entirely, background
                    // included.
                    if( !library.getBookSession().hasPage(elem.getPageId()) )
                    {
                        // リンク先のないページは描画しない
                        continue;
                    }
                    iconId = R.drawable.mrsw_asset_link;
                    break;

                default:
                    break;
                }

                transformRect(iconRect, elem.getRegionRect());

                Drawable drawable = null;
                // Type 4 regions get an outline instead of a fill.
                if( elem.getType() == 4 )
                {
                    if( strokeDrawable == null )
                    {
                        strokeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_roundrect_stroke);
                    }
                    drawable = strokeDrawable;
                }
                else if( fillBg )
                {
                    if( fillDrawable == null )
                    {
                        fillDrawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_roundrect_fill);
                    }
                    drawable = fillDrawable;
                }

                if( drawable != null )
                {
                    drawable.setBounds(iconRect);
                    drawable.draw(canvas);
                }

                // icon
                if( iconId != 0 )
                {
                    Bitmap bitmap = null;

                    // Each icon is decoded once for all views and then served from the shared
                    // static cache.
                    if( bitmapCache.containsKey(iconId) )
                    {
                        bitmap  = bitmapCache.get(iconId);
                    }
                    else
                    {
                        bitmap = decodeBitmap(getResources(), iconId);
                        bitmapCache.put(iconId, bitmap);
                    }

                    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    dstRect.set(0, 0, textIconSize, textIconSize);
                    // The icon is centred in the region's screen rect and drawn at textIconSize,
                    // whatever its bitmap size.
                    dstRect.offset(iconRect.centerX() - textIconSize / 2, iconRect.centerY() - textIconSize / 2);
                    canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                }
            }
        }

    }

    /**
     * Keeps the parsed tweets for this page and draws a permission mark per allowed image plus an
     * avatar per tweet; hitTestTweet repeats the same geometry in page coordinates.
     */
    private final class TweetOverlayView extends RelativeLayout {

        private TweetSearchResponse tweetData = new TweetSearchResponse();

        /**
         * A tweet id asked for before the data arrived; fetchTweets uses it and clears it.
         */
        private String pendingTweetId = null;

        private final Rect clipBounds = new Rect();

        private Drawable avatarFrame = null;
        /**
         * Default avatar side in pixels, from a resource scaled for the screen; used when a tweet
         * has no custom size and as the clip margin.
         */
        private final int avatarSize;
        private final Rect frameRect = new Rect();
        private final Rect srcRect = new Rect();
        private final Rect dstRect = new Rect();

        public TweetOverlayView(Context context) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);

            avatarSize = TweetApi.scaleForScreen(getContext(),
                    getResources().getInteger(R.integer.mrsw_tweet_normal_avatar_size));
        }

        public void clearTweets() {
            tweetData.parse(null);
        }

        /**
         * Works in page coordinates: the on-screen avatar size is divided by scale. Example: 60 px
         * at scale 2 is 30 page units, and areaX 0.5 of an 800 wide image puts the left edge at
         * 385. Tweets are tested from last to first, so the avatar drawn on top wins.
         */
        protected boolean hitTestTweet(float cx, float cy) {
            if ( (tweetData.getTweetCount() > 0) ) {
                final float scale = getFineScale();

                ArrayList<Image> images = library.getBookSession().getPageEntries(index, isSpread);
                if ( null != images ) {
                    Point pos = toScreenPoint(cx, cy, false);

                    final int tweetCount = tweetData.getTweetCount();

                    Rect rect = new Rect();

                    int size = images.size();
                    int clipOffsetX = 0;
                    int clipOffsetY = 0;
                    for ( int i = 0; i < size; i++ ) {
                        Image image = images.get(i);

                        String id = image.getId();
                        // Images that do not allow tweets are skipped, as they are when drawing.
                        if ( !TweetApi.isAllowed(id) ) {
                            continue;
                        }
                        // The spread offset here is unscaled because the touch point is in page
                        // space; onDraw scales the same offset.
                        if ( isSpread ) {
                            clipOffsetX = image.getX();
                            clipOffsetY = image.getY();
                        }
                        for ( int j = tweetCount - 1; j >= 0; j-- ) {
                            if ( !id.equals(tweetData.getPageNo(j)) ) {
                                continue;
                            }

                            int w = avatarSize;
                            if (tweetData.getScreenNameLength(j) != Integer.MAX_VALUE) {
                                w = TweetApi.scaleForScreen(getContext(), tweetData.getScreenNameLength(j));
                            }
                            w = (int)(w / scale);

                            int avatarX = (int) (image.getWidth() * Float.parseFloat(tweetData.getAreaX(j)));
                            int avatarY = (int) (image.getHeight() * Float.parseFloat(tweetData.getAreaY(j)));

                            avatarX -= (w / 2);
                            avatarY -= (w / 2);

                            rect.set(0, 0, w, w);
                            rect.offset(avatarX, avatarY);
                            rect.offset(clipOffsetX, clipOffsetY);

                            // A hit opens that tweet's balloon and stops the search.
                            if ( rect.contains(pos.x, pos.y) ) {
                                showTweet(tweetData.getTweet(j));
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Draws nothing without tweets. Drawing is clipped to the scaled page grown by avatarSize
         * on every side, so avatars at the edge are cut only partly.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if ( !(tweetData.getTweetCount() > 0) ) {
                return;
            }

            int scrollX = getScrollPositionX();
            int scrollY = getScrollPositionY();
            final float scale = getFineScale();

            clipBounds.set(
                    -avatarSize,
                    -avatarSize,
                    avatarSize + Math.round((float)pageRect.width() * scale),
                    avatarSize + Math.round((float)pageRect.height() * scale)
            );
            // The clip moves with the scroll to stay on the page.
            clipBounds.offset(-scrollX, -scrollY);
            canvas.save();
            canvas.clipRect(clipBounds);

            ArrayList<Image> images = library.getBookSession().getPageEntries(index, isSpread);

            if ( null != images ) {
                final int tweetCount = tweetData.getTweetCount();

                int size = images.size();
                int clipOffsetX = 0;
                int clipOffsetY = 0;

                for ( int i = 0; i < size; i++ ) {
                    Image image = images.get(i);

                    String id = image.getId();
                    if ( !TweetApi.isAllowed(id) ) {
                        continue;
                    }
                    if ( isSpread ) {
                        clipOffsetX = (int) ((float) image.getX() * scale);
                        clipOffsetY = (int) ((float) image.getY() * scale);
                    }

                    // パーミッションマークを表示
                    Bitmap bitmap = null;

                    int resId = R.drawable.mrsw_tweet_permitted_sign;
                    if( bitmapCache.containsKey(resId) )
                    {
                        bitmap  = bitmapCache.get(resId);
                    }
                    else
                    {
                        bitmap = decodeBitmap(getResources(), resId);
                        bitmapCache.put(resId, bitmap);
                    }

                    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    int w = avatarSize;

                    // The permission mark sits 5% down and either 5% or 95% across the image.
                    float permissionX = (int)(image.getWidth() * 0.05f);
                    // In layout mode 3 the image named by getFirstValueByName(pageKey) gets the
                    // mark at 95%; in other modes every other image does.
                    if (library.getLayoutMode() == 3) {
                        if (id.equals(library.getBookSession().getFirstValueByName(pageKey))) {
                            permissionX = (int)(image.getWidth() * 0.95f);
                        }
                    } else {
                        if (!id.equals(library.getBookSession().getFirstValueByName(pageKey))) {
                            permissionX = (int)(image.getWidth() * 0.95f);
                        }
                    }

                    float permissionY = (int)(image.getHeight() * 0.05f);

                    permissionX *= scale;
                    permissionY *= scale;

                    // Marks and avatars are centred on their point by subtracting half the size
                    // after scaling.
                    permissionX -= (w / 2);
                    permissionY -= (w / 2);

                    dstRect.set(0, 0, w, w);
                    dstRect.offset((int) permissionX, (int) permissionY);
                    dstRect.offset(clipOffsetX - scrollX, clipOffsetY - scrollY);
                    canvas.drawBitmap(bitmap, srcRect, dstRect, null);

                    // The margin widens the avatar frame on each side around the icon.
                    int margin = getResources().getDimensionPixelSize(R.dimen.mrsw_common_length_tiny);

                    for ( int j = 0; j < tweetCount; j++ ) {

                        if ( !id.equals(tweetData.getPageNo(j)) ) {
                            continue;
                        }

                        // When the icon is not cached yet, a load is posted and the avatar is
                        // skipped this frame; a successful load invalidates the overlay so it is
                        // drawn again.
                        bitmap = TweetApi.BitmapCache.getBitmap(tweetData.getIconUrl(j));
                        if ( bitmap == null ) {
                            final String iconUrl = tweetData.getIconUrl(j);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    annotationRect(iconUrl);
                                }
                            });
                            continue;
                        }

                        // Size per tweet, falling back to avatarSize when the length is
                        // Integer.MAX_VALUE.
                        w = avatarSize;
                        if (tweetData.getScreenNameLength(j) != Integer.MAX_VALUE) {
                            w = TweetApi.scaleForScreen(getContext(), tweetData.getScreenNameLength(j));
                        }

                        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

                        float avatarX = (int)(image.getWidth() * Float.parseFloat(tweetData.getAreaX(j)));
                        float avatarY = (int)(image.getHeight() * Float.parseFloat(tweetData.getAreaY(j)));

                        avatarX *= scale;
                        avatarY *= scale;

                        avatarX -= (w / 2);
                        avatarY -= (w / 2);

                        if ( avatarFrame == null ) {
                            avatarFrame = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_tweet_avatar_frame);
                        }

                        // The frame is the avatar rect grown by margin on each side, placed at the
                        // same scaled position first.
                        frameRect.set(0, 0, w + margin * 2, w + margin * 2);
                        frameRect.offset((int) avatarX, (int) avatarY);
                        frameRect.offset(clipOffsetX - scrollX, clipOffsetY - scrollY);
                        frameRect.offset(-margin, -margin);
                        avatarFrame.setBounds(frameRect);
                        avatarFrame.draw(canvas);

                        dstRect.set(0, 0, w, w);
                        dstRect.offset((int) avatarX, (int) avatarY);
                        dstRect.offset(clipOffsetX - scrollX, clipOffsetY - scrollY);
                        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                    }
                }
            }

            // Undoes the clip from canvas.save so that later drawing is not limited.
            canvas.restore();
        }

    }

    /**
     * Annotation layer of this page; the true passed to the base class is kept as is. It handles
     * note selection, moving, resizing and text changes on top of the base editing.
     */
    private final class AnnotationView extends BasePageView.AnnotationView {
        public AnnotationView(Context context) {
            super(context, true);
        }

        @Override
        protected void updateAnnotationText(int noteId, String text) {
            // The page's notes are loaded lazily from annotations by pageKey.
            if (null == annotationPage) {
                annotationPage = annotations.getEntry(getContext(), pageKey);
            }
            if (annotationPage != null) {
                NoteInputData noteInput = annotationPage.findNote(noteId);
                if (noteInput != null) {
                    // Text, date and order change only when the text differs, but the page is
                    // saved whenever the note exists. After that the cached page is dropped and
                    // editing ends; if the note is not found, nothing is saved.
                    if (!text.equals(noteInput.getText())) {
                        noteInput.setText(text);
                        noteInput.setTitleDate(new Date());
                        annotationPage.bringToFront(noteInput.getInputId());
                    }
                    saveAnnotationPage(annotationPage);
                    annotationPage = null;
                    endEdit();
                }
            }
        }

        /**
         * Down and up also run the outer view's gesture start and end, so icons and balloons react
         * to touches on the annotation layer.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();

            if ( MotionEvent.ACTION_DOWN == action ) {
                onGestureStart(event);
            }

            if ( MotionEvent.ACTION_UP == action ) {
                onGestureEnd(event);
            }

            // A second finger sets modified; until the next up every event goes to dispatchTouch,
            // so pinches do not edit notes.
            if ( MotionEvent.ACTION_POINTER_DOWN == action ) {
                if ( event.getPointerCount() == 2 ) {
                    modified = true;
                }
            }

            if ( ( event.getPointerCount() == 1 ) && ( !modified ) ) {
                if ( null == annotationPage ) {
                    annotationPage = annotations.getEntry(getContext(), pageKey);
                }
                if ( null != annotationPage ) {
                    ArrayList<NoteInputData> items = annotationPage.getNotes();
                    int count = items.size();

                    // On touch down in annotation mode 0 or 2, notes are hit-tested from last to
                    // first, so the top note wins, using the current scale.
                    if ( (annotations.getMode() == 0 || annotations.getMode() == 2)
                    && MotionEvent.ACTION_DOWN == action) {

                        Point pos = toScreenPoint(event.getX(), event.getY(), true);

                        for ( int i = count - 1; 0 <= i; i-- ) {
                            NoteInputData noteData = items.get(i);
                            int result = noteData.hitTest(pos.x, pos.y, currentScale);
                            if ( -1 != result ) {
                                selectedAnnotation = noteData;
                                // Hit codes 5 and 10 switch the note's flag on or off, 1 starts a
                                // move (edit mode 11), 2 starts a text edit (13) through the
                                // callback and 3 starts a resize (12); codes 5, 10, 1 and 3 also
                                // raise and save the note.
                                if ( 5 == result ) {
                                    annotations.setFlagEnabled(selectedAnnotation.getInputId(), true);

                                    annotationPage.bringToFront(selectedAnnotation.getInputId());
                                    saveAnnotationPage(annotationPage);
                                } else if ( 10 == result ) {
                                    annotations.setFlagEnabled(selectedAnnotation.getInputId(), false);

                                    annotationPage.bringToFront(selectedAnnotation.getInputId());
                                    saveAnnotationPage(annotationPage);
                                } else if ( 1 == result ) {
                                    editMode = 11;
                                    dragStart = new Point(pos.x, pos.y);
                                    dragRect = new Rect(selectedAnnotation.getDrawRect());

                                    annotationPage.bringToFront(selectedAnnotation.getInputId());
                                    saveAnnotationPage(annotationPage);
                                } else if ( 2 == result ) {
                                    editMode = 13;

                                    callback.onNoteTextChanged(selectedAnnotation.getInputId(), selectedAnnotation.getText());
                                } else if ( 3 == result ) {
                                    editMode = 12;
                                    dragStart = new Point(pos.x, pos.y);
                                    dragRect = new Rect(selectedAnnotation.getDrawRect());

                                    annotationPage.bringToFront(selectedAnnotation.getInputId());
                                    saveAnnotationPage(annotationPage);
                                }
                                invalidate();
                                break;
                            }
                        }
                    }
                }

                // Touches that select no note go to the base dispatch.
                if ( null == selectedAnnotation ) {
                    dispatchTouch(event);
                } else {
                    // annotation処理
                    if ( 11 == editMode ) {
                        moveSelection(event);
                    } else if ( 12 == editMode ) {
                        resizeSelection(event);
                    }else if ( MotionEvent.ACTION_UP == action) {
                        // On up, editing ends unless a text edit (13) or mode 16 is active.
                        if ( ( 13 != editMode)&& ( 16 != editMode) ){
                            endEdit();
                        }
                    }
                }
            } else {
                dispatchTouch(event);
                if ( MotionEvent.ACTION_UP == event.getAction() ) {
                    // Only an up ends the multi-touch state, so single-finger editing can start
                    // again.
                    modified = false;
                }
                invalidate();
            }

            return true;
        }
    }

    /**
     * Ad banner as a web view anchored bottom centre, with a close button above its left edge. It
     * fades and removes its children after the display time or on close.
     */
    private final class AdView extends RelativeLayout {
        private CompleteSink adInfo = null;

        private WebView webView;

        private ImageView closeButton;

        /**
         * Fades each visible child to alpha 0 and then removes it from the AdView; the AdView
         * itself stays until removeAd.
         */
        private final Runnable autoCloseRunnable = new Runnable() {
            private void hideView(final View view) {
                view.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(view);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                });

            }

            @Override
            public void run() {
                if (null != webView && webView.isShown()) {
                    hideView(webView);
                }
                if (null != closeButton && closeButton.isShown()) {
                    hideView(closeButton);
                }
            }
        };

        @SuppressLint("SetJavaScriptEnabled")
        public AdView(Context context) {
            super(context);
            // The ad info gives the URL, the size in dp and the display time used below.
            adInfo = library.getAdInfo();

            webView = new WebView(getContext());
            webView.setId(R.id.mrsw_widget_advertisement);
            webView.setVerticalScrollBarEnabled(false);
            // JavaScript is on for the ad page; every navigation it starts is caught by
            // AdWebViewClient.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new AdWebViewClient());

            webView.loadUrl(adInfo.getUrl());

            // The size is converted from dp so the banner looks the same across densities.
            int adWidth  = DensityUtils.dpToPx(getContext(), adInfo.getWidth());
            int adHeight = DensityUtils.dpToPx(getContext(), adInfo.getHeight());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            webView.setLayoutParams(layoutParams);
            addView(webView);

            int closeButtonMargin = getResources().getDimensionPixelSize(R.dimen.mrsw_advertisement_close_button_margin);

            closeButton = new ImageView(getContext());
            closeButton.setImageResource(android.R.drawable.btn_dialog);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing posts the same runnable as the timeout, so both paths fade out the
                    // same way.
                    post(autoCloseRunnable);
                }
            });

            RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The close button is placed by the web view's id, so the web view must keep
            // R.id.mrsw_widget_advertisement.
            parm.addRule(RelativeLayout.ALIGN_LEFT, R.id.mrsw_widget_advertisement);
            parm.addRule(RelativeLayout.ABOVE, R.id.mrsw_widget_advertisement);
            parm.setMargins(closeButtonMargin, 0, 0, closeButtonMargin);

            closeButton.setLayoutParams(parm);
            addView(closeButton);
        }

        public void cancelAutoClose() {
            removeCallbacks(autoCloseRunnable);
        }

        /**
         * Keeps ad navigation out of the web view: every URL load is cancelled and, when the host
         * is MrswActivityMain, passed to its openUrl.
         */
        private final class AdWebViewClient extends WebViewClient {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ( getContext() instanceof MrswActivityMain ) {
                    MrswActivityMain activity = (MrswActivityMain)getContext();
                    activity.openUrl(url);
                }
                // Returning true cancels loading inside the ad even when no activity could take
                // the URL.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The auto-close timer starts only after the page finishes loading, with the delay
                // parsed from the ad's display time.
                postDelayed(autoCloseRunnable, DensityUtils.parseDelay(adInfo.getDisplayTime()));
            }
        }

    }

}
