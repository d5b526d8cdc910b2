/*
 * Shows the search screen's two result lists, the thumbnail grid and the text hit list, as
 * fragments in a host activity that receives their taps as bundles. Viewer.open runs before each
 * test, ahead of the host. Each fragment is added with commitNow, and its RecyclerView is measured
 * and laid out at a fixed 480x800. The list is laid out again after results are added and
 * refreshed, because a RecyclerView creates its rows only during layout. Each test then taps a row
 * and checks the bundle the host received.
 */
package jp.co.dalvozo.search.ui;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.model2.TextPosition;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.dialog.Viewer;
import jp.co.dalvozo.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchUiTest {

	/** Stands where the viewer's search screen receives the taps of its result lists. */
	public static class Host extends AppCompatActivity implements ThumbnailHelper.BundleCallback {
		/**
		 * The last bundle received; null until a tap arrives.
		 */
		Bundle tapped;

		@Override
		public void onBundleReceived(Bundle bundle) {
			tapped = bundle;
		}
	}

	private Host host;

	@Before
	public void openContent() throws Exception {
		Viewer.open("");
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	private RecyclerView show(android.support.v4.app.Fragment fragment) {
		// commitNow attaches the fragment synchronously, so getView is not null on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return layout((RecyclerView) fragment.getView().findViewById(R.id.mrsw_widget_recyclerview));
	}

	private static RecyclerView layout(RecyclerView list) {
		// Exact specs fix the size regardless of the host window; until a list is measured and
		// laid out it has no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void thumbnailGridReportsTheTappedPage() {
		SearchResultGridFragment grid = SearchResultGridFragment.newInstance(new Bundle());
		RecyclerView list = show(grid);
		grid.addResult(Pair.create("s1", new ArrayList<>(Arrays.asList("p1"))));
		grid.refresh();
		// The second layout binds rows for the result added after the first layout.
		layout(list);

		// Rows fill from the right, as the pages of a right-bound content do; the cells before the
		// result are left empty.
		View cell = list.getChildAt(0);
		// Stops at the first visible child; the first pass reads child 0 again, which is harmless.
		for (int i = 0; cell.getVisibility() != View.VISIBLE; i++) {
			cell = list.getChildAt(i);
		}
		View image = cell.findViewById(R.id.mrsw_image_page);
		long now = SystemClock.uptimeMillis();
		// ACTION_DOWN then ACTION_UP at (1,1) inside the image make the view's click.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));

		// The grid's bundle carries fragment ID 4354 and the page ID of the result.
		assertEquals(4354, host.tapped.getInt("fragmentId"));
		assertEquals("p1", host.tapped.getString("pageId"));
	}

	@Test
	public void hitListShowsTheMatchAndReportsItsPosition() {
		PageListFragment pages = PageListFragment.newInstance();
		RecyclerView list = show(pages);
		TextPosition position = new TextPosition();
		position.setPageId("p1");
		// 4 and 7 bound "fox" in "the fox", since "the " fills indexes 0 to 3.
		pages.setItems(new ArrayList<>(Arrays.asList(new SearchResultText("fox", "the fox", 4, 7, position))));
		pages.refresh();
		layout(list);

		View row = list.getChildAt(0);
		assertEquals("the fox", ((TextView) row.findViewById(R.id.mrsw_text_result)).getText().toString());
		row.performClick();
		// The hit list's bundle carries fragment ID 4353 and the same TextPosition as its document
		// state.
		assertEquals(4353, host.tapped.getInt("fragmentId"));
		assertEquals(position, host.tapped.getSerializable("documentState"));
	}
}
