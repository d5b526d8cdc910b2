/*
 * Hosts a scrollable embedded book view inside a movable, resizable floating window, and opens the
 * default entry of the current content in it. setup applies the inherited frame rectangle,
 * centering it first for right-to-left content, then builds the embedded view, attaches its
 * listener and loads the entry. Two-finger moves whose finger spacing barely changes move the
 * whole window. Progress changes from the view are forwarded to the inherited listener as page
 * selections. createViews releases the embedded view.
 */
package jp.co.dalvozo.viewer.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.viewer2.EmbeddedBookView;
import jp.co.dalvozo.viewer2.EmbeddedWebListener;

public class EmbeddedPageView extends FloatWindow {
	private static final String TAG5 = "e";
	/**
	 * Stays null until addPositionIndicator finds a default entry, and is reset to null by
	 * createViews.
	 */
	private EmbeddedBookView webView = null;

	public EmbeddedPageView(Context context) {
		super(context);
	}

	/**
	 * Builds the view only when the book session has a default entry for contentId. Otherwise
	 * nothing is added and webView stays null.
	 */
	private void addPositionIndicator() {
		pageInfo = appSettings.getBookSession().getDefaultEntry(contentId);
		if (pageInfo != null) {
			webView = new EmbeddedBookView(getContext()) {
				private Point lastPoint = null;
				private float lastDistance = 0.0f;
				public boolean onScale(float distance) {
					return true;
				}
				public boolean onDrag(Point point) {
					// Offsets are taken relative to lastPoint, which is set on ACTION_DOWN.
					int dx = point.x - lastPoint.x;
					int dy = point.y - lastPoint.y;
					EmbeddedPageView.this.moveBy(dx, dy);
					return true;
				}
				@Override
				public boolean onInterceptTouchEvent(MotionEvent event) {
					int action = event.getActionMasked();
					// Runs every intercepted event through this view's own onTouchEvent, so
					// gesture tracking also sees events that children would consume. The intercept
					// decision itself is left to the superclass.
					onTouchEvent(event);
					return super.onInterceptTouchEvent(event);
				}
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						lastPoint = new Point((int) event.getX(), (int) event.getY());
						super.onTouchEvent(event);
						break;
					case MotionEvent.ACTION_MOVE:
						if (2 <= event.getPointerCount()) {
							float distance = FloatWindow.distance(new PointF(event.getX(0), event.getY(0)),
									new PointF(event.getX(1), event.getY(1)));
							// The spacing is compared to the previous spacing as a percentage. For
							// example, going from 200 to 205 gives 102, which counts as a drag,
							// while going to 220 gives 110, which counts as a scale.
							int percent = (int) ((distance * 100.0f) / lastDistance);
							// a nearly unchanged finger distance is treated as a drag, otherwise as a pinch
							if (Math.abs(percent - 100) <= 3) {
								onDrag(new Point((int) event.getX(), (int) event.getY()));
							} else {
								onScale(distance);
							}
							lastDistance = distance;
						}
						break;
					// Records the spacing when the second finger lands, so the first two-finger
					// ACTION_MOVE has a baseline to compare against.
					case MotionEvent.ACTION_POINTER_DOWN:
						lastDistance = FloatWindow.distance(new PointF(event.getX(0), event.getY(0)),
								new PointF(event.getX(1), event.getY(1)));
						break;
					default:
						break;
					}
					return true;
				}
			};
			// Only progress changes are acted on; every gesture callback returns false.
			webView.setEmbeddedWebListener(new EmbeddedWebListener() {
				@Override
				public boolean onSingleTap(MotionEvent e) {
					return false;
				}
				@Override
				public boolean onSwipeStart() {
					return false;
				}
				@Override
				public boolean onScrollGesture(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}
				@Override
				public boolean onLongTap(MotionEvent e) {
					return false;
				}
				@Override
				public boolean onFlingGesture(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
				@Override
				public void onProgressChanged(int seq) {
					listener.onPageSelected(seq);
				}
			});
			// -1 is MATCH_PARENT, so the view fills the border layout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
			borderLayout.addView(webView, params);
			// loadContent needs both webView and pageInfo, and both are set at this point.
			loadContent();
		}
	}

	private void loadContent() {
		webView.open(appSettings.getBasePath(), pageInfo.getId());
	}
	
	@Override
	public boolean canMoveFrame() {
		return true;
	}

	@Override
	public boolean canResizeFrame() {
		return true;
	}

	@Override
	public void setup(ElementInfo element, int initialProgressPage,
			Rect frameRect, Rect viewRect, boolean rightToLeft,
			int keepOrientation, Listener listener) {
		super.setup(element, initialProgressPage,
				frameRect, viewRect, rightToLeft, keepOrientation,
				listener);
		if (rightToLeft) {
			reverseDirection = true;
			centerRect(baseRect);
		}
		// The frame is applied before the view is added, so the new view is laid out in the final
		// rectangle.
		applyRect(baseRect, false);
		addPositionIndicator();
		if (this.listener != null) {
			this.listener.onReset();
		}
	}

	/**
	 * Releases the embedded view and drops it. Repeated calls do nothing.
	 */
	public void createViews() {
		if (webView != null) {
			webView.release();
			webView = null;
		}
	}
}
