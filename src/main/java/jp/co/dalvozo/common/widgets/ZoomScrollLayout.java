package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import jp.co.dalvozo.common.support.DensityUtils;

/**
 * This extension layout scrolls and zooms its content with drag, pinch and double-tap gestures
 * and draws scroll indicators. The resulting transformation is reported to the subclass.
 */
public abstract class ZoomScrollLayout extends FrameLayout {
	/** Colors of the scroll indicators; the alpha is applied when drawing. */
	private static final int STROKE_COLOR = Color.argb(0, 192, 192, 192);
	/**
	 * Both colors keep a zero alpha byte so that OR-ing indicatorAlpha << 24 into them gives the
	 * drawn opacity.
	 */
	private static final int FILL_COLOR = Color.argb(0, 64, 64, 64);

	/** Gesture detector used to handle long presses, single taps and double taps. */
	private GestureDetector gestureDetector = null;

	/** Whether the scroll gesture can move this view instance horizontally beyond the bounds. */
	private boolean overScrollableHorizontal = true;

	/** Whether the scroll gesture can move this view instance vertically beyond the bounds. */
	private boolean overScrollableVertical = true;

	/** Whether calculate base scale for fit layout */
	private boolean fitReviseBaseScale = false;

	/** Display dimension of this view instance. A non-positive width falls back to the width of
	 * this view. */
	private int viewWidth = 0, viewHeight = 0;

	/** Bottom margin of vertical scroll. */
	private int bottomMargin = 0;

	/** Intrinsic dimension of the content. */
	private int contentWidth = 1024, contentHeight = 1024;

	/** The zoom scale will be relative to the default scale to fit the whole page in the display area. */
	/** View dimension / Content dimension */
	private float baseScale = 1.0f;

	/** Current scroll offset. */
	private PointF scrollPos = new PointF();

	/** Relative zoom scale, the scale rate limits and the relative scale limits. */
	/** Scale = base scale * relative scale. */
	private float relativeScale = 1.0f, maxScaleRate = 1.0f, minScaleRate = 0.125f,
		maxRelativeScale = 4.0f, minRelativeScale = 1.0f;

	/** A list of relative scale values of the zoom stages ranging from the minimal to the maximal. */
	private float[] scaleStages = new float[]{ 1.0f, 2.0f, 4.0f, 8.0f };

	/** Milliseconds not yet consumed by the 10 ms animation steps. */
	private int pendingMillis = 0;

	/** Time stamp of the previous animation frame. */
	private long lastFrameTime = 0;

	/** Last touch position of a drag-scrolling gesture. */
	private PointF touchDownPos = new PointF();

	/** Previous distance between the two fingers in a pinch-zooming gesture. */
	private float pinchDistance = 0.0f;

	/** Scroll velocity, decelerated by the animation loop. */
	private PointF scrollVelocity = new PointF();

	/** When the scale is animating, this will be the destination relative scale to reach. */
	private float destRelativeScale = 1.0f;

	/** As the relative zoom scale constantly increments by certain ratios in a few animation frames, this
	 * is the fixed zoom focus where the scrolling position won't change. */
	private PointF zoomFocus = new PointF();

	/** Whether the current gesture has moved beyond the touch slop. Dragging cancels a pending
	 * double-tap zoom. */
	private boolean dragging = false;

	/** Whether a double-tap zoom is pending until the second tap is released. */
	private boolean doubleTapZoomPending = false;

	/** State code while NONE(0) and DRAG(1) and ZOOM(2) are mutual exclusive modes. In the ZOOM mode,
	 * <code><b>touchDownPos</b></code> is not referenced at all. */
	private int touchMode = 0;

	/** Whether this view must be redrawn. */
	private boolean redrawNeeded = false;

	/** The indicators will gradually vanish after some non-zero frames. */
	private int indicatorHideCountdown = 0;

	/** Opacity of the indicators, increased while the countdown runs and decreased afterwards. */
	private int indicatorAlpha = 0;

	/** Paint that used to stroke the shape of the indicators and fill it if necessary. */
	private Paint indicatorPaint = new Paint();

	/** Bounds of the indicator being drawn. */
	private RectF indicatorRect = new RectF();

	/** Animation loop running in steps of 10 ms. */
	private final Runnable animationLoop = new Runnable() {
		@Override
		public void run() {
			long currentTime = System.currentTimeMillis();
			boolean continueLoop = false, scaleChanged = false, scrollChanged = false;
			// After a restart exactly one 10 ms step runs. Otherwise leftover time carries over,
			// e.g. 5 ms pending plus 37 ms elapsed gives 4 steps with 2 ms left.
			if (lastFrameTime == 0) pendingMillis = 10;
			else pendingMillis += currentTime - lastFrameTime;
			long loopCount = pendingMillis / 10;
			pendingMillis %= 10;
			lastFrameTime = currentTime;

			// Each step moves the relative scale towards the destination scale while the zoom
			// focus stays fixed.
			if (loopCount == 0) continueLoop = true;
			// If less than 10 ms has passed, no step runs but the loop is still rescheduled.
			for (int i = 0; i < loopCount; ++i) {
				// Scale easing is skipped while a pinch is active (touchMode 2), because the pinch
				// handler sets the scale directly.
				if (touchMode < 2) {
					// Easing stops once the remaining difference would change the content width by
					// less than half a pixel.
					if (Math.round(contentWidth * ((relativeScale - destRelativeScale)
							* baseScale)) != 0) {
						// Each step covers 10% of the remaining gap. For example, going from 1.0
						// towards 2.0, the first step gives 1.1, so dScale is 1.1.
						float dScale = (destRelativeScale * 0.1f + relativeScale * 0.9f)
									/ relativeScale;
						// Shifting the scroll by (dScale - 1) times the focus keeps the focus at
						// the same screen position. The focus is then rescaled into the new
						// content coordinates.
						scrollPos.x += (dScale -1.0f) * zoomFocus.x; scrollPos.y += (dScale -1.0f)
								* zoomFocus.y; relativeScale *= dScale; zoomFocus.set(zoomFocus.x
								* dScale, zoomFocus.y * dScale); scaleChanged = true;
						scrollChanged = true;
					}
				}

				// In this conditional scope, no finger is on the screen.
				if (touchMode < 1) {

					// The velocity is determined by accumulation of last gesture and attenuation
					// animation.
					float scrollWaitFactor = 0.96f;
					// Velocity decays by 4% per 10 ms step, so after 1 s about 1.7% is left.
					// Movement stops once both components fall below 0.01 px per step.
					scrollVelocity.x *= scrollWaitFactor; scrollVelocity.y *= scrollWaitFactor;
					if (Math.abs(scrollVelocity.x) >= 0.01f || Math.abs(scrollVelocity
							.y) >= 0.01f) {
						scrollPos.x += scrollVelocity.x; scrollPos.y += scrollVelocity.y;

						// Calculate appropriate amount of over-scrolling.
						if (!overScrollableHorizontal) {
							float scrollXClamp = clampHorizontalScroll(scrollPos.x);
							if (scrollPos.x != scrollXClamp) {
								float distance = scrollPos.x - scrollXClamp;
								onOverScroll(distance, 0);
								scrollPos.x = scrollXClamp;
							}
						}
						if (!overScrollableVertical) {
							float scrollYClamp = clampVerticalScroll(scrollPos.y);
							if (scrollPos.y != scrollYClamp) {
								float distance = scrollPos.y - scrollYClamp;
								onOverScroll(0, distance);
								scrollPos.y = scrollYClamp;
							}
						}
						scrollChanged = true;
					}

					// If user has scrolled beyond the display area, drag it back even if the view
					// instance is not bounce-scrollable.
					float snappedScrollX = clampHorizontalScroll(scrollPos.x);
					float snappedScrollY = clampVerticalScroll(scrollPos.y);
					if (Math.round(snappedScrollX - scrollPos.x) != 0) {
						// While the scale changed in this run, the snap back is immediate.
						// Otherwise each step closes 10% of the gap, and the velocity on that axis
						// is dropped.
						float weight = scaleChanged ? 1.0f : 0.1f;
						scrollPos.x = weight * snappedScrollX + (1.0f - weight) * scrollPos.x;
						scrollVelocity.x = 0.0f; scrollChanged = true;
					}
					if (Math.round(snappedScrollY - scrollPos.y) != 0) {
						float weight = scaleChanged ? 1.0f : 0.1f;
						scrollPos.y = weight * snappedScrollY + (1.0f - weight) * scrollPos.y;
						scrollVelocity.y = 0.0f; scrollChanged = true;
					}
				}

				// Leave the callback method to the interested subclass to react properly by itself.
				// No matter what the gesture is or its related motion event, only the actual result
				// transformation (translation and the overall scale) tuple is sent.
				if (scrollChanged) {
					// scrollChanged is not reset between steps, so once it is set the callback
					// fires on every remaining step of this run.
					onTransformChanged(scrollPos.x, scrollPos.y, baseScale * relativeScale);
					// The countdown falls by 10 per step only while no finger is down, giving 5
					// idle steps before fading starts.
					indicatorHideCountdown = 50;
					redrawNeeded = true;
					continueLoop = true;
				}
				if (indicatorHideCountdown > 0) {
					if (touchMode == 0) indicatorHideCountdown -= 10;
					if (indicatorAlpha < 255) {
						// The indicators fade by 12 per step, so a full fade from 0 to 255 takes
						// 22 steps.
						indicatorAlpha += 12;
						if (indicatorAlpha > 255) indicatorAlpha = 255;
						redrawNeeded = true;
					}
				} else if (indicatorAlpha > 0) { indicatorAlpha -= 12;
					if (indicatorAlpha < 0) indicatorAlpha = 0; redrawNeeded = true;
				} else {
					// An idle step leaves continueLoop unchanged, which lets the loop end once
					// nothing moves or fades.
					continue;
				}
				continueLoop = true;
			}
			if (redrawNeeded) { redrawNeeded = false; invalidate(); }
			// When idle, the timing state is cleared so that the next start runs one step
			// immediately.
			if (continueLoop) postDelayed(animationLoop, 10);
			else { pendingMillis = 0; lastFrameTime = 0; }
		}
	};

	/** Callback forwarding the long-pressing gesture. */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override public void onShowPress(MotionEvent e) { }

		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX
				, float distanceY) {
			return false; }

		@Override public void onLongPress(MotionEvent e) {
			onContentLongPress(e);
		}

		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};

	/** Callback for double-tapping and single-tapping gestures. */
	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			return onSingleTap(e);
		}

		@Override public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override public boolean onDoubleTapEvent(MotionEvent e) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN: // Relevant parameters will be set at the start point.
					doubleTapZoomPending = true;
					break;
				case MotionEvent.ACTION_UP: // Calculate appropriate parameters to adjust the scale.
					boolean handled = true;
					// Dragging clears the pending flag, so a second tap that turns into a drag
					// does not zoom.
					if (doubleTapZoomPending) {
						if (scaleStages != null) {
							if (scaleStages.length > 0) {
								float targetScale = scaleStages[0];
								for (int i = 1; i < scaleStages.length; ++i) {
									// Picks the first stage more than about 1% above the
									// destination, and wraps to the first stage from the last. For
									// example, with stages 1, 2, 4, 8 and destination 2.0, stage 2
									// fails (2.0 < 1.98 is false), so 4 is chosen.
									if (destRelativeScale < scaleStages[i] * 0.99f) {
										targetScale = scaleStages[i]; break;
									}
								}

								// The target scale is not allowed below the minimal relative scale.
								if (targetScale < minRelativeScale)
									targetScale = minRelativeScale;

								// The animation loop zooms towards the new destination scale.
								destRelativeScale = targetScale;
							}
							// The focus is the tap point in scaled content coordinates, i.e.
							// screen position plus scroll.
							zoomFocus.set(e.getX() + scrollPos.x, e.getY() + scrollPos.y);
						}
					} else handled = false;
					doubleTapZoomPending = false;
					return handled;
				case MotionEvent.ACTION_CANCEL: // Clean up
					doubleTapZoomPending = false; break;
			} return false; // default
		}
	};

	public ZoomScrollLayout(Context context) { this(context, null, 0); }
	public ZoomScrollLayout(Context context, AttributeSet attrs, int defStyle) { super(context
			, attrs, defStyle); }

	/** Clamps a horizontal scroll position to the content bounds. Content narrower than this view
	 * is centered. */
	private float clampHorizontalScroll(float scrollX) {
		int offset = Math.round(baseScale * relativeScale * contentWidth);
		if (offset < viewWidth) {
			// Narrower content gets a negative scroll so that it is centered, e.g. content 600 in
			// view 1000 gives -200. Halves use integer division.
			scrollX = offset / 2 - viewWidth / 2;
		} else if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX > offset - viewWidth) {
			scrollX = offset - viewWidth;
		} return scrollX;
	}

	/** Clamps a vertical scroll position to the content bounds. Content lower than this view is
	 * placed with respect to the bottom margin. */
	private float clampVerticalScroll(float scrollY) {
		int offset = Math.round(baseScale * relativeScale * contentHeight);
		if (offset < viewHeight) {
			// fitPageMaxScale is the relative scale at which the content height equals the view
			// height. The bottom margin shrinks linearly from full at minRelativeScale to zero
			// there.
			float fitPageScrollY = offset / 2 - viewHeight / 2;
			float fitPageMaxScale = ((float) viewHeight / (float) contentHeight) / baseScale;
			int fitPageBottomMargin = Math.round(bottomMargin * (1.0f - (relativeScale
					- minRelativeScale) / (fitPageMaxScale - minRelativeScale)));
			fitPageBottomMargin = viewHeight - fitPageBottomMargin - offset;
			// The larger scroll wins, so content is centered unless that would put its bottom
			// inside the margin; in that case it is pushed up.
			scrollY = Math.max(fitPageScrollY, -fitPageBottomMargin);
		} else if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollY > offset - viewHeight) {
			scrollY = offset - viewHeight;
		} return scrollY;
	}

	/** Re-calculate the base scale, the bias scale that is required if the whole page is
	 * remaining inside this viewport. With fitReviseBaseScale, the minimal relative scale
	 * would be 1.0f if the base scale is not larger than minScaleRate;
	 * 从设置最大最小limit，计算最大最小的 relativeScale  */
	private void recomputeScales() {
		if (viewWidth <= 0) {
			viewWidth = getWidth();
		}

		if (viewHeight <= 0) {
			viewHeight = getHeight();
		}

		// Fits the content into the view width and the height minus the bottom margin. For
		// example, view 1080x1920 with margin 120 and content 1024x1024 gives min(1.0547, 1.7578)
		// = 1.0547.
		baseScale = Math.min((float) viewWidth / contentWidth, (float)
				(viewHeight - bottomMargin) / contentHeight);

		// calculate the absolute scroll scale range
		if (fitReviseBaseScale) {
			// With fitReviseBaseScale, maxScaleRate acts as a ratio over the minimum. Otherwise
			// both rates are absolute scales converted to relative ones, e.g. base 0.5 with rates
			// 0.125 and 1.0 gives 0.25 to 2.0.
			minRelativeScale = baseScale > minScaleRate ? minScaleRate / baseScale : 1.0f;
			maxRelativeScale = minRelativeScale * maxScaleRate;
		} else {
			maxRelativeScale = maxScaleRate / baseScale;
			minRelativeScale = minScaleRate / baseScale;
		}

		// appropriate stages of zoom
		float contentRatio = maxRelativeScale / minRelativeScale;
		// Stages are spaced geometrically from minimum to maximum, e.g. min 1, max 8 and 4 stages
		// give 1, 2, 4, 8.
		for (int i = 0; i < scaleStages.length; ++i)
			scaleStages[i] = (float) Math.pow(contentRatio, i / (float) (scaleStages
					.length -1)) * minRelativeScale;

		// refresh the layout view
		startAnimation();
	}

	/** Scale of a zoom stage.
	 * @param ind index of the zoom stage
	 * @return scale of the stage, or the base scale if the index is out of range */
	public float getStageScale(int ind) {
		if (ind < scaleStages.length) {
			if (fitReviseBaseScale)
				return scaleStages[ind];
			else
				return scaleStages[ind] * baseScale;
		} else return baseScale;
	}

	/** Requests a redraw and restarts the animation loop. */
	public void startAnimation() {
		redrawNeeded = true;
		// Removing first keeps a single pending loop callback, so repeated calls never run loops
		// in parallel.
		removeCallbacks(animationLoop);
		post(animationLoop);
	}

	/** This callback method will be invoked with the clipped amount when the user tries to scroll
	 * this viewport beyond the bounds while that is disabled by
	 * <code><b>setOverScrollableHorizontal</b></code> or <code><b>setOverScrollableVertical</b></code>.
	 * @param overScrollX positive value if scrolled beyond the right side
	 * @param overScrollY positive value if scrolled beyond the bottom side */
	public abstract void onOverScroll(float overScrollX, float overScrollY);

	/** Callback of a changed transformation of the content, invoked after scrolling or scaling.
	 * @param scrollX horizontal scroll offset
	 * @param scrollY vertical scroll offset
	 * @param scale uniform scale of both dimensions */
	public abstract void onTransformChanged(float scrollX, float scrollY, float scale);

	/** Sets the display dimension used for scrolling and for the indicators.
	 * @param width horizontal dimension of the display area
	 * @param height vertical dimension of the display area */
	public void setViewSize(int width, int height) {
		// Takes effect on scales only at the next recomputeScales, from setContentSize or a size
		// change. Non-positive values fall back to getWidth or getHeight there.
		viewWidth = width;
		viewHeight = height;
	}

	/** This hook gives the subclass the first chance to handle every touch event.
	 * @param event user touch motion event
	 * @return true if the event is consumed and must not be handled by this layout */
	public abstract boolean interceptTouch(MotionEvent event);

	/** Supply the original page content dimensions to this view instance. If not set, default
	 * value of <code><b>1024</b></code> will be used.
	 * @param width horizontal dimension of the page content
	 * @param height vertical dimension of the page content */
	public void setContentSize(int width, int height) {
		// Scales must be recomputed before clamping, because the clamps use the new scale.
		contentWidth = width;
		contentHeight = height;

		// recal the scales
		recomputeScales();

		// clamp the scroll position to the new content size
		scrollPos.x = clampHorizontalScroll(scrollPos.x);
		scrollPos.y = clampVerticalScroll(scrollPos.y);
	}

	/** This callback method is invoked for a confirmed single tap.
	 * @param event point and metrics of related touch message
	 * @return true if the message is consumed by the client and the propagation stops, or false
	 * otherwise. */
	public abstract boolean onSingleTap(MotionEvent event);

	/** Change the view port location of this view instance, whose scale is unaffected. The point
	 * specified by the x and y content coordinates will be located in the center of the display
	 * area.
	 * @param x horizontal coordinate of the point
	 * @param y vertical coordinate of the point */
	public void centerOn(int x, int y) {
		// Content coordinates are scaled to pixels first, e.g. scale 2, x 300 and view width 1000
		// give scroll 100 before clamping.
		float scrollX = clampHorizontalScroll(x * relativeScale * baseScale - viewWidth / 2);
		float scrollY = clampVerticalScroll(y * relativeScale * baseScale - viewHeight / 2);
		scrollPos.set(scrollX, scrollY);

		// show indicators
		indicatorHideCountdown = 50;
		onTransformChanged(scrollPos.x, scrollPos.y, baseScale * relativeScale);

		// recal the animation loop
		removeCallbacks(animationLoop);
		post(animationLoop);
	}

	/** This callback method is invoked on a long press.
	 * @param event point and metrics of related long-pressing message */
	public abstract void onContentLongPress(MotionEvent event);

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Prepare to draw the indicators manually.
		indicatorPaint.reset(); int canvasWidth = viewWidth, canvasHeight = viewHeight;
		int indicatorSize = DensityUtils.dpToPx(getContext(), 4);
		int indicatorPadding = DensityUtils.dpToPx(getContext(), 2);
		int indicatorThickness = DensityUtils.dpToPx(getContext(), 1);
		int indicatorRound = DensityUtils.dpToPx(getContext(), 2);
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1));

		// The indicators are drawn before the children, so child views paint over them.
		if (indicatorAlpha > 0) {
			if (baseScale * relativeScale * contentWidth > canvasWidth) {
				float amount = scrollPos.x / (baseScale * relativeScale * contentWidth - canvasWidth);
				amount = amount > 1.0f ? 1.0f : amount < 0.0f ? 0.0f : amount;
				// The indicator length is proportional to the visible fraction, e.g. view 1000
				// over content 4000 gives 250 px, with a minimum of 24 dp.
				int indSize = Math.round(canvasWidth * canvasWidth / (baseScale * relativeScale
						* contentWidth));
				int indMinSize = DensityUtils.dpToPx(getContext(), 24);
				indSize = indSize < indMinSize ? indMinSize : indSize;
				// The position travels within the track inset by the padding at both ends.
				int indPosStart = Math.round(amount * (canvasWidth - indicatorPadding * 2
						- indSize)) + indicatorPadding;
				int indPosEnd = indicatorThickness;
				indicatorRect.set(indPosStart, canvasHeight - (indicatorSize + indPosEnd
						* 2), indPosStart + indSize, canvasHeight - indPosEnd);

				// Fill the indicator area, not only its rectangle bounds.
				indicatorPaint.setStyle(Paint.Style.FILL);
				indicatorPaint.setColor(((indicatorAlpha << 24) & 0xff000000) | FILL_COLOR);
				canvas.drawRoundRect(indicatorRect, indicatorRound, indicatorRound, indicatorPaint);

				// Stroke the correct location of the indicator border.
				indicatorPaint.setStyle(Paint.Style.STROKE);
				indicatorPaint.setColor(((indicatorAlpha << 24) & 0xff000000) | STROKE_COLOR);
				canvas.drawRoundRect(indicatorRect, indicatorRound, indicatorRound, indicatorPaint);
			} if (baseScale * relativeScale * contentHeight > canvasHeight) {
				float amount = scrollPos.y / (baseScale * relativeScale * contentHeight -
						canvasHeight);
				amount = amount > 1.0f ? 1.0f : amount < 0.0f ? 0.0f : amount;
				int indSize = Math.round(canvasHeight * canvasHeight / (baseScale * relativeScale
						* contentHeight));
				int indMinSize = DensityUtils.dpToPx(getContext(), 24);
				indSize = indSize < indMinSize ? indMinSize : indSize;
				int indPosStart = Math.round(amount * (canvasHeight - indicatorPadding * 2 -
						indSize)) + indicatorPadding;
				int indPosEnd = indicatorThickness;
				indicatorRect.set(canvasWidth - (indicatorSize + indPosEnd * 2),
						indPosStart, canvasWidth - indPosEnd, indPosStart + indSize);

				// Fill the indicator area, not only its rectangle bounds.
				indicatorPaint.setStyle(Paint.Style.FILL);
				indicatorPaint.setColor(((indicatorAlpha << 24) & 0xff000000) | FILL_COLOR);
				canvas.drawRoundRect(indicatorRect, indicatorRound, indicatorRound, indicatorPaint);

				// Stroke the correct location of the indicator border.
				indicatorPaint.setStyle(Paint.Style.STROKE);
				indicatorPaint.setColor(((indicatorAlpha << 24) & 0xff000000) | STROKE_COLOR);
				canvas.drawRoundRect(indicatorRect, indicatorRound, indicatorRound, indicatorPaint);
			}
		} super.dispatchDraw(canvas);
	}

	/** @return base scale fitting the content into the display area */
	public float getBaseScale() { return baseScale; }

	/** @return vertical dimension of the content */
	public int getContentHeight() { return contentHeight; }

	/** @return horizontal dimension of the content */
	public int getContentWidth() { return contentWidth; }

	/** @return destination scale of the zoom animation */
	public float getDestScale() { return baseScale * destRelativeScale; }

	/** @return minimal scale */
	public float getMinScale() { return baseScale * minRelativeScale; }

	/** @return current scale */
	public float getScale() { return baseScale * relativeScale; }

	/** @return current scroll offset */
	public PointF getScrollPos() { return scrollPos; }

	/**
	 * Scales are recomputed before clamping so that the clamps see the new base scale.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// base scale changed, so do recalculation
		recomputeScales();
		// we now has appropriate scale, reposition the view
		scrollPos.x = clampHorizontalScroll(scrollPos.x);
		scrollPos.y = clampVerticalScroll(scrollPos.y);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Distance vector between two fingers, here referred to as last or current status.
		float dx = 0.0f, dy = 0.0f; int action = event.getActionMasked();

		// Let the subclass consume the event first.
		if (interceptTouch(event)) return true;
		// Events consumed by interceptTouch never reach the gesture detector, so no taps or long
		// presses are detected for them.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any fling still running.
				touchMode = 1; // Start a drag.
				scrollVelocity.set(0, 0); touchDownPos.set(event.getX(), event.getY());
			break;
			case MotionEvent.ACTION_UP: // Clean up
				// Restarting the loop lets the last drag delta continue as a fling and snaps
				// over-scrolled content back.
				touchMode = 0; dragging = false; removeCallbacks(animationLoop);
				post(animationLoop);
			break;
			case MotionEvent.ACTION_CANCEL: // Clean up
				touchMode = 0; dragging = false; doubleTapZoomPending = false;
			break;
			case MotionEvent.ACTION_POINTER_DOWN: // Track the pinch gesture.
				// Only pointers 0 and 1 are tracked, whichever fingers they are.
				touchMode = 2; // Start a pinch.
				scrollVelocity.set(0, 0); dx = event.getX(0) - event.getX(1); dy = event.getY
						(0) - event.getY(1); pinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
			break;
		case MotionEvent.ACTION_MOVE:
			// Track the moving points independently during the pinch-zooming gesture. All
			// timely view adjustment will be wrapped up and postponed to the animation loop.
			if (touchMode == 2) { if (event.getPointerCount() < 2) break;
				dx = event.getX(0) - event.getX(1); dy = event.getY(0) - event.getY(1); float
						distance = (float) Math.sqrt(dx * dx + dy * dy); float dScale =
						distance / pinchDistance;
				// Only the destination is clamped, so the scale may leave the range during a pinch
				// and is eased back once touchMode drops below 2.
				pinchDistance = distance; relativeScale *= dScale; destRelativeScale =
						relativeScale; if (destRelativeScale < minRelativeScale)
					destRelativeScale = minRelativeScale; else if (destRelativeScale > maxRelativeScale)
					destRelativeScale = maxRelativeScale; zoomFocus.x = (event.getX(0) + event.getX
						(1)) / 2.0f + scrollPos.x; zoomFocus.y = (event.getY(0) + event.getY(1))
						/ 2.0f + scrollPos.y; scrollPos.x += (dScale - 1.0f) * zoomFocus.x; scrollPos.y += (dScale
						- 1.0f) * zoomFocus.y; zoomFocus.set(zoomFocus.x
						* dScale, zoomFocus.y * dScale); scrollPos.x =
						clampHorizontalScroll(scrollPos.x); scrollPos.y =
						clampVerticalScroll(scrollPos.y);
			} else if (touchMode == 1) { dx = touchDownPos.x - event.getX(); dy = touchDownPos.y
					- event.getY(); if (dragging || Math.abs(dx) >= DensityUtils.dpToPx(getContext()
						, 8) || Math.abs(dy) >= DensityUtils.dpToPx(getContext(), 8)) {
					// The last move delta becomes the velocity that the animation loop applies per
					// 10 ms step after release.
					dragging = true; doubleTapZoomPending = false; scrollVelocity.set(dx, dy);
					scrollPos.offset(scrollVelocity.x, scrollVelocity.y);
					// Scroll relative to the last touch point.
					touchDownPos.set(event.getX(), event.getY());

					// Calculate appropriate amount of over-scrolling.
					if (!overScrollableHorizontal) {
						float scrollXClamp = clampHorizontalScroll(scrollPos.x);
						if (scrollPos.x != scrollXClamp) {
							float distance = scrollPos.x - scrollXClamp;
							onOverScroll(distance, 0);
							scrollPos.x = scrollXClamp;
						}
					}
					if (!overScrollableVertical) {
						float scrollYClamp = clampVerticalScroll(scrollPos.y);
						if (scrollPos.y != scrollYClamp) {
							float distance = scrollPos.y - scrollYClamp;
							onOverScroll(0, distance);
							scrollPos.y = scrollYClamp;
						}
					}
				} else {
					break;
				}
			}else{
				break;
			}
			indicatorHideCountdown = 50; // show indicators
			onTransformChanged(scrollPos.x, scrollPos.y, baseScale * relativeScale);

			startAnimation();
			break;
		default:
		    break;
		}

		// Forward the event to the gesture detector for long press and tap detection.
		if (gestureDetector == null) { gestureDetector = new GestureDetector(getContext(),
				gestureListener); gestureDetector.setOnDoubleTapListener(doubleTapListener); }
		gestureDetector.onTouchEvent(event); return true;
	}

	public void setBottomMargin(int bottomMargin) {
		// baseScale picks up the new margin only at the next recomputeScales, while vertical
		// clamping uses it immediately.
		this.bottomMargin = bottomMargin;
	}

	/** Sets whether the minimal relative scale is derived from the fit base scale.
	 * @param fitReviseBaseScale true to revise the scale range by the base scale
	 */
	public void setFitReviseBaseScale(boolean fitReviseBaseScale) {
		this.fitReviseBaseScale = fitReviseBaseScale;
	}

	public void setMaxScaleRate(float maxScaleRate) {
		// Rates take effect only at the next recomputeScales.
		this.maxScaleRate = maxScaleRate;
	}

	public void setMinScaleRate(float minScaleRate) {
		this.minScaleRate = minScaleRate;
	}

	/** Enables or disables scrolling beyond the horizontal bounds.
	 * @param overScrollableHorizontal if or not bounce scrolling is enabled in horizontal dimension */
	public void setOverScrollableHorizontal(boolean overScrollableHorizontal) {
		this.overScrollableHorizontal = overScrollableHorizontal;
	}

	/** Enables or disables scrolling beyond the vertical bounds.
	 * @param overScrollableVertical if or not bounce scrolling is enabled in vertical dimension */
	public void setOverScrollableVertical(boolean overScrollableVertical) {
		this.overScrollableVertical = overScrollableVertical;
	}

	/** Sets the scale, limited to the allowed scale range.
	 * @param scale scale of the displayed page */
	public void setScale(float scale) {
		// With fitReviseBaseScale the argument is taken as the relative scale directly; otherwise
		// it is divided by the base scale.
		relativeScale = fitReviseBaseScale ? scale : scale / baseScale;

		// Animation loop will fix the absolute scroll point.
		destRelativeScale = relativeScale;
		if (destRelativeScale < minRelativeScale) {
			destRelativeScale = minRelativeScale;
		} else if (destRelativeScale > maxRelativeScale) {
			destRelativeScale = maxRelativeScale;
		}
		// The scale jumps straight to the clamped value, so the loop does not ease it.
		relativeScale = destRelativeScale;

		// show indicators
		indicatorHideCountdown = 50;
		onTransformChanged(scrollPos.x, scrollPos.y, baseScale * relativeScale);

		// recal the animation loop
		removeCallbacks(animationLoop);
		post(animationLoop);
	}

	/** Sets the number of zoom stages. The stage values are computed when the scales are
	 * recalculated.
	 * @param count target number of the scale stages */
	public void setScaleStageCount(int count) {
		// Non-positive counts are ignored. A new array holds zeros until recomputeScales fills it.
		if (count > 0 && (scaleStages == null || scaleStages.length != count)) {
			scaleStages = new float[count];
		}
	}

}
