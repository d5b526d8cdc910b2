/*
 * Takes a gesture from its child only once the child can scroll no further in that direction.
 * onInterceptTouchEvent watches moves, and once a move passes the touch slop at an end it sets
 * overScrolling. From then on, onTouchEvent translates the child and animates it back on release.
 * Subclasses supply the child, the axis and the end checks.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps one scrolling view (made by createOverScrollView) and lets it be dragged past either end.
 * The view follows the finger at half the distance and springs back when it is released.
 */
public abstract class OverScrollLayout extends FrameLayout {
	private final View overScrollView;
	private final int touchSlop;
	private float startX;
	private float startY;
	private boolean overScrolling = false;

	public OverScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Called from the constructor, so a subclass's createOverScrollView runs before that
		// subclass's own field initializers.
		overScrollView = createOverScrollView();
		addView(overScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract boolean isAtStart();

	protected abstract boolean isAtEnd();

	protected abstract View createOverScrollView();

	protected abstract OverScrollDirection getOverScrollDirection();

	public View getOverScrollView() {
		return overScrollView;
	}

	private float delta(MotionEvent ev) {
		return getOverScrollDirection() == OverScrollDirection.Horizontal ? ev.getX() - startX : ev.getY() - startY;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				overScrolling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float d = delta(ev);
				// A positive delta (a drag right or down) over-scrolls only at the start, and a
				// negative one only at the end. A drag of exactly touchSlop is not enough.
				if ((d > touchSlop && isAtStart()) || (d < -touchSlop && isAtEnd())) {
					overScrolling = true;
					// The origin moves to the point where over-scroll begins, so the view starts
					// from 0 instead of jumping by the slop.
					startX = ev.getX();
					startY = ev.getY();
				}
				break;
			default:
				break;
		}
		return overScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!overScrolling) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Half the finger's travel: a 120 px drag moves the view 60 px.
				float d = delta(ev) / 2;
				if (getOverScrollDirection() == OverScrollDirection.Horizontal) {
					overScrollView.setTranslationX(d);
				} else {
					overScrollView.setTranslationY(d);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				overScrolling = false;
				// Both translations return to 0 over 200 ms, whatever the axis.
				overScrollView.animate().translationX(0).translationY(0).setDuration(200).start();
				return true;
			default:
				return true;
		}
	}
}
