/*
 * Horizontal strip of page thumbnails. The constructor sizes each page's slot from its page rect
 * and lays the slots out inside one FrameLayout, left to right or reversed by layout mode.
 * ThumbnailPageView children are created on demand and placed by left margin. Each scroll while
 * the strip is shown schedules updateRunnable, which loads thumbnails in or near the visible pane
 * and unloads distant ones. selectPage keeps the selected index and rect so that views created
 * later also get the highlight. Thumbnail callbacks are forwarded to the outer listener.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

public class ThumbnailSlider extends HorizontalScrollView implements ThumbnailContract.ThumbnailEventListener {

    private final ThumbnailContract.ThumbnailListener listener;
    private final LibraryManager library = LibraryManager.getInstance();
    /**
     * Indexed by page; an entry stays null until createThumbnail builds that page's view.
     */
    private final ThumbnailPageView[] thumbnails;
    private final int[] thumbnailWidths;
    /**
     * Left edge of each page's slot in container pixels; in a reversed layout, page 0 has the
     * largest offset.
     */
    private final int[] thumbnailOffsets;
    private final FrameLayout container;
    private final int pageCount;
    /**
     * The index the strip centres on. selectedIndex, -1 until selectPage runs, is the highlighted
     * index and can differ from it.
     */
    private int currentPage;
    private int selectedIndex = -1;
    private Rect selectedRect = null;
    /**
     * Maximum horizontal overscroll, reset to a quarter of the width on each layout pass.
     */
    int overScrollMargin = 0;

    public ThumbnailSlider(Context context, int currentPage, ThumbnailContract.ThumbnailListener listener) {
        super(context);

        this.listener = listener;
        pageCount = library.getBookSession().getPageCount();
        setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        thumbnails = new ThumbnailPageView[pageCount];
        thumbnailWidths = new int[pageCount];
        thumbnailOffsets = new int[pageCount];

        Resources resources = getResources();
        int height = resources.getDimensionPixelSize(R.dimen.mrsw_thumbnailslider_height);
        int contentWidth = 0;

        // Each slot keeps the page's aspect ratio at the strip height less 8, plus 8. With height
        // 108 and a 600x800 page, the scale is 100 / 800 = 0.125 and the width is round(75) + 8 =
        // 83. A page with an empty rect gets a square slot.
        if (library.getLayoutMode() == 0) {
            for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                thumbnailOffsets[pageIndex] = contentWidth;
                Rect pageRect = library.getBookSession().getPageRect(pageIndex);
                int w;
                if (pageRect.width() > 0 && pageRect.height() > 0) {
                    float imageScale = (height - 8) / (float) pageRect.height();
                    w = Math.round(pageRect.width() * imageScale) + 8;
                } else {
                    w = height;
                }
                contentWidth += w;
                thumbnailWidths[pageIndex] = w;
            }
        } else {
            // Reversed
            for (int pageIndex = pageCount - 1; pageIndex >= 0; --pageIndex) {
                // Walking from the last page puts it at offset 0, so the pages run right to left.
                // With three pages, page 2 is leftmost and page 0 rightmost.
                thumbnailOffsets[pageIndex] = contentWidth;
                Rect pageRect = library.getBookSession().getPageRect(pageIndex);
                int w;
                if (pageRect.width() > 0 && pageRect.height() > 0) {
                    float imageScale = (height - 8) / (float) pageRect.height();
                    w = Math.round(pageRect.width() * imageScale) + 8;
                } else {
                    w = height;
                }
                contentWidth += w;
                thumbnailWidths[pageIndex] = w;
            }
        }

        container = new FrameLayout(context);
        // The container is exactly as wide as all slots together, which is the width isScrollable
        // compares with the strip.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        this.addView(container, params);

        // Pre-fill
        createThumbnail(0);
        // The first and last pages get their views up front; they load only once updateRunnable
        // schedules them.
        createThumbnail(pageCount - 1);

        this.currentPage = currentPage;
        requestLayout();
    }

    private boolean isScrollable() {
        return container.getWidth() > getWidth();
    }

    private ThumbnailPageView getThumbnail(int index) {
        if (index >= 0 && index < thumbnails.length) {
            return thumbnails[index];
        } else {
            return null;
        }
    }

    /**
     * Compares the strip's edges with the container's edges shifted by the scroll offset. While
     * either check holds, updateRunnable waits by reposting itself.
     */
    private boolean isOutOfBounds() {
        return getLeft() < container.getLeft() - getScrollX() || getRight() > container.getRight() - getScrollX();
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first collapses several scheduleUpdate calls into this one
            // run.
            removeCallbacks(updateRunnable);

            if (isScrollable() && isOutOfBounds()) {
                removeCallbacks(updateRunnable);
                postDelayed(updateRunnable, 0L);
                return;
            }

            int paneWidth = getWidth();
            int scrollLeft = getScrollX();

            for (int i = 0; i < thumbnails.length; ++i) {
                int w = thumbnailWidths[i];
                int x = thumbnailOffsets[i];

                boolean visible;
                long delay;
                // Slots overlapping the pane load at once, those within one pane width on either
                // side load after 200 ms, and the rest are unloaded after 200 ms if loading. With
                // a 1000-pixel pane scrolled to 2000, a 100-wide slot at x 1500 ends 400 pixels
                // left of the pane and counts as a side slot.
                if (x + w - scrollLeft >= 0 && x - scrollLeft < paneWidth) {
                    // Visible
                    visible = true;
                    delay = 0L;
                } else if (x + w - scrollLeft >= -paneWidth && x - scrollLeft < 2 * paneWidth) {
                    // On side
                    visible = true;
                    delay = 200L;
                } else {
                    // Not visible
                    visible = false;
                    delay = 200L;
                }

                ThumbnailPageView thumbnailView = thumbnails[i];
                if (visible) {
                    // Views are created on demand but never removed from the container; leaving
                    // the range only unloads their images.
                    if (thumbnailView == null) {
                        thumbnailView = createThumbnail(i);
                    }
                    if (!thumbnailView.isLoading()) {
                        thumbnailView.scheduleLoad(delay);
                    }
                } else {
                    if (thumbnailView != null && thumbnailView.isLoading()) {
                        thumbnailView.scheduleUnload(200L);
                    }
                }
            }
        }
    };

    private ThumbnailPageView createThumbnail(int pageIndex) {
        Rect clipRect = library.getBookSession().getPageRect(pageIndex);
        int thumbnailWidth = thumbnailWidths[pageIndex];
        int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_thumbnailslider_height);
        Rect frameRect = new Rect(0, 0, thumbnailWidth, thumbnailHeight);
        // The page rect is passed as the frame for tap mapping and the slot as the view's bounds,
        // with 8 pixels of padding.
        ThumbnailPageView thumbnailView = new ThumbnailPageView(getContext(), pageIndex, clipRect, frameRect, 8, 8, this);
        LayoutParams params = new LayoutParams(thumbnailWidth, LayoutParams.MATCH_PARENT);
        params.leftMargin = thumbnailOffsets[pageIndex];
        container.addView(thumbnailView, params);
        thumbnails[pageIndex] = thumbnailView;
        // Re-applies the stored highlight, since selectPage may have run before this page's view
        // existed.
        if (pageIndex == selectedIndex && selectedRect != null) {
            thumbnailView.setSelectedRect(selectedRect);
        }
        return thumbnailView;
    }

    public void scheduleUpdate() {
        // Posts the visibility pass; when it runs, updateRunnable cancels any other pending copy.
        postDelayed(updateRunnable, 0L);
    }

    @Override
    public void onPageSelected(int page) {
        listener.onPageSelected(page);
    }

    public void selectPage(int page, boolean facing) {
        // Converts the page of the given mode into a thumbnail index. The strip scrolls only for a
        // valid index different from currentPage, but the highlight moves in every case. An
        // out-of-range index leaves no view highlighted.
        int pageIndex = library.getBookSession().getPageNumberFor(page, facing);
        if (pageIndex >= 0 && pageIndex < pageCount && pageIndex != currentPage) {
            currentPage = pageIndex;
            if (isShown()) {
                scheduleUpdate();
            }
            scrollToCurrent(true);
        }
        ThumbnailPageView current = getThumbnail(selectedIndex);
        if (current != null) {
            current.setSelectedRect(null);
        }
        selectedIndex = pageIndex;
        // In facing mode the page rect marks the selection; otherwise the entry rect does.
        selectedRect = facing ? library.getBookSession().getPageRect(page) : library.getBookSession().getEntryRect(page);
        current = getThumbnail(pageIndex);
        if (current != null) {
            current.setSelectedRect(selectedRect);
        }
    }

    public void scrollToCurrent(boolean smooth) {
        if (currentPage >= 0 && currentPage < pageCount) {
            // Centres the slot in the strip: offset 1000, slot width 80 and a 600-wide strip give
            // 1000 + 40 - 300 = 740. Smooth scrolling is used only while the strip is shown.
            int offset = thumbnailOffsets[currentPage] + thumbnailWidths[currentPage] / 2 - getMeasuredWidth() / 2;
            if (smooth && isShown()) {
                smoothScrollTo(offset, 0);
            } else {
                scrollTo(offset, 0);
            }
        }
    }

    @Override
    public boolean onThumbnailTap(int page, int pageX, int pageY) {
        return this.listener.onThumbnailTap(page, pageX, pageY);
    }

    public void refreshThumbnail(int pageIndex) {
        ThumbnailPageView thumbnail = getThumbnail(pageIndex);
        if (thumbnail != null) {
            thumbnail.onImageReady();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        overScrollMargin = getWidth() / 4;

        // Content narrower than the strip is centred. Gravity is written back only when it
        // changes, so the layout params are not reset on every pass.
        int gravity = isScrollable() ? 0 : Gravity.CENTER_HORIZONTAL;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        if (layoutParams.gravity != gravity) {
            layoutParams.gravity = gravity;
            container.setLayoutParams(layoutParams);
        }

        // After a change in size or position, the strip recentres on the current page without
        // animation.
        if (changed) {
            scrollToCurrent(false);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolls of a hidden strip schedule no loading.
        if (isShown()) {
            scheduleUpdate();
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replaces the horizontal overscroll limit with overScrollMargin and passes everything
        // else through.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, overScrollMargin, maxOverScrollY, isTouchEvent);
    }

    private static final String TAG = "x";
}
