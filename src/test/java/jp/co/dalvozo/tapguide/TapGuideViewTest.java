/*
 * Builds a TapGuideView whose listener records each callback as a letter, and switches it to the
 * guide layout. It checks that the guide is a vertical LinearLayout. It then clicks the
 * right-or-bottom area and the left-or-top area. The letters are appended in call order, so "RL"
 * shows that each click reached exactly one callback and the matching one.
 */
package jp.co.dalvozo.tapguide;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TapGuideViewTest {

	@Test
	public void tapAreasOfTheGuideLayoutReportLeftAndRight() {
		final StringBuilder taps = new StringBuilder();
		TapGuideView view = new TapGuideView(RuntimeEnvironment.getApplication(), new TapGuideListener() {
			@Override
			public void onLeftTap() {
				taps.append('L');
			}

			@Override
			public void onRightTap() {
				taps.append('R');
			}

			@Override
			public void onTwoFingerRelease() {
				taps.append('2');
			}
		});

		view.setGuideLayout(true);
		// After setGuideLayout the guide is the view's first child.
		LinearLayout guide = (LinearLayout) view.getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, guide.getOrientation());
		// Clicking right first means a swapped mapping would show as "LR".
		view.findViewById(R.id.mrsw_view_right_or_bottom).performClick();
		view.findViewById(R.id.mrsw_view_left_or_top).performClick();

		assertEquals("RL", taps.toString());
	}
}
