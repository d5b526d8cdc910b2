/*
 * Lays out a book's pages (or spreads) side by side in one wide inner container and scrolls
 * horizontally between them. Only the current page and its two neighbours get attached page views.
 * A size change posts layoutPages, which rebuilds the table of left offsets, widens the container
 * and calls setViewOptions. setViewOptions attaches and detaches page views around the chosen
 * index, logs page start and end on a background thread, then calls alignToCurrentPage to scroll
 * or animate that page into view. Every scroll passes through the overridden scrollBy and
 * scrollTo, which refresh the optional indicator, and most interface calls forward to the ready
 * views in the window.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.widgets.ScrollIndicator;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.viewer.log.EventLogger;

public class SpreadPageView extends FrameLayout implements PageViewer {

    private static final String TAG = "b";

    /**
     * Static, so all instances share it, and each constructor overwrites it from the dimension
     * resource. It is the gap added after every slot whose default scale type is not FIT_END.
     */
    private static int cutLineWidth;

    private final LibraryManager library = LibraryManager.getInstance();

    private final FrameLayout container;

    private final BalloonControl listener;

    /**
     * Optional; while it is null, updateIndicator does nothing.
     */
    private ScrollIndicator pageIndicator = null;

    private int pageCount;

    /**
     * The view's bounds with bottomInset taken off the bottom; its width is the width of one page
     * slot.
     */
    private Rect pageBounds;

    /**
     * Total container width in pixels, summed by layoutPages and passed to the indicator as its
     * maximum.
     */
    private int maxPosition = 0;

    /**
     * Indexed by page number. Only entries within one of currentPage are filled by setViewOptions;
     * the rest stay null.
     */
    private PageView[] pageViews = null;

    /**
     * slots[i].pageIndex is used throughout as the left pixel offset of page i inside the
     * container, not as a page number.
     */
    private BasePageView.PageScaleInfo[] slots = null;

    /**
     * Set by zoomTo and cleared by setViewOptions; while it is set, canMovePrev snaps back to the
     * page nearest the screen centre.
     */
    private boolean pendingCenter = false;

    private int currentPage = -1;
    /**
     * -2 means nothing has been logged yet, so the first logging thread skips logPageEnd.
     */
    private int lastPage = -2;
    private boolean spreadMode = false;
    private boolean lastSpreadMode = false;
    private int bottomInset = 0;
    /**
     * Set by reload and cleared by hideMenu; while it is true, views attached by setViewOptions
     * also get showProgress.
     */
    private boolean zoomed = false;

    public SpreadPageView(Context context, int pageIndex, boolean singleColumn,
                          int inset, BalloonControl listener) {
        super(context);

        container = new FrameLayout(context);
        addView(container);

        currentPage = pageIndex;
        spreadMode = singleColumn;

        // The inset is kept only below API level JELLY_BEAN; on newer levels bottomInset stays 0
        // and pages use the full height.
        if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
            bottomInset = inset;
        }

        this.listener = listener;

        Resources r = getResources();
        cutLineWidth = r.getDimensionPixelSize(R.dimen.mrsw_cutting_line_width);
    }

    private void updateIndicator(float position) {
        // Shows the visible range from position to position plus the view width; nothing is shown
        // when there are no pages or only one.
        if (pageIndicator != null && pageCount > 1) {
            pageIndicator.setMaxPosition(maxPosition);
            pageIndicator.setRange(position, position + getMeasuredWidth());
            pageIndicator.show();
        }
    }

    /**
     * Rebuilds everything for new bounds: it releases the old views, recomputes the slot offsets,
     * sizes the container, centres on currentPage and reattaches views around pageIndex. It runs
     * only on the UI thread, through the post in onSizeChanged.
     */
    private void layoutPages(Rect bounds, int pageIndex, boolean newSingleColumnMode) {
        pageBounds = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom - bottomInset);
        spreadMode = newSingleColumnMode;
        pageCount = library.getBookSession().getCount(spreadMode);

        int position = 0;

        releasePageViews();

        pageViews = new PageView[pageCount];
        slots = new BasePageView.PageScaleInfo[pageCount];

        // A nonzero layout mode fills the slots from last to first, so the last page gets offset 0
        // and the first page sits rightmost. Mode 0 goes left to right. Example: width 1000,
        // cutLineWidth 4, three non-FIT_END pages in mode 0 give offsets 0, 1004 and 2008, and a
        // total of 3012.
        if (0 != library.getLayoutMode()) {
            for (int i = slots.length - 1; i >= 0; --i) {
                slots[i] = new BasePageView.PageScaleInfo(i, newSingleColumnMode, position);
                // A FIT_END slot adds no gap, so it meets the slot placed after it with no gap.
                if (slots[i].defaultScaleType == ImageView.ScaleType.FIT_END) {
                    position += pageBounds.width();
                } else {
                    position += pageBounds.width() + cutLineWidth;
                }
            }
        } else {
            for (int i = 0; i < slots.length; ++i) {
                slots[i] = new BasePageView.PageScaleInfo(i, newSingleColumnMode, position);
                if (slots[i].defaultScaleType == ImageView.ScaleType.FIT_END) {
                    position += pageBounds.width();
                } else {
                    position += pageBounds.width() + cutLineWidth;
                }
            }
        }

        // The container is made exactly as wide as all the slots together, so the scroll range
        // covers every page.
        container.setLayoutParams(new LayoutParams(position, LayoutParams.FILL_PARENT));
        container.requestLayout();

        maxPosition = position;

        // Centres the slot of currentPage, still the old value here, in the viewport. Example:
        // view 1200, page 1000, offset 1004 gives scrollX 1004 - 100 = 904.
        if (currentPage >= 0 && currentPage < pageCount) {
            int scrollX = slots[currentPage].pageIndex - (getMeasuredWidth() - pageBounds.width()) / 2;
            scrollTo(scrollX, 0);
        }

        // reset is true because releasePageViews has just emptied the array, so setViewOptions
        // must attach views and log even if the page did not change.
        setViewOptions(pageIndex, false, true, false, false);

        requestLayout();
    }

    /**
     * Scrolls by the smallest horizontal amount that brings the current page fully on screen, and
     * always resets the vertical scroll to 0. Example: scrollX 500 with the page at offset 0 gives
     * offset -500. A page whose right edge ends 200 px past the viewport gives +200.
     */
    private void alignToCurrentPage(boolean animationEnabled) {
        // With no slots, or currentPage out of range, nothing scrolls and only prevPage runs.
        if (slots == null || currentPage < 0 || currentPage >= slots.length) {
            prevPage();
            return;
        }

        int targetPageLeft = slots[currentPage].pageIndex;

        int translateX = 0;
        int translateY = -getScrollY();

        int offset = targetPageLeft - getScrollX();
        if (offset < 0) {
            offset = targetPageLeft - getScrollX();
        } else if (targetPageLeft + pageBounds.width() - getScrollX() > getMeasuredWidth()) {
            offset = targetPageLeft + pageBounds.width() - getScrollX() - getMeasuredWidth();
        } else {
            offset = 0;
        }

        translateX = offset;

        if (translateX != 0 || translateY != 0) {
            if (animationEnabled) {
                // The jump happens at once through scrollBy below. The container starts displaced
                // by the same amount and slides to 0, so the content appears to glide.
                TranslateAnimation anim = new TranslateAnimation(translateX, 0, translateY, 0);
                // The start is read before scrollBy changes it, so the indicator moves from the
                // old position toward the new one.
                anim.setInterpolator(new ScrollInterpolator(getScrollX(), translateX));
                anim.setDuration(library.shortAnimDuration);
                container.startAnimation(anim);
            }

            // 画面外ページをresetZoom
            for (int i = 0; i < pageViews.length; i++) {
                PageView view = getPageView(i);
                if (view != null && view.isReady()) {
                    if (view.getIndex() != currentPage) {
                        view.hasAssets();
                        view.resetZoom2();
                    }
                }
            }

            // This goes through the override below, so the indicator is updated too.
            scrollBy(translateX, translateY);
            prevPage();
        } else {
            prevPage();
        }
    }

    private PageView getPageView(int index) {
        // Out-of-range indexes return null, so callers can loop over currentPage - 1 to
        // currentPage + 1 at either end of the book.
        if (pageViews != null && index >= 0 && index < pageViews.length) {
            return pageViews[index];
        } else {
            return null;
        }
    }

    /**
     * Returns the slot whose centre is nearest the viewport centre, or -1 when there are no slots.
     * On a tie the lower index wins, because the test is strict. Example: scrollX 904, width 1200
     * gives centre 1504; slot centres 500 and 1504 pick index 1.
     */
    private int getCenterViewNumber() {
        int centerViewNumber = -1;

        if (slots != null) {
            final int screenWidth = getWidth();
            final int scrollX = getScrollX();
            int leastDiff = Integer.MAX_VALUE;

            // 画面中央に最も近い矩形を探す
            int screenCenterX = scrollX + screenWidth / 2;
            int pageWidth = pageBounds.width();

            for (int i = 0; i < slots.length; i++) {
                int pageCenterX = slots[i].pageIndex + pageWidth / 2;
                int diff = Math.abs(screenCenterX - pageCenterX);
                if (diff < leastDiff) {
                    centerViewNumber = i;
                    leastDiff = diff;
                }
            }
        }

        return centerViewNumber;
    }

    /**
     * Detaches and hides every view and drops the array. setViewOptions attaches nothing while the
     * array is null, so views return only with the next layoutPages.
     */
    private void releasePageViews() {
        if (pageViews != null) {
            for (int i = 0; i < pageViews.length; i++) {
                if (pageViews[i] != null) {
                    container.removeView(pageViews[i]);
                    pageViews[i].hide();
                    pageViews[i] = null;
                }
            }

            pageViews = null;
        }
    }

    /**
     * Keeps the decelerating curve for the content, but moves the indicator linearly, to start +
     * input * distance. Example: start 500, distance -500 and input 0.5 give 250.
     */
    private class ScrollInterpolator extends DecelerateInterpolator {
        private final int start;
        private final int distance;

        public ScrollInterpolator(int start, int distance) {
            this.start = start;
            this.distance = distance;
        }

        @Override
        public float getInterpolation(float input) {
            float position = super.getInterpolation(input);
            updateIndicator(start + input * distance);
            return position;
        }
    }

    private void onScrollPositionChanged() {
        updateIndicator(getScrollX());
    }

    @Override
    public void toggleMenu() {
        // Releases all page views. The strip stays empty until a size change runs layoutPages
        // again.
        releasePageViews();
    }

    @Override
    public void goToPage(int pageIndex) {
        // Calls onAnimationFrame and hideAssets(pageIndex) on each ready view in the current
        // window.
        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.onAnimationFrame();
                view.hideAssets(pageIndex);
            }
        }
    }

    @Override
    public synchronized void zoomTo(int pageIndex, float x, float y) {
        // Marks the scroll as possibly between pages, so the next canMovePrev snaps to the
        // centre-most page.
        pendingCenter = true;

        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.onAnimationFrame();
            }
        }

        PageView view = getPageView(pageIndex);
        if (view != null && view.isReady()) {
            // The view gets the requested deltas and its left edge relative to the current scroll.
            // Its result replaces x, and y becomes 0, so the strip then scrolls only horizontally.
            // If the view is missing or not ready, the raw x and y are used.
            x = view.scrollByDelta(x, y, getScrollX() - view.getLeft());
            y = 0.0f;
        }

        scrollBy((int) x, (int) y);
    }

    @Override
    public void showLink(int action, String url) {
        // When spreadMode is true, only the current view is updated. Otherwise the page text is
        // resolved to its entries, and each entry's page number is used. Pages outside the
        // attached window resolve to null views and are skipped.
        if (true == spreadMode) {
            PageView view = getPageView(currentPage);
            if (view != null && view.isReady()) {
                view.setAnnotationText(action, url);
            }
        } else {
            String href = library.getBookSession().getPageText(currentPage, spreadMode);
            ArrayList<BookLayout.Page.Canvas2.Image> assetList = library.getBookSession().getEntriesByName(href);
            if (null != assetList) {
                for (int i = 0; i < assetList.size(); ++i) {
                    int pageIndex = library.getBookSession().getPageNumberFor(assetList.get(i).getId(), spreadMode);

                    PageView view = getPageView(pageIndex);
                    if (view != null && view.isReady()) {
                        view.setAnnotationText(action, url);
                    }
                }
            }
        }
    }

    @Override
    public void showPageContent(int pageIndex, String regionId,
                                ArrayList<String> rectangles) {
        // lockSpread runs first, so the current view gets onPageReset before the region is
        // flashed.
        lockSpread();
        PageView view = getPageView(pageIndex);
        if (view != null && view.isReady()) {
            view.flashRegion(regionId, rectangles);
        }
    }

    @Override
    public void setViewOptions(int pageIndex, boolean hideBalloon,
                               boolean reset, boolean scrollToPage, boolean animationEnabled) {
        boolean viewAdded = false;

        pendingCenter = false;

        // An index out of range attaches nothing, but scrollToPage still realigns the current page
        // below.
        if (pageIndex >= 0 && pageIndex < pageCount) {
            if (reset || pageIndex != currentPage
                    || this.lastSpreadMode != this.spreadMode) {
                // The old and new values are copied into finals before the fields change, so the
                // background thread logs the end of the previous page and the start of the new
                // one.
                final int prevPage = lastPage;
                final boolean prevSpreadMode = lastSpreadMode;
                final int newPage = pageIndex;
                final boolean newSpreadMode = spreadMode;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (prevPage != -2) {
                            EventLogger.logPageEnd(getContext(), prevPage, prevSpreadMode, false);
                        }
                        EventLogger.logPageStart(getContext(), newPage, newSpreadMode);
                    }
                }).start();

                lastPage = pageIndex;
                lastSpreadMode = spreadMode;
                currentPage = pageIndex;

                viewAdded = true;

                if (pageViews != null) {
                    for (int i = 0; i < pageViews.length; i++) {
                        // Views within one page of the current page are created when needed, shown
                        // and added. Ready views farther away are hidden, removed and cleared from
                        // the array.
                        int distance = Math.abs(currentPage - i);
                        if (distance <= 1) {
                            PageView view = getPageView(i);
                            if (view == null) {
                                view = new PageView(getContext(), i, spreadMode,
                                        slots[i].defaultScaleType, pageBounds, listener);
                                pageViews[i] = view;
                            }

                            if (!view.isReady()) {
                                view.show2();

                                if (zoomed) {
                                    view.showProgress();
                                }

                                if (view.getParent() == null) {
                                    // Each view is the size of one page and is placed by a left
                                    // margin equal to its slot offset.
                                    LayoutParams lp = new LayoutParams(pageBounds.width(), pageBounds.height());
                                    lp.leftMargin = slots[i].pageIndex;
                                    pageViews[i].setLayoutParams(lp);
                                    container.addView(view, lp);
                                }
                            }

                            // Only the current page gets showAd; its neighbours get removeAd.
                            if (distance == 0) {
                                view.showAd();
                            } else {
                                view.removeAd();
                            }
                        } else {
                            PageView view = getPageView(i);
                            if (view != null && view.isReady()) {
                                view.hide();
                                container.removeView(view);
                                pageViews[i] = null;
                            }
                        }
                    }
                }
            }
        }

        // The listener hears only when the page changed or a reset was forced, not for a plain
        // realign.
        if (viewAdded) {
            if (hideBalloon) {
                listener.dismiss();
            }

            listener.setItemEnabled(currentPage, spreadMode);
        }

        if (viewAdded || scrollToPage) {
            alignToCurrentPage(animationEnabled);
        }
    }

    @Override
    public void openBook(String contentUrl) {
        // Forwards the string to the current ready view only.
        PageView view = getPageView(currentPage);
        if (view != null && view.isReady()) {
            view.showTweetById(contentUrl);
        }
    }

    @Override
    public void showPageWithTags(int pageIndex, String regionId,
                                 ArrayList<String> rectangles) {
        // Works like showPageContent, but calls setHighlights instead of flashRegion.
        lockSpread();
        PageView view = getPageView(pageIndex);
        if (view != null && view.isReady()) {
            view.setHighlights(regionId, rectangles);
        }
    }

    @Override
    public boolean canMoveNext() {
        PageView view = getPageView(currentPage);
        // True only when the current view exists, is ready and hasAssets returns true.
        return view != null && view.isReady() && view.hasAssets();
    }

    @Override
    public boolean canMovePrev() {
        // Always returns true. After a zoom scroll it first makes the centre-most page current and
        // animates it into alignment, which also clears pendingCenter.
        if (pendingCenter) {
            // スクロールと画面を実際の状態に合わせる
            setViewOptions(getCenterViewNumber(), true, false, true, true);
        }

        prevPage();
        return true;
    }

    @Override
    public void nextPage() {
        PageView view = getPageView(currentPage);
        if (view != null && view.isReady()) {
            // Only the current ready view has its zoom reset.
            view.resetZoom2();
        }
    }

    @Override
    public void prevPage() {
        // Calls scheduleAssetHide on each ready view in the current window; alignToCurrentPage
        // always ends by calling this.
        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.scheduleAssetHide();
            }
        }
    }

    @Override
    public void lockSpread() {
        PageView view = getPageView(currentPage);
        if (view != null && view.isReady()) {
            // Only the current ready view gets onPageReset.
            view.onPageReset();
        }
    }

    @Override
    public void reload() {
        // Set before the loop, so views that setViewOptions attaches later also start with
        // progress shown.
        zoomed = true;
        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.showProgress();
            }
        }
    }

    @Override
    public int getCurrentViewNumber() {
        return currentPage;
    }

    /**
     * Counts the slots, not the attached views. It needs the array that layoutPages allocates and
     * releasePageViews drops.
     */
    @Override
    public int getItemCount() {
        return pageViews.length;
    }

    @Override
    public boolean getSpreadMode() {
        return spreadMode;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void hideMenu() {
        // Cleared so that views attached later no longer get showProgress.
        zoomed = false;

        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.hideProgress();
            }
        }
    }

    @Override
    public void showMenu() {
        if (pageViews != null) {
            // Unlike the windowed loops, this calls hasAssets on every ready view in the array.
            for (int i = 0; i < pageViews.length; i++) {
                PageView view = getPageView(i);
                if (view != null && view.isReady()) {
                    view.hasAssets();
                }
            }
        }
    }

    @Override
    public void clearSelection() {
        // Calls refreshTweets on each ready view in the current window.
        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.refreshTweets();
            }
        }
    }

    @Override
    public void onPause() {
        // Calls reloadTweets on each ready view in the current window.
        for (int i = currentPage - 1; i <= currentPage + 1; i++) {
            PageView view = getPageView(i);
            if (view != null && view.isReady()) {
                view.reloadTweets();
            }
        }
    }

    @Override
    public void stopPlayback() {
        PageView view = getPageView(currentPage);
        if (view != null && view.isReady()) {
            // Calls hideTapFeedback(false) on the current ready view only.
            view.hideTapFeedback(false);
        }
    }

    @Override
    public void startPlayback() {
        // Resolves the target views the same way as showLink, then calls clearAnnotation on each.
        if (true == spreadMode) {
            PageView view = getPageView(currentPage);
            if (view != null && view.isReady()) {
                view.clearAnnotation();
            }
        } else {
            String href = library.getBookSession().getPageText(currentPage, spreadMode);
            ArrayList<BookLayout.Page.Canvas2.Image> assetList = library.getBookSession().getEntriesByName(href);
            if (null != assetList) {
                for (int i = 0; i < assetList.size(); ++i) {
                    int pageIndex = library.getBookSession().getPageNumberFor(assetList.get(i).getId(), spreadMode);

                    PageView view = getPageView(pageIndex);
                    if (view != null && view.isReady()) {
                        view.clearAnnotation();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Resolves the target views the same way as showLink, then calls finishAnnotation on each.
        if (true == spreadMode) {
            PageView view = getPageView(currentPage);
            if (view != null && view.isReady()) {
                view.finishAnnotation();
            }
        } else {
            String href = library.getBookSession().getPageText(currentPage, spreadMode);
            ArrayList<BookLayout.Page.Canvas2.Image> assetList = library.getBookSession().getEntriesByName(href);
            if (null != assetList) {
                for (int i = 0; i < assetList.size(); ++i) {
                    int pageIndex = library.getBookSession().getPageNumberFor(assetList.get(i).getId(), spreadMode);

                    PageView view = getPageView(pageIndex);
                    if (view != null && view.isReady()) {
                        view.finishAnnotation();
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The current page's first text is mapped from the old mode to a page number in the new
        // mode. This keeps the same content current when DisplayUtils.isGreater(w, h) changes the
        // mode.
        if (w != oldw || h != oldh) {
            final Rect rc = new Rect(0, 0, w, h);
            final boolean newSingleColumnMode = DisplayUtils.isGreater(w, h);
            String currentHref = library.getBookSession().getFirstText(currentPage, spreadMode);
            final int pageIndex = library.getBookSession().getPageNumberFor(currentHref, newSingleColumnMode);

            // The relayout is posted, so it runs later on the UI thread, outside the current
            // layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    layoutPages(rc, pageIndex, newSingleColumnMode);
                }
            });
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // Every scroll, whether direct or from alignment or zoom, reports to the indicator through
        // onScrollPositionChanged.
        super.scrollBy(x, y);
        onScrollPositionChanged();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        onScrollPositionChanged();
    }

    @Override
    public void setPageIndicatorView(ScrollIndicator pageIndicator) {
        // It may be set at any time; until then, updateIndicator skips all indicator updates.
        this.pageIndicator = pageIndicator;
    }
}
