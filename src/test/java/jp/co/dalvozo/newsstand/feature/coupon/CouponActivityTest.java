/*
 * Opens the coupon list with no store server and checks that five coupons are listed, and that an
 * item in a coupon's menu shows that coupon's code as a toast. The menu is found by walking the
 * newest window held by Robolectric's window manager.
 */
package jp.co.dalvozo.newsstand.feature.coupon;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import jp.ractive.newsstandhachimaruhero.R;

@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {
	/**
	 * Five coupons are listed; a tap opens the coupon's menu, whose item shows the code.
	 */
	@Test
	public void couponsListAndShowTheirCode() {
		CouponActivity activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.widget_recyclerview);
		assertEquals(5, list.getAdapter().getItemCount());

		list.getChildAt(2).performClick();
		// Running the main looper lets the menu opened by the click appear before the windows are
		// read.
		ShadowLooper.idleMainLooper();
		// The menu is a window of its own.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		// The last window added is the menu opened by the click; findList searches it depth-first.
		ListView items = findList(windows.get(windows.size() - 1));
		items.performItemClick(items.getChildAt(0), 0, 0);
		// The toast carries the code of the third coupon, the one at position 2.
		assertEquals("ABC-12345-DEFG-2", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns the first ListView found depth-first in view and its children, or null when there is
	 * none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}
