/*
 * Holds one page of the horizontal strip. It reports itself as horizontal, and it reverses
 * whenever the library's layout mode is nonzero. scrollByDelta splits each scroll between panning
 * inside the zoomed page and moving the strip: clampDelta limits both axes, scrollPosition moves,
 * the tiles fade in, and the unused x distance is stored and returned for the caller. A progress
 * spinner can be laid over the page on demand.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The page of SpreadPageView: the horizontal twin of ReaderPageView. It pages along x, so a
 * scroll it cannot use inside a zoomed page is handed back horizontally to move the strip, and a
 * fling turns the page when it runs sideways. With a non-zero layout mode the strip runs right to
 * left, so a fling toward the left edge goes to the next page.
 */
class PageView extends ReaderPageView {

    private ProgressBar progressBar = null;

    PageView(Context context, int index, boolean spread, ImageView.ScaleType defaultScaleType,
             Rect bounds, BalloonControl balloonControl) {
        super(context, index, spread, balloonControl);
        setupRegions(bounds);
        scaleType = defaultScaleType;
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }

    @Override
    protected boolean isReversed() {
        return library.getLayoutMode() != 0;
    }

    /**
     * Scrolls a zoomed page by the requested distance, clamped so its edges never leave the view,
     * and returns the horizontal part it could not use. At scale one or with fixedZoom nothing
     * moves and all of distanceX is returned. paging is the strip's scroll less this page's left
     * edge: while the page is off its slot, a scroll that would take it further away is left to
     * the strip.
     */
    public synchronized float scrollByDelta(float distanceX, float distanceY, int paging) {
        if (isDefaultScale() || fixedZoom) {
            // All of distanceX goes to the strip, while distanceY is dropped because the strip
            // only moves sideways.
            scrollRemainder = distanceX;
            return scrollRemainder;
        }
        float scale = getFineScale();
        // range is the scaled page width minus the view width. Example: a 1000 px page at scale
        // 1.5 in a 1080 px view gives 1500 - 1080 = 420 px of room.
        int scrollX = clampDelta(distanceX, getScrollPositionX(),
                Math.round(pageRect.width() * scale) - viewRect.width(), paging);
        // paging is passed as 0 here, so vertical panning is bounded only by the page's own edges.
        int scrollY = clampDelta(distanceY, getScrollPositionY(),
                Math.round(pageRect.height() * scale) - viewRect.height(), 0);

        // velocity records the step actually applied, not the distance that was requested.
        velocity.set(scrollX, scrollY);
        scrollPosition.offset(velocity.x, velocity.y);

        tileView.startFadeIn();
        tileView.stepFade();
        onScrollStateChanged(true);

        // Example: distanceX 50 at scroll position 400 of 420 applies 20 and returns 30 to the
        // strip.
        scrollRemainder = distanceX - scrollX;
        return scrollRemainder;
    }

    /**
     * The part of distance that keeps position within [0, range]; 0 when the page fits the view
     * (range not positive) or when paging says the strip moves first.
     */
    private static int clampDelta(float distance, int position, int range, int paging) {
        // Example: a forward move (distance above 0) while paging is negative gives 0, leaving the
        // whole move to the strip until the page is back in its slot.
        if (range <= 0 || (distance > 0 ? paging < 0 : paging > 0)) {
            return 0;
        }
        if (distance > 0) {
            // Forward moves stop at range and backward moves at 0. Example: position 400, range
            // 420, distance 50 gives 20; position 10, distance -30 gives -10.
            return (position + distance > range) ? range - position : Math.round(distance);
        }
        return (position + distance < 0) ? -position : Math.round(distance);
    }

    public void showProgress() {
        // The spinner is created on the first call and reused afterwards; later calls only show it
        // again.
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(progressBar, lp);
        }
        progressBar.setVisibility(VISIBLE);
        // bringToFront keeps the spinner above any views added to the page after it.
        progressBar.bringToFront();
    }

    public void hideProgress() {
        if (progressBar != null) {
            // This does nothing before the first showProgress.
            progressBar.setVisibility(GONE);
        }
    }
}
