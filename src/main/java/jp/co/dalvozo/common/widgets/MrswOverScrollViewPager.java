/*
 * Supplies a ViewPager as the child of OverScrollLayout and reports over-scroll along the
 * horizontal axis. It tells the base class, through isAtStart and isAtEnd, when the pager sits on
 * its first or last page. The touch overrides only delegate to the superclass.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MrswOverScrollViewPager extends OverScrollLayout {

	public MrswOverScrollViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MrswOverScrollViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MrswOverScrollViewPager(Context context) {
		this(context, null);
	}

	@Override
	protected boolean isAtStart() {
		ViewPager pager = (ViewPager)getOverScrollView();
		PagerAdapter adapter = pager.getAdapter();
		// With no adapter, neither edge is reported. With an adapter, item 0 counts as the start
		// even when the adapter is empty.
		if(adapter != null && pager.getCurrentItem() == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isAtEnd() {
		ViewPager pager = (ViewPager)getOverScrollView();
		PagerAdapter adapter = pager.getAdapter();
		// The count > 0 check stops an empty adapter from matching, since its last index would be
		// -1. With 3 pages, the end is item 2.
		if(adapter != null && adapter.getCount() > 0 && pager.getCurrentItem() == adapter.getCount() - 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected View createOverScrollView() {
		return createViewPager();
	}

	/**
	 * Subclasses can override this to supply a customized pager, and createOverScrollView returns
	 * whatever it builds.
	 */
	protected ViewPager createViewPager() {
		return new ViewPager(getContext());
	}

	@Override
	protected OverScrollDirection getOverScrollDirection() {
		return OverScrollDirection.Horizontal;
	}

	/**
	 * ユーザが画面をタッチした場合にViewに通知される
	 * @param ev 画面タッチ情報
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 画面のタッチに対する動作を指示
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		return super.onTouchEvent(ev);
	}
}
