/*
 * Extends the library ExpandableLayout so that, after each measure pass while isMoving() reports
 * false, a registered listener receives the height the superclass computes for the expanded state.
 * That height is read by reflection from a method the superclass declares. A boolean field records
 * whether the listener has been called before.
 */
package jp.co.dalvozo.common.layout;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Method;

public class ExtendedExpandableLayout extends com.github.chuross.library.ExpandableLayout {
	/**
	 * Listener notified with the expanded height when this layout is measured
	 */
	public interface OnMeasureListener {
		void onMeasured(int height, boolean reset);
	}

	private boolean notified = false;
	private OnMeasureListener measureListener;


	public ExtendedExpandableLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtendedExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedExpandableLayout(Context context) {
		super(context);
	}

	public ExtendedExpandableLayout(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public int getExpandedMeasuredHeight() {
		try {
			// The lookup is on the superclass, because getDeclaredMethod only finds members
			// declared by that exact class. Any reflection or invocation failure is rethrown
			// unchecked to the caller, including onMeasure.
			Method m = com.github.chuross.library.ExpandableLayout.class.getDeclaredMethod("getExpandedMeasuredHeight");
			m.setAccessible(true);
			return ((Integer)m.invoke(this)).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		/*
		 * notify the listener; the flag tells whether it was notified before
		 */
		if(!isMoving() && measureListener != null) {
			measureListener.onMeasured(getExpandedMeasuredHeight(), notified);
			// The flag is set after the first call and never cleared, so each instance passes
			// false only once.
			notified = true;
		}
	}

	public void setOnMeasureListener(OnMeasureListener l) {
		measureListener = l;
	}
}
