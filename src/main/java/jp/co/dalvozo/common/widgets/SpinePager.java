/*
 * Swaps the x and y of each touch, in proportion to the view's size, so that ViewPager's
 * horizontal drag handling answers vertical drags. The transformer redraws its horizontal page
 * offsets as vertical ones.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: pages are moved by a transformer from the horizontal track
 * onto the vertical one, and touch events are handed on with their axes swapped.
 */
public class SpinePager extends ViewPager {

	public SpinePager(Context context) {
		super(context);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Cancels the horizontal offset and moves the page by one height per position, so
				// a page at position 1 sits directly below.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	private MotionEvent swapAxes(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		float x = (event.getY() / height) * width;
		float y = (event.getX() / width) * height;
		event.setLocation(x, y);
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));
		// Swapping twice restores the original coordinates, so any child that still gets the event
		// sees the real point.
		swapAxes(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(swapAxes(event));
	}
}
