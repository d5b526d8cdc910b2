// Stand-in for the expandable layout library (com.github.chuross:expandablelayout), which no
// registry serves: a FrameLayout that shows its content at full height when expanded and cut to
// the collapse height (0) when collapsed, animating between the two.
package com.github.chuross.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.widget.expandable.listener.ExpandEvent;

public class ExpandableLayout extends FrameLayout {
	/**
	 * The duration and the collapse height are fixed here, and the constructors read no XML
	 * attributes for them; the library lets layout attributes set both.
	 */
	private static final int DURATION = 300;
	private final int collapseHeight = 0;
	private boolean expanded = false;
	private boolean moving = false;
	private int expandedHeight = 0;
	private int animatedHeight = -1;
	private OnExpandListener listener;

	public ExpandableLayout(Context context) {
		super(context);
	}

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		expandedHeight = getMeasuredHeight();
		int height = moving ? animatedHeight : (expanded ? expandedHeight : Math.min(collapseHeight, expandedHeight));
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	private int getExpandedMeasuredHeight() {
		return expandedHeight;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isMoving() {
		return moving;
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.listener = listener;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	public void expand() {
		animateTo(true);
	}

	public void collapse() {
		animateTo(false);
	}

	private void animateTo(final boolean expand) {
		if (moving || expanded == expand) {
			return;
		}
		moving = true;
		animatedHeight = getHeight();
		ValueAnimator animator = ValueAnimator.ofInt(getHeight(), expand ? expandedHeight : Math.min(collapseHeight, expandedHeight));
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animatedHeight = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				moving = false;
				setExpanded(expand);
				if (listener != null) {
					ExpandEvent event = new ExpandEvent();
					if (expand) {
						listener.onExpand(event);
					} else {
						listener.onCollapse(event);
					}
				}
			}
		});
		animator.start();
	}
}
