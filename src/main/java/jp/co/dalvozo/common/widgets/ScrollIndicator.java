/*
 * Draws a thin rounded scroll thumb along the bottom edge, or along the right edge when vertical,
 * sized and placed by a visible range within a count of positions. Callers set those values and
 * call show(), which makes the view visible, schedules a fade-out and requests a redraw; onDraw
 * then places the thumb from the stored fields.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;

import jp.co.dalvozo.common.support.AnimationHelper;
import jp.co.dalvozo.library.LibraryManager;

public class ScrollIndicator extends View {

	private static final String TAG = "c";

	private Paint fillPaint;
	private Paint strokePaint;

	private AlphaAnimation fadeAnimation;

	private boolean fromLeftTop = true;

	private float startPosition = 0;

	private float endPosition = 0;

	private int maxPosition = 1;

	private RectF thumbRect;

	private boolean vertical = false;

	private boolean alwaysShow = false;

	public ScrollIndicator(Context context) {
		super(context);

		setDrawingCacheEnabled(true);
		setVisibility(View.INVISIBLE);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setARGB(128, 0, 0, 0);
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setARGB(128, 255, 255, 255);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);

		fadeAnimation = AnimationHelper.fadeOut(this, LibraryManager.getInstance().mediumAnimDuration);
	}

	public void setAlwaysShow(boolean flag)
	{
		alwaysShow = flag;
		// Turning this off hides the view with GONE until the next show().
		setVisibility(alwaysShow ? View.VISIBLE : View.GONE);
	}

	public void setFromLeftTop(boolean fromLeftTop) {
		this.fromLeftTop = fromLeftTop;
	}

	public void setMaxPosition(int position) {
		// Stores the last index, so a count of 11 gives 10.
		maxPosition = position - 1;
	}

	public void setPosition(float position) {
		startPosition = position;
		endPosition = position;
	}

	public void setRange(float start, float end) {
		startPosition = start;
		endPosition = end;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	public void show(){

		if (!alwaysShow) {
			// Cancelling the running fade and the pending callback restarts the delay on each
			// call.
			clearAnimation();
			removeCallbacks(fadeRunnable);
			setVisibility(View.VISIBLE);
			postDelayed(fadeRunnable, LibraryManager.getInstance().mediumAnimDuration);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		int viewLength = vertical ? getHeight() : getWidth();
		// Leaves a 2-pixel margin at each end of the track.
		viewLength -= 2*2;
		// With maxPosition 10 and range 3..5, start = 3 / (10 - 2) = 0.375 of the travel.
		float start = startPosition / (maxPosition - (endPosition - startPosition));
		// The thumb's share of the track is range size over count, so a 200-px track gives 200 * 3
		// / 11 = 54.
		int thumbLength = (int) (viewLength * (endPosition - startPosition + 1) / (maxPosition + 1));
		if (thumbLength < 48) thumbLength = 48;

		// A thumb that fills the track means there is nothing to scroll; this also returns before
		// a start computed from a zero divisor is used.
		if (thumbLength >= viewLength) {
			return;
		}

		if(!fromLeftTop) {
			start = 1 - start;
		}
		// In the example, round(146 * 0.375 + 2) = 57; the clamp below keeps the thumb within the
		// margins.
		int markBasePosition = Math.round((viewLength - thumbLength) * start + 2);
		if (markBasePosition > (viewLength - thumbLength + 2)) {
			markBasePosition = viewLength - thumbLength + 2;
		} else if (markBasePosition < 2) {
			markBasePosition = 2;
		}

		if (thumbRect == null) thumbRect = new RectF();
		if (vertical) {
			thumbRect.set(getWidth() - 5 * 2 - 2, markBasePosition,
					 getWidth() - 2, markBasePosition + thumbLength);
		} else {
			thumbRect.set(markBasePosition, getHeight() - 5 * 2 - 2,
					markBasePosition + thumbLength, getHeight() - 2);
		}

		// The light outline is drawn first, then the dark fill inset 1 px over it.
		canvas.drawRoundRect(thumbRect, 4, 4, strokePaint);

		thumbRect.set(thumbRect.left + 1,
				 thumbRect.top + 1,
				 thumbRect.right - 1,
				 thumbRect.bottom -1);
		canvas.drawRoundRect(thumbRect, 4, 4, fillPaint);
	}

	private final Runnable fadeRunnable = new Runnable() {
		@Override
		public void run() {
			ScrollIndicator.this.startAnimation(fadeAnimation);
		}
	};
}
