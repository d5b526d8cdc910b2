/*
 * Draws an abstract floating frame over a viewer: an outline image, a content area, a close button
 * and seven drag dots, all placed as children of this layout. The user moves the frame by dragging
 * the close button and resizes it by dragging a dot. Frame geometry lives in baseRect and is
 * checked against viewportRect. Every move, resize or relayout copies baseRect into workRect,
 * changes it, passes it through clampRect, then through applyRect, which repositions every child
 * and stores the result back into baseRect. Touches on handles go through frameTouchListener to a
 * lazily built GestureDetector, whose scroll callback picks resize or move from the touched view's
 * id. The nested GuideLayout picks a horizontal or vertical pager from a binding side and owns the
 * fading edge guides. setup must run before the first size change, and the window stays invisible
 * until that size change.
 */
package jp.co.dalvozo.viewer.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.view.BaseLayout;
import jp.co.dalvozo.common.widgets.ScrollIndicator;
import jp.co.dalvozo.common.widgets.SpinePager;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public abstract class FloatWindow extends BaseLayout {
    /**
     * Size limits and handle sizes are static, so all windows share them; each constructor reloads
     * them from resources.
     */
    protected static int minWidth;
    protected static int minHeight;
    protected static int padding;
    private static final String TAG = "b";
    private static int closeButtonWidth;
    private static int closeButtonHeight;
    private static int dragDotWidth;
    private static int dragDotHeight;
    private static int navigatorPadding;
    /**
     * Added to the top padding wherever the frame is clamped, so the frame never goes under the
     * status bar area.
     */
    private static int statusBarHeight;
    protected final float density;
    /**
     * Scratch rectangle reused by resizeBy, moveBy and the posted relayout in onSizeChanged; each
     * fills it from baseRect before changing it.
     */
    protected final Rect workRect = new Rect();

    /**
     * Holds the pager for a floating window's pages and two guide arrows at its edges; the binding
     * side chosen in the constructor fixes the pager type and whether page indexes are mirrored.
     */
    protected static class GuideLayout extends RelativeLayout {
        private final int spine;
        private final boolean reversed;
        private final int orientation;
        private final ImageView firstGuide;
        private final ImageView secondGuide;
        private SpinePager pager;
        private ViewPager viewPager;
        private int currentPosition = 0;
        private int maxPosition = -1;

        GuideLayout(Context context, String dir) {
            super(context);
            // An unknown direction leaves idx at -1: orientation 0, not reversed, no guide images
            // added, and no position indicator later.
            int idx = -1;
            if (dir.equals("inherit")) {
                // The session's binding side is used directly as the spine code, so it is read
                // with the same 0 to 3 meaning as the branches below.
                idx = LibraryManager.getInstance().getBookSession().getBindingSide();
            } else if (dir.equals("left")) {
                idx = 0;
            } else if (dir.equals("top")) {
                idx = 2;
            } else if (dir.equals("right")) {
                idx = 1;
            } else if (dir.equals("bottom")) {
                idx = 3;
            }
            spine = idx;
            // Spines 0 and 1 give a horizontal pager (orientation 0), spines 2 and 3 a vertical
            // one (orientation 1); spines 1 and 3 also mirror page order.
            if (spine == 0) {
                orientation = 0;
                reversed = false;
            } else if (spine == 2) {
                orientation = 1;
                reversed = false;
            } else if (spine == 1) {
                orientation = 0;
                reversed = true;
            } else if (spine == 3) {
                orientation = 1;
                reversed = true;
            } else {
                orientation = 0;
                reversed = false;
            }

            firstGuide = new ImageView(getContext());
            firstGuide.setPadding(navigatorPadding, navigatorPadding, navigatorPadding, navigatorPadding);
            firstGuide.setScaleType(ImageView.ScaleType.CENTER);
            secondGuide = new ImageView(getContext());
            secondGuide.setPadding(navigatorPadding, navigatorPadding, navigatorPadding, navigatorPadding);
            secondGuide.setScaleType(ImageView.ScaleType.CENTER);
            // Spines 0 and 1 put the guides at the left and right edges; spines 2 and 3 put them
            // at the top and bottom. Both ImageViews are created even when neither is added, so
            // later fade calls still have views to act on.
            switch (spine) {
                case 0:
                case 1: {
                    firstGuide.setImageResource(R.drawable.mrsw_floatwindow_guide_left);
                    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    lp.addRule(ALIGN_PARENT_LEFT);
                    addView(firstGuide, lp);
                    secondGuide.setImageResource(R.drawable.mrsw_floatwindow_guide_right);
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    lp.addRule(ALIGN_PARENT_RIGHT);
                    addView(secondGuide, lp);
                    break;
                }
                case 2:
                case 3: {
                    firstGuide.setImageResource(R.drawable.mrsw_floatwindow_guide_top);
                    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(ALIGN_PARENT_TOP);
                    addView(firstGuide, lp);
                    secondGuide.setImageResource(R.drawable.mrsw_floatwindow_guide_bottom);
                    lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                    addView(secondGuide, lp);
                    break;
                }
            }
            // Guides start fully transparent; only updateGuideVisibility fades them in.
            firstGuide.setAlpha(0.0f);
            secondGuide.setAlpha(0.0f);
        }

        /**
         * Mirrors an index when reversed, so the same call converts both ways. With maxPosition 5,
         * index 0 maps to 4 and 4 maps to 0. It depends on maxPosition already holding the page
         * count.
         */
        int toDisplayIndex(int i) {
            if (reversed) {
                return maxPosition - 1 - i;
            }
            return i;
        }

        /**
         * Only the pager that matches the orientation is driven; if it has not been set up yet,
         * the call does nothing.
         */
        void scrollToPage(int i, boolean smooth) {
            int pos = toDisplayIndex(i);
            if (orientation == 1 && pager != null) {
                pager.setCurrentItem(pos, smooth);
            } else if (orientation == 0 && viewPager != null) {
                viewPager.setCurrentItem(pos, smooth);
            }
        }

        /**
         * Removes any old pager first, so at most one pager is ever a child. The vertical
         * SpinePager gets its listener through setOnPageChangeListener; the ViewPager gets it
         * through addOnPageChangeListener. The last step jumps to currentPosition with no
         * animation.
         */
        protected void setupPager(PagerAdapter adapter, ViewPager.OnPageChangeListener listener) {
            removePager();
            if (orientation == 1) {
                pager = new SpinePager(getContext());
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(listener);
                // The pager is added after the guides, so it draws above them; this is why
                // updateGuideVisibility brings each guide to the front before showing it.
                addView(pager);
            } else if (orientation == 0) {
                viewPager = new ViewPager(getContext());
                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(listener);
                addView(viewPager);
            }
            scrollToPage(currentPosition, false);
        }

        /**
         * Forwards the request to whichever pager exists, so a parent does not steal drags meant
         * for paging.
         */
        void setDisallowTouchIntercept(boolean disallow) {
            if (pager != null) {
                pager.requestDisallowInterceptTouchEvent(disallow);
            }
            if (viewPager != null) {
                viewPager.requestDisallowInterceptTouchEvent(disallow);
            }
        }

        public boolean isReversed() {
            return reversed;
        }

        protected void removePager() {
            if (pager != null) {
                removeView(pager);
                pager = null;
            }
            if (viewPager != null) {
                removeView(viewPager);
                viewPager = null;
            }
        }

        /**
         * Fades the relevant guides in, then fades both out 500 ms later; each call queues its own
         * hide.
         */
        void showGuides() {
            updateGuideVisibility();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideGuides();
                }
            }, 500L);
        }

        protected void updateGuideVisibility() {
            // Uses the raw pager index. The first guide shows unless the index is 0, and the
            // second shows unless the index is the last one. With maxPosition 3: index 0 shows
            // only the second guide, index 2 only the first, index 1 both.
            int index = getCurrentItem();
            if (index > 0) {
                firstGuide.bringToFront();
                firstGuide.animate().alpha(1.0f);
            }
            if (index < maxPosition - 1) {
                secondGuide.bringToFront();
                secondGuide.animate().alpha(1.0f);
            }
        }

        protected void hideGuides() {
            firstGuide.animate().alpha(0.0f);
            secondGuide.animate().alpha(0.0f);
        }

        /**
         * Returns 0 when no pager exists. Since setupPager keeps only one pager, at most one
         * branch applies.
         */
        int getCurrentItem() {
            int index = 0;
            if (pager != null) {
                index = pager.getCurrentItem();
            }
            if (viewPager != null) {
                index = viewPager.getCurrentItem();
            }
            return index;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public int getMaxPosition() {
            return maxPosition;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getSpine() {
            return spine;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public void setMaxPosition(int maxPosition) {
            this.maxPosition = maxPosition;
        }

        /**
         * Hides or shows the current pager without removing it, keeping its adapter and position.
         */
        protected void setViewPagerVisibility(int visibility) {
            if (pager != null) {
                pager.setVisibility(visibility);
            }
            if (viewPager != null) {
                viewPager.setVisibility(visibility);
            }
        }
    }

    /**
     * Within this class only onTap is invoked: on a touch-down over the window and on a tap on the
     * close button.
     */
    public interface Listener {
        void onAnchorSelected(AnchorInfo anchor);

        void onDismiss();

        void onLinkSelected(int toPage, String url);

        void onPageChanged(int page);

        void onPageSelected(int page);

        boolean onQuery(String query, ArrayList<String> results);

        void onReset();

        void onTap();

        void onTextSelected(String text);
    }

    protected String contentName;
    protected String contentId;
    protected Listener listener;
    protected View.OnTouchListener userTouchListener;
    protected ImageView frameView;
    protected ImageView closeButton;
    protected ImageView dotTopCenter;
    protected ImageView dotTopRight;
    protected ImageView dotMiddleLeft;
    protected ImageView dotMiddleRight;
    protected ImageView dotBottomLeft;
    protected ImageView dotBottomCenter;
    protected ImageView dotBottomRight;
    protected RelativeLayout borderLayout;
    /**
     * Subtracted from the height of the available area whenever the viewport is set.
     */
    int bottomOffset;
    /**
     * Set on the first posted relayout after a size change.
     */
    protected boolean laidOut;
    protected boolean ready;
    protected ContentsData.Section.Item pageInfo;
    protected String label;
    protected int displayMode;
    protected GuideLayout guide;
    private ScrollIndicator positionIndicator;
    /**
     * Only its width and height are read for clamping; onSizeChanged resets its origin to 0,0.
     */
    Rect viewportRect;
    /**
     * Current frame bounds in this layout's coordinates; applyRect rewrites it after every change,
     * so the next move or resize starts from it.
     */
    protected Rect baseRect;
    /**
     * When non-null, the next applyRect plays a zoom from this rectangle. Moving or resizing
     * clears it, and so does the start of that animation.
     */
    protected Rect animationStartRect;
    protected boolean animating;
    protected boolean reverseDirection;
    /**
     * View id of the handle that received the latest touch; the gesture callbacks turn it back
     * into a handle index.
     */
    private int touchedViewId;
    private GestureDetector gestureDetector;
    public boolean smoothTransition;
    protected final MrswMeCLSupporter meclSupporter;
    private final OnTouchListener frameTouchListener;
    private final GestureDetector.OnGestureListener gestureListener;
    protected final LibraryManager appSettings;
    private final Animator.AnimatorListener animationListener;

    /**
     * Returns -1 with fewer than two pointers. Otherwise it returns the rounded distance between
     * pointers 0 and 1; for example, (0,0) and (3,4) give 5.
     */
    protected static int getPointerDistance(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() >= 2) {
            float dx = motionEvent.getX(1) - motionEvent.getX(0);
            float dy = motionEvent.getY(1) - motionEvent.getY(0);
            return Math.round((float) Math.sqrt((double) ((dx * dx) + (dy * dy))));
        }
        return -1;
    }

    /**
     * Euclidean distance between two points, in the same units as the inputs.
     */
    protected static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt((double) ((dx * dx) + (dy * dy)));
    }

    protected static float distance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Midpoint of the first two pointers during a pinch, or the single pointer's x otherwise;
     * getFocusY below does the same for y.
     */
    protected static float getFocusX(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() >= 2) {
            return (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
        }
        return motionEvent.getX();
    }

    // Handle index: 1 top, 2 left, 3 right, 4 bottom, 6 top-right, 7 bottom-left, 8 bottom-right.
    private void resizeBy(int handle, int dx, int dy) {
        // Runs the resize hook and resets reverseDirection, then moves only the edges the handle
        // selects, starting from baseRect. Handle 5 and unknown indexes select no edge, so the
        // rect changes only through clampRect.
        onResizeStart();
        reverseDirection = false;
        boolean left = false;
        boolean right = false;
        boolean top = false;
        boolean bottom = false;
        switch (handle) {
            case 1:
                top = true;
                break;
            case 2:
                left = true;
                break;
            case 3:
                right = true;
                break;
            case 4:
                bottom = true;
                break;
            case 6:
                right = true;
                top = true;
                break;
            case 7:
                left = true;
                bottom = true;
                break;
            case 8:
                right = true;
                bottom = true;
                break;
            default:
                break;
        }
        int width = viewportRect.width();
        int height = viewportRect.height();
        workRect.set(baseRect);
        if (left) {
            workRect.left += dx;
            // Each moved edge is held at least minWidth or minHeight from the opposite edge, or
            // else kept inside the padding. With right at 500 and minWidth 100, a left edge
            // dragged to 450 is put back to 400.
            if (workRect.left >= workRect.right - minWidth) {
                workRect.left = workRect.right - minWidth;
            } else if (workRect.left <= padding) {
                workRect.left = padding;
            }
        }
        if (right) {
            workRect.right += dx;
            if (workRect.right <= workRect.left + minWidth) {
                workRect.right = workRect.left + minWidth;
            } else if (workRect.right >= width - padding) {
                workRect.right = width - padding;
            }
        }
        if (top) {
            workRect.top += dy;
            if (workRect.top >= workRect.bottom - minHeight) {
                workRect.top = workRect.bottom - minHeight;
            } else if (workRect.top <= padding + statusBarHeight) {
                workRect.top = padding + statusBarHeight;
            }
        }
        if (bottom) {
            workRect.bottom += dy;
            if (workRect.bottom <= workRect.top + minHeight) {
                workRect.bottom = workRect.top + minHeight;
            } else if (workRect.bottom >= height - padding) {
                workRect.bottom = height - padding;
            }
        }
        // clampRect can also resize and re-centre the rect, so the result may differ from the edge
        // math above.
        clampRect(workRect);
        // Layout work and the frame-update hook run only when the clamped rect really differs from
        // the current one.
        if (!workRect.equals(baseRect)) {
            // Clearing the start rect stops applyRect from playing the zoom-in animation during a
            // drag.
            animationStartRect = null;
            applyRect(workRect, false);
            if (isPrimaryMode() || smoothTransition) {
                // delayFrameUpdate does nothing here; subclasses may override it. It is only
                // called in primary mode or when smoothTransition is on.
                delayFrameUpdate(200L);
            }
        }
    }

    protected static float getFocusY(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() >= 2) {
            return (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
        }
        return motionEvent.getY();
    }

    // Maps a handle index to the id of its view.
    private static int toViewId(int index) {
        return index + 10000;
    }

    // Maps a view id back to its handle index.
    private static int toHandleIndex(int id) {
        return id - 10000;
    }

    /**
     * Centres a handle of size i3 by i4 on point (i, i2) through margins. For point (100,50) and a
     * 40 by 20 dot, the left margin is 80 and the top margin is 40. The right and bottom margins
     * use this layout's current size.
     */
    private void updateHandleView(View view, int i, int i2, int i3, int i4) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = i3;
        layoutParams.height = i4;
        int i7 = i3 / 2;
        int i8 = i4 / 2;
        layoutParams.setMargins(i - i7, i2 - i8, (getWidth() - i) - i7, (getHeight() - i2) - i8);
        view.setLayoutParams(layoutParams);
    }

    /**
     * The outline image reaches 16 px beyond the rect on every side, and the content layout fills
     * the rect exactly. The close button sits on the top-left corner, and the dots sit on the
     * other corners and on the edge midpoints, except the top-left. This geometry must stay the
     * same as in applyRect.
     */
    private void addFrameViews(Rect rect) {
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(rect.width() + 16 + 16, rect.height() + 16 + 16);
        frameParams.setMargins(rect.left - 16, rect.top - 16, 0, 0);
        addView(frameView, frameParams);
        frameParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        frameParams.setMargins(rect.left, rect.top, 0, 0);
        addView(borderLayout, frameParams);
        int handleWidth = dragDotWidth;
        int handleHeight = dragDotHeight;
        addHandleView(closeButton, rect.left, rect.top, closeButtonWidth, closeButtonHeight);
        addHandleView(dotTopCenter, rect.centerX(), rect.top, handleWidth, handleHeight);
        addHandleView(dotTopRight, rect.right, rect.top, handleWidth, handleHeight);
        addHandleView(dotMiddleLeft, rect.left, rect.centerY(), handleWidth, handleHeight);
        addHandleView(dotMiddleRight, rect.right, rect.centerY(), handleWidth, handleHeight);
        addHandleView(dotBottomLeft, rect.left, rect.bottom, handleWidth, handleHeight);
        addHandleView(dotBottomCenter, rect.centerX(), rect.bottom, handleWidth, handleHeight);
        addHandleView(dotBottomRight, rect.right, rect.bottom, handleWidth, handleHeight);
    }

    private void createViews() {
        int frameDrawable = 0;
        // When resizing is not allowed the dots get resource 0, so they show no image; they still
        // get touch listeners, but onScroll checks canResizeFrame again.
        if (canResizeFrame()) {
            frameDrawable = R.drawable.mrsw_floatwindow_frame_dot;
        }
        borderLayout = new RelativeLayout(getContext());
        borderLayout.setBackgroundColor(appSettings.getViewerPreferences().getBackgroundColor());
        // Consumes every touch on the content area, so a touch there does not reach this window's
        // onTouchEvent and does not report a tap.
        borderLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        frameView = new ImageView(getContext());
        frameView.setBackgroundResource(R.drawable.mrsw_floatwindow_frame_background);
        frameView.setScaleType(ImageView.ScaleType.CENTER);
        closeButton = new ImageView(getContext());
        closeButton.setImageResource(R.drawable.mrsw_floatwindow_frame_close);
        // Each handle's id is its handle index plus 10000; the close button is index 5, which
        // onScroll treats as a move rather than a resize.
        closeButton.setId(toViewId(5));
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setOnTouchListener(this.frameTouchListener);
        dotTopCenter = new ImageView(getContext());
        dotTopCenter.setImageResource(frameDrawable);
        dotTopCenter.setId(toViewId(1));
        dotTopCenter.setScaleType(ImageView.ScaleType.CENTER);
        dotTopCenter.setOnTouchListener(this.frameTouchListener);
        dotTopRight = new ImageView(getContext());
        dotTopRight.setImageResource(frameDrawable);
        dotTopRight.setId(toViewId(6));
        dotTopRight.setScaleType(ImageView.ScaleType.CENTER);
        dotTopRight.setOnTouchListener(this.frameTouchListener);
        dotMiddleLeft = new ImageView(getContext());
        dotMiddleLeft.setImageResource(frameDrawable);
        dotMiddleLeft.setId(toViewId(2));
        dotMiddleLeft.setScaleType(ImageView.ScaleType.CENTER);
        dotMiddleLeft.setOnTouchListener(this.frameTouchListener);
        dotMiddleRight = new ImageView(getContext());
        dotMiddleRight.setImageResource(frameDrawable);
        dotMiddleRight.setId(toViewId(3));
        dotMiddleRight.setScaleType(ImageView.ScaleType.CENTER);
        dotMiddleRight.setOnTouchListener(this.frameTouchListener);
        dotBottomLeft = new ImageView(getContext());
        dotBottomLeft.setImageResource(frameDrawable);
        dotBottomLeft.setId(toViewId(7));
        dotBottomLeft.setScaleType(ImageView.ScaleType.CENTER);
        dotBottomLeft.setOnTouchListener(this.frameTouchListener);
        dotBottomCenter = new ImageView(getContext());
        dotBottomCenter.setImageResource(frameDrawable);
        dotBottomCenter.setId(toViewId(4));
        dotBottomCenter.setScaleType(ImageView.ScaleType.CENTER);
        dotBottomCenter.setOnTouchListener(this.frameTouchListener);
        this.dotBottomRight = new ImageView(getContext());
        this.dotBottomRight.setImageResource(frameDrawable);
        this.dotBottomRight.setId(toViewId(8));
        this.dotBottomRight.setScaleType(ImageView.ScaleType.CENTER);
        this.dotBottomRight.setOnTouchListener(this.frameTouchListener);
    }

    /**
     * Creates the indicator at most once and not at all for spine -1. Reversed spines (1 and 3)
     * count from the right or bottom. Vertical spines put a 14 px strip on the right edge of the
     * content area; all others put it along the bottom.
     */
    private void addPositionIndicator() {
        if (this.positionIndicator == null && this.guide.spine != -1) {
            this.positionIndicator = new ScrollIndicator(getContext());
            this.positionIndicator.setAlwaysShow(false);
            switch (this.guide.spine) {
                case 0:
                    this.positionIndicator.setFromLeftTop(true);
                    this.positionIndicator.setVertical(false);
                    break;
                case 1:
                    this.positionIndicator.setFromLeftTop(false);
                    this.positionIndicator.setVertical(false);
                    break;
                case 2:
                    this.positionIndicator.setFromLeftTop(true);
                    this.positionIndicator.setVertical(true);
                    break;
                case 3:
                    this.positionIndicator.setFromLeftTop(false);
                    this.positionIndicator.setVertical(true);
                    break;
            }
            RelativeLayout.LayoutParams layoutParams;
            switch (this.guide.spine) {
                case 2:
                case 3:
                    layoutParams = new RelativeLayout.LayoutParams(14, -1);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    this.borderLayout.addView(this.positionIndicator, layoutParams);
                    return;
                default:
                    layoutParams = new RelativeLayout.LayoutParams(-1, 14);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    this.borderLayout.addView(this.positionIndicator, layoutParams);
                    return;
            }
        }
    }

    /**
     * Creates the indicator if needed, then shows the position only while it is below maxPosition;
     * with the default maxPosition of -1 nothing is shown.
     */
    protected void setIndicatorPosition(float position) {
        addPositionIndicator();
        if (positionIndicator == null) {
            return;
        }
        if (position < ((float) guide.maxPosition)) {
            positionIndicator.setMaxPosition(guide.maxPosition);
            positionIndicator.setPosition(position);
            positionIndicator.show();
        }
    }

    /**
     * Shifts the whole frame by the given amount from baseRect; clampRect then pushes it back
     * inside the padded viewport.
     */
    protected void moveBy(int xDelta, int yDelta) {
        onResizeStart();
        reverseDirection = false;
        workRect.set(baseRect);
        workRect.offset(xDelta, yDelta);
        clampRect(workRect);
        animationStartRect = null;
        applyRect(workRect, false);
    }

    /**
     * Hook for subclasses; this class does nothing with the delay.
     */
    protected void delayFrameUpdate(long delay) {
    }

    /**
     * Builds a rect 80% of the viewport minus padding on both sides, centred on the current frame.
     * With a 1000 by 800 viewport and padding 10, it is 780 by 620, and clampRect then keeps it on
     * screen.
     */
    protected void centerRect(Rect rect) {
        int w = (int) (viewportRect.width() * 0.8f) - (padding * 2);
        int h = (int) (viewportRect.height() * 0.8f) - (padding * 2);
        int x = baseRect.centerX() - (w / 2);
        int y = baseRect.centerY() - (h / 2);
        rect.set(x, y, x + w, y + h);
        clampRect(rect);
    }

    /**
     * Works only after addFrameViews has given every child its layout params, which are cast and
     * changed in place here.
     */
    protected void applyRect(Rect rect, boolean needVisibility) {
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
        frameParams.width = rect.width() + 16 + 16;
        frameParams.height = rect.height() + 16 + 16;
        frameParams.setMargins(rect.left - 16, rect.top - 16, 0, 0);
        frameView.setLayoutParams(frameParams);
        frameParams = (RelativeLayout.LayoutParams) borderLayout.getLayoutParams();
        frameParams.width = rect.width();
        frameParams.height = rect.height();
        frameParams.setMargins(rect.left, rect.top, 0, 0);
        borderLayout.setLayoutParams(frameParams);
        int w = dragDotWidth;
        int h = dragDotHeight;
        updateHandleView(closeButton, rect.left, rect.top, closeButtonWidth, closeButtonHeight);
        updateHandleView(dotTopCenter, rect.centerX(), rect.top, w, h);
        updateHandleView(dotTopRight, rect.right, rect.top, w, h);
        updateHandleView(dotMiddleLeft, rect.left, rect.centerY(), w, h);
        updateHandleView(dotMiddleRight, rect.right, rect.centerY(), w, h);
        updateHandleView(dotBottomLeft, rect.left, rect.bottom, w, h);
        updateHandleView(dotBottomCenter, rect.centerX(), rect.bottom, w, h);
        updateHandleView(dotBottomRight, rect.right, rect.bottom, w, h);
        // baseRect is updated only after every child has been placed, so later moves, resizes and
        // the zoom all use the new bounds.
        baseRect.set(rect);
        // The zoom runs only after setAnimationStartRect. If the window was just made visible, it
        // starts half transparent and animateIn fades it to full alpha.
        if (animationStartRect != null) {
            if (needVisibility) {
                setAlpha(0.5f);
            }
            animateIn();
        }
    }

    /**
     * Must be called before the first layout pass, because the posted relayout in onSizeChanged
     * calls applyRect on the views created here. The viewport is rect2 shortened by bottomOffset
     * at its bottom, and the initial rect is clamped to it before any view is placed.
     */
    public void setup(ElementInfo elementInfo, int mode, Rect rect, Rect rect2, boolean isRevDir, int bottomOffset, Listener listener) {
        this.bottomOffset = bottomOffset;
        viewportRect.set(rect2.left, rect2.top, rect2.right, rect2.bottom - this.bottomOffset);
        this.contentId = elementInfo.getAssetId();
        this.contentName = elementInfo.getRangeId();
        this.reverseDirection = isRevDir;
        this.displayMode = mode;
        this.listener = listener;
        this.baseRect.set(rect);
        clampRect(this.baseRect);
        // Smooth transitions are on only in secondary mode, with the session config disabled and
        // the quick-view preference enabled.
        this.smoothTransition = isSecondaryMode() && !this.appSettings.getBookSession().getConfig().isEnabled() && this.appSettings.getViewerPreferences().isQuickViewEnabled();
        createViews();
        addFrameViews(this.baseRect);
    }

    /**
     * First limits the size to between the minimum and the viewport minus padding; the upper limit
     * is applied last, so it wins on a very small viewport. Then it re-centres the rect on its old
     * centre and shifts it inside the padding. With viewport 1000 by 800, padding 10, no status
     * bar, minWidth 100 and rect (-50,0,150,100), the result is (10,10,210,110).
     */
    protected void clampRect(Rect rect) {
        int vw = viewportRect.width();
        int vh = viewportRect.height();
        int w = rect.width();
        if (w < minWidth) {
            w = minWidth;
        }
        if (w > vw - (padding * 2)) {
            w = vw - (padding * 2);
        }
        int h = rect.height();
        if (h < minHeight) {
            h = minHeight;
        }
        if (h > vh - ((padding * 2) + statusBarHeight)) {
            h = vh - ((padding * 2) + statusBarHeight);
        }
        // Left and top are taken from the old centre before right and bottom are reset, so a size
        // change keeps the rect's centre.
        rect.left = rect.centerX() - (w / 2);
        rect.top = rect.centerY() - (h / 2);
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        if (rect.left <= padding) {
            rect.offset(padding - rect.left, 0);
        } else if (rect.right >= vw - padding) {
            rect.offset((vw - padding) - rect.right, 0);
        }
        if (rect.top <= padding + statusBarHeight) {
            rect.offset(0, (padding + statusBarHeight) - rect.top);
        } else if (rect.bottom >= vh - padding) {
            rect.offset(0, (vh - padding) - rect.bottom);
        }
    }

    /**
     * Pivots on the frame's centre and sets a scale and translation that make the window look like
     * animationStartRect. It then animates back to normal over 200 ms. A 100 px wide start rect on
     * a 400 px frame gives a starting scaleX of 0.25.
     */
    protected void animateIn() {
        if (animationStartRect != null) {
            Rect br = baseRect;
            setPivotX((float) br.centerX());
            setPivotY((float) br.centerY());
            setScaleX(((float) animationStartRect.width()) / ((float) br.width()));
            setScaleY(((float) animationStartRect.height()) / ((float) br.height()));
            setTranslationX((float) (animationStartRect.centerX() - br.centerX()));
            setTranslationY((float) (animationStartRect.centerY() - br.centerY()));
            animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).setDuration(200L).setInterpolator(new DecelerateInterpolator()).setListener(this.animationListener).start();
        }
    }

    public boolean isPrimaryMode() {
        return this.displayMode == 1;
    }

    public boolean isSecondaryMode() {
        return this.displayMode == 2;
    }

    public abstract boolean canMoveFrame();

    public abstract boolean canResizeFrame();

    protected void onResizeStart() {
    }

    /**
     * Turns the pager's raw index into a display index, which accounts for reversed spines, before
     * showing it on the indicator.
     */
    protected void updateIndicatorToPage() {
        addPositionIndicator();
        int toDisplayIndex = guide.toDisplayIndex(guide.getCurrentItem());
        if (positionIndicator == null) {
            return;
        }
        if (toDisplayIndex != -1) {
            if (toDisplayIndex < guide.maxPosition) {
                positionIndicator.setMaxPosition(guide.maxPosition);
                positionIndicator.setPosition(toDisplayIndex);
                positionIndicator.bringToFront();
                positionIndicator.show();
            }
        }
    }

    /**
     * The relayout is posted so it runs after the current layout pass. On the first run it makes
     * the window visible (the constructor left it invisible) and marks laidOut.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            post(new Runnable() {
                public void run() {
                    boolean needVisibility = false;
                    if (getVisibility() != 0) {
                        setVisibility(0);
                        needVisibility = true;
                    }
                    laidOut = true;
                    int ow = viewportRect.width();
                    int oh = viewportRect.height();
                    int nw = getWidth();
                    int nh = getHeight() - bottomOffset;
                    workRect.set(baseRect);
                    // Scales the frame by the change in viewport size, unless the old viewport was
                    // empty or did not change. Going from 1000 by 800 to 800 by 1000 gives factors
                    // 0.8 and 1.25, so a left of 100 becomes 80.
                    if (!(ow == 0 || oh == 0 || (ow == nw && oh == nh))) {
                        float wmul = ((float) nw) / ((float) ow);
                        float hmul = ((float) nh) / ((float) oh);
                        workRect.set((int) (((float) baseRect.left) * wmul), (int) (((float) baseRect.top) * hmul), (int) (((float) baseRect.right) * wmul), (int) (((float) baseRect.bottom) * hmul));
                    }
                    viewportRect.set(0, 0, nw, nh);
                    clampRect(workRect);
                    applyRect(workRect, needVisibility);
                    // The hook is called with no delay after each relayout.
                    delayFrameUpdate(0L);
                }
            });
        }
    }

    /**
     * A touch-down (action 0) outside the handles and content area reports a tap unless the zoom
     * is running. Returning true consumes the whole touch stream.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == 0 && !animating && listener != null) {
            listener.onTap();
        }
        return true;
    }

    /**
     * Sets every field to its default, builds the touch, gesture and animation listeners, and
     * starts invisible (value 4) until onSizeChanged shows the window. It also reloads the shared
     * static dimensions.
     */
    public FloatWindow(Context context) {
        super(context);
        this.label = "";
        this.pageInfo = null;
        this.displayMode = 1;
        this.guide = null;
        this.positionIndicator = null;
        this.animationStartRect = null;
        this.animating = false;
        this.laidOut = false;
        this.ready = false;
        this.bottomOffset = 0;
        this.viewportRect = new Rect();
        this.baseRect = new Rect();
        this.listener = null;
        this.userTouchListener = null;
        this.reverseDirection = false;
        this.touchedViewId = 0;
        this.gestureDetector = null;
        this.smoothTransition = false;
        this.contentId = null;
        this.contentName = null;
        this.frameTouchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                event.getActionMasked();
                if (userTouchListener != null) {
                    // The user's listener sees every handle event first, and its return value is
                    // ignored.
                    userTouchListener.onTouch(v, event);
                }
                touchedViewId = v.getId();
                // One detector is built on first use and then shared by all handles; touchedViewId
                // tells it which handle is being dragged.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(getContext(), gestureListener);
                }
                return gestureDetector.onTouchEvent(event);
            }
        };
        this.gestureListener = new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // Only a tap on the close button (index 5) reaches the listener; the host decides what
            // that tap does.
            public boolean onSingleTapUp(MotionEvent event) {
                if (toHandleIndex(touchedViewId) == 5 && listener != null) {
                    listener.onTap();
                }
                return true;
            }

            // dx and dy are measured from the gesture's down event to the current event, not taken
            // from the step sizes distanceX and distanceY.
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int dx = (int) (e2.getX() - e1.getX());
                int dy = (int) (e2.getY() - e1.getY());
                int viewId = toHandleIndex(touchedViewId);
                switch (viewId) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                        if (canResizeFrame()) {
                            FloatWindow.this.resizeBy(viewId, dx, dy);
                        }
                        break;
                    case 5:
                        if (canMoveFrame()) {
                            moveBy(dx, dy);
                        }
                        break;
                }
                return true;
            }
        };
        // animating stays true from start until end or cancel, which blocks taps in onTouchEvent;
        // starting also clears animationStartRect, so the zoom plays once.
        this.animationListener = new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                animating = true;
                animationStartRect = null;
            }

            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            public void onAnimationRepeat(Animator animation) {
            }
        };
        this.density = context.getResources().getDisplayMetrics().density;
        setVisibility(4);
        this.appSettings = LibraryManager.getInstance();
        this.meclSupporter = MrswMeCLSupporter.getInstance();
        minWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_min_width);
        minHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_min_height);
        padding = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_padding);
        closeButtonWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_close_button_width);
        closeButtonHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_close_button_height);
        dragDotWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_drag_dot_width);
        dragDotHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_drag_dot_height);
        navigatorPadding = getResources().getDimensionPixelSize(R.dimen.mrsw_floatwindow_navigator_padding);
        statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());
    }

    /**
     * Same centring math as updateHandleView, but with new params. Before the first layout
     * getWidth() and getHeight() are 0, so the right and bottom margins hold only until applyRect
     * recomputes them.
     */
    private void addHandleView(View view, int i, int i2, int i3, int i4) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(i3, i4);
        int i5 = i3 / 2;
        int i6 = i4 / 2;
        layoutParams.setMargins(i - i5, i2 - i6, (getWidth() - i) - i5, (getHeight() - i2) - i6);
        addView(view, layoutParams);
    }

    /**
     * Stores a copy, so later changes to the caller's rect do not affect the zoom.
     */
    public void setAnimationStartRect(Rect rect) {
        this.animationStartRect = new Rect(rect);
    }
}
