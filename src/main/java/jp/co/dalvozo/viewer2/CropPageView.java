/*
 * Shows one page in a cropping screen: it stacks page tiles, embedded content, a selection layer
 * and an optional hint layer in a container, then puts a draggable crop frame on top. Touches on
 * the page pan it when zoomed and pinch-zoom it. Touches on the frame move or resize the crop
 * rectangle. getCroppedImage snapshots the container and cuts out the part of the crop rectangle
 * that lies over the page. setCropRegion must come before loading, and onTilesReady builds the
 * layers in order so the frame ends up on top.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.ContentsData.Section.Item;

public class CropPageView extends BasePageView
{
  private static final String TAG = "i";

  /**
   * Set only by setCropRegion and used by onLoadError, so setCropRegion has to run before any load
   * error can be reported.
   */
  private PageTurnListener callback2;

  private GestureDetector gestureDetector = null;

  /**
   * Holds every layer that belongs in the cropped image; the crop frame is added to this view
   * instead, so the container's drawing cache never contains the frame lines.
   */
  private RelativeLayout container = null;
  private AnnotationView selectionOverlay = null;
  private OverlayView hintView = null;
  private CropFrameView cropFrame = null;

  public CropPageView(Context context, int index, boolean flag)
  {
    super(context, index, flag, null);

    // コンテナ
    container = new RelativeLayout(getContext());
    // Index 0 keeps the container beneath anything else later added straight to this view, such as
    // the crop frame.
    addView(container, 0);

    // タイルビュー
    tileView = new TileView(getContext());
    tileView.setBackgroundColor(library.getBackgroundColor(getContext()));
    tileView.setLayoutParams(layoutParams);
    container.addView(tileView, 0);

    // ジェスチャーディテクター
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

      @Override
      public boolean onDown(MotionEvent e)
      {
        return false;
      }

      @Override
      public void onShowPress(MotionEvent e)
      {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
        return false;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
        return false;
      }

      @Override
      public void onLongPress(MotionEvent e)
      {
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
      {
        return false;
      }
    });

    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
        return false;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e)
      {
        return false;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
        e.getActionMasked();

        return false;
      }
    });
  }

  /**
   * Moves each embedded item to match the current scroll offset and scale; it does nothing until
   * onOverlaysBuilt has created pageItems.
   */
  private void updateItemPositions()
  {
    if (pageItems != null) {
      for (PageItem pageItem : pageItems) {
        pageItem.layoutView(getScrollPositionX(), getScrollPositionY(), getFineScale());
      }
    }
  }
  /**
   * Clears the selection's page and redraws it but keeps the view attached; it runs on every
   * scroll so a selection never stays drawn at a stale position.
   */
  private void hideSelection()
  {
    if (selectionOverlay != null) {
      selectionOverlay.annotationPage = null;
      selectionOverlay.invalidate();
    }
  }
  /**
   * Detaches the selection view and drops it, so the next addOverlay call creates a new one.
   */
  private void removeSelection()
  {
    if (selectionOverlay != null) {
      container.removeView(selectionOverlay);
      selectionOverlay.clearSelection();
      selectionOverlay = null;
    }
  }

  /**
   * Creates the hint layer on first use and reuses it after that; later calls only make it visible
   * again and request a redraw.
   */
  private void showHint()
  {
    if (hintView == null) {
      hintView = new OverlayView(getContext());
      hintView.setLayoutParams(layoutParams);
      container.addView(hintView);
      hintView.updateOverlays();
      hintView.scheduleRedraw();
    }
    hintView.setVisibility(View.VISIBLE);
    hintView.postInvalidate();
  }
  private void invalidateCropFrame()
  {
    if (cropFrame != null)
      cropFrame.invalidate();
  }
  private void removeCropFrame()
  {
    if (cropFrame != null) {
      removeView(cropFrame);
      cropFrame = null;
    }
  }

  /**
   * Marks the page ready, returns it to the default zoom and stops listening for further load
   * events.
   */
  public void show()
  {
    ready = true;

    resetZoom();

    unregisterLoadListeners();
  }

  @Override
  protected void onLoadError(int errorCode)
  {
    callback2.onPageChanged(errorCode);
  }

  /**
   * Stores the callback, applies the given region as the view rectangle and switches to FIT_CENTER
   * so the whole region fits inside the view.
   */
  public void setCropRegion(Rect region, PageTurnListener callback)
  {
    callback2 = callback;

    setViewRect(region);

    scaleType = ImageView.ScaleType.FIT_CENTER;
  }

  /**
   * Keeps all layers in step after a scroll or zoom change; refresh is true for touch-driven moves
   * and schedules a delayed tile refresh on top of the immediate redraw.
   */
  @Override
  protected void onScrollStateChanged(boolean refresh)
  {
    if (tileView != null) {
      tileView.invalidate();
      if (refresh)
        tileView.scheduleRefreshDelayed();
    }

    updateItemPositions();
    hideSelection();

    invalidateCropFrame();

    if (hintView != null)
      hintView.postInvalidate();
  }

  /**
   * Undoes show: stops scrolling, detaches the selection and crop frame, stops the hint layer
   * listening and releases bitmaps. The hint view itself stays in the container for reuse.
   */
  public void hide()
  {
    ready = false;

    stopScrolling();
    unregisterListener();

    removeSelection();
    removeCropFrame();
    if (hintView != null) {
      hintView.stopListening();
    }

    releaseBitmaps();
  }

  /**
   * Adds the selection layer once and raises it above the tiles and embedded items that are
   * already in the container.
   */
  protected void addOverlay()
  {
    if (selectionOverlay == null) {
      selectionOverlay = new AnnotationView(getContext(), false);
      selectionOverlay.setLayoutParams(layoutParams);
      container.addView(selectionOverlay);

      selectionOverlay.bringToFront();
      selectionOverlay.invalidate();
    }
  }

  /**
   * Order matters: overlays first, then the selection and hint layers above them, and the crop
   * frame last so it is added after everything else and sits on top. The hint appears only when
   * preferences exist and the text mode is horizontal.
   */
  @Override
  protected void onTilesReady()
  {
    buildOverlays();

    addOverlay();

    if (library.getViewerPreferences() != null) {
      if (library.getViewerPreferences().isTextModeHorizontal())
        showHint();
    }

    addCropFrame();
  }

  /**
   * Renders the container into its drawing cache and copies out the region returned by
   * getIntersectionRect, which is the crop rectangle clipped to the page area. The result is null
   * when there is no cache or the intersection is empty, for example when the frame was dragged
   * completely off the page.
   */
  public Bitmap getCroppedImage()
  {
    Bitmap bitmap = null;

    container.setDrawingCacheEnabled(true);
    container.buildDrawingCache();

    Bitmap cache = container.getDrawingCache();
    if (cache != null) {
      Rect rect = cropFrame.getIntersectionRect();
      if (rect.right <= rect.left || rect.bottom <= rect.top) {
        return bitmap;
      }
      bitmap = Bitmap.createBitmap(cache, rect.left, rect.top, rect.width(), rect.height());
      cache.recycle();
    }

    container.destroyDrawingCache();
    container.setDrawingCacheEnabled(false);

    return bitmap;
  }

  /**
   * Reads the margin around the page from the crop screen's own dimension resource.
   */
  @Override
  protected int getViewMargin()
  {
    return getResources().getDimensionPixelSize(R.dimen.mrsw_crop_view_margins);
  }

  /**
   * Adds the frame directly to this view rather than to the container; this is what keeps the
   * frame out of getCroppedImage.
   */
  protected void addCropFrame()
  {
    if (cropFrame == null) {
      cropFrame = new CropFrameView(getContext());
      cropFrame.setLayoutParams(layoutParams);
      addView(cropFrame);

      cropFrame.bringToFront();
      cropFrame.invalidate();
    }
  }

  /**
   * Builds pageItems only once, on the first call where overlays exist. Only type 2 elements that
   * are HTML packages with a default entry become embedded book views; every other element is
   * skipped. Positions and hint overlays are refreshed on every call.
   */
  @Override
  protected void onOverlaysBuilt()
  {
    if (overlays != null && pageItems == null) {
      pageItems = new ArrayList<>();

      int count = overlays.size();
      for (int i = 0; i < count; i++) {
        ElementInfo elementInfo = overlays.get(i);

        PageItem pageItem = null;
        EmbeddedBookView object = null;

        switch (elementInfo != null ? elementInfo.getType() : -1) {
          case 2:
            if (elementInfo.isHtmlPackage()) {
              Item item = library.getBookSession().getDefaultEntry(elementInfo.getAssetId());
              if (item != null) {
                EmbeddedBookView bookView = new EmbeddedBookView(getContext());
                bookView.open(library.getBasePath(), item.getId());

                object = bookView;
                pageItem = new PageItem(3, bookView, elementInfo, object);
              }
            }
            break;
        }

        if (pageItem != null) {
          object.setLayoutParams(layoutParams);

          container.addView(object);

          pageItems.add(pageItem);
        }
      }
    }

    updateItemPositions();

    if (hintView != null) {
      hintView.updateOverlays();
    }
  }

  /**
   * Always returns true so this view keeps getting the rest of a gesture after the down event.
   * animationMode picks the branch: a second finger sets it to pinch mode and clears any fling
   * velocity.
   */
  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    final int action = e.getActionMasked();

    gestureDetector.onTouchEvent(e);

    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        onGestureStart(e);
        // lastPoint is the reference for panning; it only moves when a pan step is applied.
        lastPoint.set(e.getX(), e.getY());
        break;
      }

      case MotionEvent.ACTION_POINTER_DOWN: {
        animationMode = 2;
        velocity.set(0.0f, 0.0f);
        pinchDistance = DensityUtils.distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        switch (animationMode) {
          // スクロール
          case 1: {
            // Panning is allowed only when zoomed. The finger must first travel 8 dp on one axis,
            // measured from lastPoint, so small jitter builds up instead of scrolling. Once
            // touchAction becomes 2, later moves skip the threshold. The delta is last minus
            // current, so dragging right lowers the scroll x.
            if (!isDefaultScale()) {
              // 拡大率が1倍でない場合
              float deltaX = lastPoint.x - e.getX();
              float deltaY = lastPoint.y - e.getY();

              if (touchAction == 2
                  || Math.abs(deltaX) >= DensityUtils.dpToPx(getContext(), 8) || Math.abs(deltaY) >= DensityUtils.dpToPx(getContext(), 8)) {
                touchAction = 2;
                gestureStarted = true;

                scrollPosition.offset(deltaX, deltaY);
                clampScroll(scrollPosition);

                tileView.startFadeOut();
                tileView.stepFade();

                onScrollStateChanged(true);

                lastPoint.set(e.getX(), e.getY());
              }
            }
            break;
          }

          // ピンチズーム
          case 2: {
            if (e.getPointerCount() >= 2) {
              gestureStarted = true;

              // ピンチ距離
              float distance = DensityUtils.distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
              // The pinch is damped: ratio moves only halfway from the previous distance toward
              // the new one. For example, pinchDistance 200 and distance 240 give ratio 220 and
              // scale 1.1. Once a step applies, pinchDistance becomes ratio, so the next move
              // continues from 220; before that, small changes add up until they cross the
              // threshold.
              float ratio = pinchDistance + (distance - pinchDistance) * 0.5f;
              float scale = (ratio / pinchDistance);

              // A pinch starts only after the damped distance changes by more than 8 dp, and never
              // while touchAction is 3. After it starts, touchAction 1 lets every later move
              // apply.
              if (touchAction == 1
                  || (touchAction != 3 && Math.abs(ratio - pinchDistance) > DensityUtils.dpToPx(getContext(), 8))) {
                touchAction = 1;

                // currentScale follows the fingers without limit, while targetScale is the same
                // value held between minScale and maxScale.
                currentScale *= scale;
                targetScale = Math.min(Math.max(currentScale, minScale), maxScale);

                // ズームの中心点
                zoomFocus.x = (e.getX(0) + e.getX(1)) / 2.0f + scrollPosition.x;
                zoomFocus.y = (e.getY(0) + e.getY(1)) / 2.0f + scrollPosition.y;
                scrollPosition.offset(zoomFocus.x * (scale - 1.0f), zoomFocus.y * (scale - 1.0f));
                clampScroll(scrollPosition);

                // ズームの中心点を変換
                zoomFocus.set(zoomFocus.x * scale, zoomFocus.y * scale);

                tileView.startFadeOut();
                tileView.stepFade();

                onScrollStateChanged(true);

                pinchDistance = ratio;
              }
            }
            break;
          }
        }

        break;
      }

      case MotionEvent.ACTION_UP: {
        break;
      }
    }

    return true;
  }

  /**
   * Which part of the crop frame a touch grabbed; OUT_OF_BOUNDS means none, so moves are ignored.
   */
  private enum HitArea
  {
    OUT_OF_BOUNDS, CENTER, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, LEFT, TOP, RIGHT, BOTTOM
  }

  /**
   * SHOW_ON_TOUCH hides an element until a touch hits the frame and hides it again on release;
   * frameMode governs the guide lines and handleMode the corner handles.
   */
  private enum GuideMode
  {
    SHOW_ALWAYS(1), SHOW_ON_TOUCH(2), NOT_SHOW(3);

    private final int code;
    GuideMode(int code) {
      this.code = code;
    }
  }

  /**
   * Draws the dimmed area outside the crop rectangle, the frame, the third-lines and the corner
   * handles, and turns drags on them into moves or resizes. Each move is kept within the view
   * bounds and the minimum size.
   */
  private final class CropFrameView extends View
  {
    /**
     * Extra pixels added to handleSize when measuring how close a touch is to a corner or edge.
     */
    private int tolerance = 10;
    private float frameStrokeWidth = 2.0f;
    private float handleStrokeWidth = 2.0f;
    private float guideStrokeWidth = 2.0f;

    private HitArea hitArea = HitArea.OUT_OF_BOUNDS;
    private boolean touchInside = false;
    private float lastTouchX;
    private float lastTouchY;

    private GuideMode frameMode = GuideMode.SHOW_ON_TOUCH;
    private GuideMode handleMode = GuideMode.SHOW_ALWAYS;
    private boolean showGuides = true;
    private boolean showHandles = true;

    private Paint framePaint = new Paint();
    private Paint overlayPaint = new Paint();

    /**
     * bounds is the whole view area; initialRect is where the page appears on screen when the
     * frame is created; cropRect is the rectangle the user edits, starting equal to initialRect.
     */
    private RectF bounds;
    private RectF initialRect;
    private RectF cropRect;

    private int handleSize = getResources().getDimensionPixelSize(R.dimen.mrsw_crop_handle_size);
    private float minFrameSize = getResources().getDimensionPixelSize(R.dimen.mrsw_crop_min_frame_size);

    private int frameColor;
    private int overlayColor;
    private int handleColor;
    private int guideColor;

    public CropFrameView(Context context)
    {
      super(context);

      frameStrokeWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_crop_frame_stroke_weight);
      handleStrokeWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_crop_handle_stroke_weight);
      guideStrokeWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_crop_guide_stroke_weight);

      frameColor = ContextCompat.getColor(getContext(), R.color.mrsw_crop_frame);
      overlayColor = ContextCompat.getColor(getContext(), R.color.mrsw_crop_overlay);
      handleColor = ContextCompat.getColor(getContext(), R.color.mrsw_crop_handle);
      guideColor = ContextCompat.getColor(getContext(), R.color.mrsw_crop_guide);

      if (frameMode == GuideMode.SHOW_ON_TOUCH)
        showGuides = false;
      if (handleMode == GuideMode.SHOW_ON_TOUCH)
        showHandles = false;

      // Without fixed zoom, initialRect is the page scaled by fineScale and moved by the scroll.
      // Example: a 1000x1400 page, fineScale 0.5 and scroll (100, 0) give (-100, 0, 400, 700). It
      // is captured once, so later zooming does not update it.
      bounds = new RectF(0, 0, viewRect.width(), viewRect.height());

      if (fixedZoom) {
        initialRect = new RectF(bounds);
      } else {
        int scrollX = getScrollPositionX();
        int scrollY = getScrollPositionY();
        float fineScale = getFineScale();

        initialRect = new RectF(0.0f, 0.0f,
            Math.round(pageRect.width() * fineScale), Math.round(pageRect.height() * fineScale));
        initialRect.offset(-scrollX, -scrollY);
      }

      cropRect = new RectF(initialRect);
    }

    /**
     * Same clean-up as onTouchUp, used when the gesture is cancelled.
     */
    private void reset()
    {
      if (frameMode == GuideMode.SHOW_ON_TOUCH)
        showGuides = false;
      if (handleMode == GuideMode.SHOW_ON_TOUCH)
        showHandles = false;

      hitArea = HitArea.OUT_OF_BOUNDS;
      invalidate();
    }

    /**
     * Moves the left edge, then pushes it back out if the width fell below minFrameSize. Example:
     * width 100, minimum 80, offset +30 gives width 70, so left moves back 10 and the width is 80.
     */
    private void adjustLeft(float offset)
    {
      cropRect.left += offset;
      if (isWidthBelowMin()) {
        float width = minFrameSize - getCropWidth();
        cropRect.left -= width;
      }
    }

    /**
     * The outer rectangle runs clockwise and the inner one counter-clockwise, so under the default
     * winding fill rule the crop area cancels out and only the surround is tinted.
     */
    private void drawOverlay(Canvas c)
    {
      overlayPaint.setAntiAlias(true);
      overlayPaint.setFilterBitmap(true);
      overlayPaint.setColor(overlayColor);
      overlayPaint.setStyle(Paint.Style.FILL);

      Path overlayPath = new Path();
      overlayPath.addRect(bounds, Path.Direction.CW);
      overlayPath.addRect(cropRect, Path.Direction.CCW);

      c.drawPath(overlayPath, overlayPaint);
    }

    /**
     * Checks corners first, then edges, then the interior, so a touch near a corner resizes both
     * edges instead of one. hitArea is never cleared here; it relies on onTouchUp or reset having
     * set it to OUT_OF_BOUNDS. A hit shows any SHOW_ON_TOUCH guides or handles.
     */
    private boolean selectHitArea(float touchX, float touchY)
    {
      touchInside = containsPoint(touchX, touchY);

      float xMax = handleSize + tolerance;
      float leftDiff = touchX - cropRect.left;
      float topDiff = touchY - cropRect.top;
      float rightDiff = touchX - cropRect.right;
      float bottomDiff = touchY - cropRect.bottom;

      // Corner test is a circle of radius handleSize+tolerance. Example: with a radius of 40, a
      // touch 20 right of and 30 below the top-left corner gives 400+900=1300, which is at most
      // 1600, so it counts as LEFT_TOP.
      if (isAtLeastSum(xMax, leftDiff, topDiff)) {
        // 左上
        hitArea = HitArea.LEFT_TOP;
      } else if (isAtLeastSum(xMax, rightDiff, topDiff)) {
        // 右上
        hitArea = HitArea.RIGHT_TOP;
      } else if (isAtLeastSum(xMax, leftDiff, bottomDiff)) {
        // 左下
        hitArea = HitArea.LEFT_BOTTOM;
      } else if (isAtLeastSum(xMax, rightDiff, bottomDiff)) {
        // 右下
        hitArea = HitArea.RIGHT_BOTTOM;
      } else if (isNearEdge(xMax, cropRect.left, cropRect.left, cropRect.top, cropRect.bottom, touchX, touchY)) {
        // 左
        hitArea = HitArea.LEFT;
      } else if (isNearEdge(xMax, cropRect.left, cropRect.right, cropRect.top, cropRect.top, touchX, touchY)) {
        // 上
        hitArea = HitArea.TOP;
      } else if (isNearEdge(xMax, cropRect.right, cropRect.right, cropRect.top, cropRect.bottom, touchX, touchY)) {
        // 右
        hitArea = HitArea.RIGHT;
      } else if (isNearEdge(xMax, cropRect.left, cropRect.right, cropRect.bottom, cropRect.bottom, touchX, touchY)) {
        // 下
        hitArea = HitArea.BOTTOM;
      } else if (touchInside) {
        hitArea = HitArea.CENTER;
      }

      if (hitArea != HitArea.OUT_OF_BOUNDS) {
        if (handleMode == GuideMode.SHOW_ON_TOUCH)
          showHandles = true;
        if (frameMode == GuideMode.SHOW_ON_TOUCH)
          showGuides = true;

        return true;
      } else {
        hitArea = HitArea.OUT_OF_BOUNDS;
        return false;
      }
    }

    /**
     * True when the point (x, y), taken as an offset from a corner, lies within distance xMax of
     * it; squares are compared so no square root is needed.
     */
    private boolean isAtLeastSum(float xMax, float x, float y)
    {
      return DensityUtils.square(xMax) >= DensityUtils.square(x) + DensityUtils.square(y);
    }

    /**
     * Grows the segment from (x1,y1) to (x2,y2) by xLen on every side and tests whether the touch
     * falls in that box.
     */
    private boolean isNearEdge(float xLen, float x1, float x2, float y1, float y2, float touchX, float touchY)
    {
      return x1 - xLen <= touchX && x2 + xLen >= touchX && y1 - xLen <= touchY && y2 + xLen >= touchY;
    }

    /**
     * Returns true only when the touch hits the frame, so the frame takes the gesture. Otherwise
     * the down goes on to other handlers, and panning or pinching outside the frame still works.
     */
    private boolean onTouchDown(MotionEvent e)
    {
      invalidate();
      lastTouchX = e.getX();
      lastTouchY = e.getY();

      return selectHitArea(e.getX(), e.getY());
    }

    /**
     * Moves the whole rectangle back inside bounds without changing its size; used for CENTER
     * drags so dragging never resizes the frame.
     */
    private void shiftIntoBounds()
    {
      float xOffset = cropRect.left - bounds.left;
      if (xOffset < 0) {
        cropRect.left -= xOffset;
        cropRect.right -= xOffset;
      }

      xOffset = cropRect.right - bounds.right;
      if (xOffset > 0) {
        cropRect.left -= xOffset;
        cropRect.right -= xOffset;
      }

      float yOffset = cropRect.top - bounds.top;
      if (yOffset < 0) {
        cropRect.top -= yOffset;
        cropRect.bottom -= yOffset;
      }

      yOffset = cropRect.bottom - bounds.bottom;
      if (yOffset > 0) {
        cropRect.top -= yOffset;
        cropRect.bottom -= yOffset;
      }
    }

    /**
     * Same as adjustLeft, but for the top edge and the minimum height.
     */
    private void adjustTop(float offset)
    {
      cropRect.top += offset;
      if (isHeightBelowMin()) {
        float height = minFrameSize - getCropHeight();
        cropRect.top -= height;
      }
    }

    private void drawFrame(Canvas c)
    {
      framePaint.setAntiAlias(true);
      framePaint.setFilterBitmap(true);
      framePaint.setStyle(Paint.Style.STROKE);
      framePaint.setColor(frameColor);
      framePaint.setStrokeWidth(frameStrokeWidth);

      c.drawRect(cropRect, framePaint);
    }

    /**
     * Offsets are measured from the previous event, not from the down point, because lastTouch is
     * updated on every move, even when nothing is grabbed. After each step, edges that went past
     * the view are trimmed.
     */
    private void onTouchMove(MotionEvent e)
    {
      if (hitArea != HitArea.OUT_OF_BOUNDS) {
        float x = e.getX();
        float y = e.getY();

        float offsetX = x - lastTouchX;
        float offsetY = y - lastTouchY;

        switch (hitArea) {
          case CENTER:
            translateBy(offsetX, offsetY);
            break;
          case LEFT_TOP:
            adjustLeft(offsetX);
            adjustTop(offsetY);
            break;
          case RIGHT_TOP:
            adjustRight(offsetX);
            adjustTop(offsetY);
            break;
          case LEFT_BOTTOM:
            adjustLeft(offsetX);
            adjustBottom(offsetY);
            break;
          case RIGHT_BOTTOM:
            adjustRight(offsetX);
            adjustBottom(offsetY);
            break;
          case LEFT:
            adjustLeft(offsetX);
            break;
          case TOP:
            adjustTop(offsetY);
            break;
          case RIGHT:
            adjustRight(offsetX);
            break;
          case BOTTOM:
            adjustBottom(offsetY);
            break;
        }
        clampToBounds();

        invalidate();
      }

      lastTouchX = e.getX();
      lastTouchY = e.getY();
    }

    private boolean containsPoint(float x, float y)
    {
      return cropRect.left <= x && cropRect.right >= x && cropRect.top <= y && cropRect.bottom >= y;
    }

    /**
     * Unlike shiftIntoBounds, this trims each edge that crosses bounds, so dragging an edge past
     * the view stops it at the border.
     */
    private void clampToBounds()
    {
      float leftOffset = cropRect.left - bounds.left;
      float rightOffset = cropRect.right - bounds.right;
      float topOffset = cropRect.top - bounds.top;
      float bottomOffset = cropRect.bottom - bounds.bottom;

      if (leftOffset < 0)
        cropRect.left -= leftOffset;
      if (rightOffset > 0)
        cropRect.right -= rightOffset;
      if (topOffset < 0)
        cropRect.top -= topOffset;
      if (bottomOffset > 0)
        cropRect.bottom -= bottomOffset;
    }

    /**
     * Mirror of adjustLeft: a width below minFrameSize pushes the right edge further right.
     */
    private void adjustRight(float offset)
    {
      cropRect.right += offset;
      if (isWidthBelowMin()) {
        float width = minFrameSize - getCropWidth();
        cropRect.right += width;
      }
    }

    private void translateBy(float offsetX, float offsetY)
    {
      cropRect.left += offsetX;
      cropRect.right += offsetX;
      cropRect.top += offsetY;
      cropRect.bottom += offsetY;

      shiftIntoBounds();
    }

    /**
     * Draws two vertical and two horizontal lines at one third and two thirds of the crop size. It
     * depends on drawFrame having already set framePaint to STROKE, which onDraw does first.
     */
    private void drawGuides(Canvas c)
    {
      framePaint.setColor(guideColor);
      framePaint.setStrokeWidth(guideStrokeWidth);

      float x1 = cropRect.left + (cropRect.right - cropRect.left) / 3;
      float x2 = cropRect.right - (cropRect.right - cropRect.left) / 3;
      float y1 = cropRect.top + (cropRect.bottom - cropRect.top) / 3;
      float y2 = cropRect.bottom - (cropRect.bottom - cropRect.top) / 3;

      c.drawLine(x1, cropRect.top, x1, cropRect.bottom, framePaint);
      c.drawLine(x2, cropRect.top, x2, cropRect.bottom, framePaint);
      c.drawLine(cropRect.left, y1, cropRect.right, y1, framePaint);
      c.drawLine(cropRect.left, y2, cropRect.right, y2, framePaint);
    }

    private void onTouchUp(MotionEvent e)
    {
      if (frameMode == GuideMode.SHOW_ON_TOUCH)
        showGuides = false;
      if (handleMode == GuideMode.SHOW_ON_TOUCH)
        showHandles = false;

      hitArea = HitArea.OUT_OF_BOUNDS;
      invalidate();
    }

    /**
     * Mirror of adjustTop for the bottom edge, followed here by its own bounds clamp.
     */
    private void adjustBottom(float offset)
    {
      cropRect.bottom += offset;
      if (isHeightBelowMin()) {
        float height = minFrameSize - getCropHeight();
        cropRect.bottom += height;
      }

      clampToBounds();
    }

    /**
     * Draws an L-shaped mark handleSize long at each corner along the frame edges, using
     * framePaint as drawFrame left it.
     */
    private void drawHandles(Canvas c)
    {
      framePaint.setColor(handleColor);
      framePaint.setStrokeWidth(handleStrokeWidth);

      Path handlePath = new Path();

      // 左上
      handlePath.moveTo(cropRect.left, cropRect.top + handleSize);
      handlePath.lineTo(cropRect.left, cropRect.top);
      handlePath.lineTo(cropRect.left + handleSize, cropRect.top);
      c.drawPath(handlePath, framePaint);

      // 右上
      handlePath.moveTo(cropRect.right, cropRect.top + handleSize);
      handlePath.lineTo(cropRect.right, cropRect.top);
      handlePath.lineTo(cropRect.right - handleSize, cropRect.top);
      c.drawPath(handlePath, framePaint);

      // 左下
      handlePath.moveTo(cropRect.left, cropRect.bottom - handleSize);
      handlePath.lineTo(cropRect.left, cropRect.bottom);
      handlePath.lineTo(cropRect.left + handleSize, cropRect.bottom);
      c.drawPath(handlePath, framePaint);

      // 右下
      handlePath.moveTo(cropRect.right, cropRect.bottom - handleSize);
      handlePath.lineTo(cropRect.right, cropRect.bottom);
      handlePath.lineTo(cropRect.right - handleSize, cropRect.bottom);
      c.drawPath(handlePath, framePaint);
    }

    private boolean isWidthBelowMin()
    {
      return getCropWidth() < minFrameSize;
    }

    private boolean isHeightBelowMin()
    {
      return getCropHeight() < minFrameSize;
    }

    private float getCropWidth()
    {
      return cropRect.right - cropRect.left;
    }

    private float getCropHeight()
    {
      return cropRect.bottom - cropRect.top;
    }

    /**
     * Clips cropRect to initialRect so only the page area is cut out, truncating to whole pixels.
     * The result can be empty or inverted when the two rectangles do not overlap, which
     * getCroppedImage checks for.
     */
    private Rect getIntersectionRect()
    {
      int left = (int) Math.max(cropFrame.cropRect.left, cropFrame.initialRect.left);
      int top = (int) Math.max(cropFrame.cropRect.top, cropFrame.initialRect.top);
      int right = (int) Math.min(cropFrame.cropRect.right, cropFrame.initialRect.right);
      int bottom = (int) Math.min(cropFrame.cropRect.bottom, cropFrame.initialRect.bottom);

      return new Rect(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas c)
    {
      drawOverlay(c);
      drawFrame(c);
      if (showGuides)
        drawGuides(c);
      if (showHandles)
        drawHandles(c);
    }

    /**
     * Also feeds every event to the page's gesture detector. After the frame accepts a down,
     * Android routes the rest of the gesture to it even though moves return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          return onTouchDown(e);
        case MotionEvent.ACTION_MOVE:
          onTouchMove(e);
          break;
        case MotionEvent.ACTION_UP:
          onTouchUp(e);
          break;
        case MotionEvent.ACTION_CANCEL:
          reset();
          break;
      }

      gestureDetector.onTouchEvent(e);

      return false;
    }
  }
}
