/*
 * Robolectric tests of the page reader, run with native graphics so drawn pixels can be read. Each
 * test opens the sample content from a temporary folder through Reader, then sends touches through
 * the reader's view. It checks page layout, the current page, the zoom scale, started intents or
 * pixel colours. Colour checks use close, which allows each channel to differ by under 16, and
 * awaitColor polls until a page's middle shows an expected colour.
 */
package jp.co.dalvozo.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.dalvozo.library.CropActivity;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.ViewerPreferences;
import jp.co.dalvozo.viewer.SampleContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	/**
	 * The colours the first and second pages are expected to show, compared through close.
	 */
	private static final int RED = Color.rgb(200, 60, 60);
	private static final int GREEN = Color.rgb(60, 160, 60);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static ViewerPreferences preferences() {
		return ViewerPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void restorePreferences() {
		// Resetting to false matters because the spread test opens without setting it and expects
		// a SpreadPageView.
		preferences().setVerticalScrollEnabled(false, false);
	}

	@Test
	public void verticalReaderStacksThePages() throws Exception {
		preferences().setVerticalScrollEnabled(true, false);
		Reader reader = Reader.open(folder.getRoot());

		assertTrue(reader.viewer() instanceof PageScrollView);
		ReaderPageView first = reader.page(0);
		ReaderPageView second = reader.page(1);
		int cut = first.getResources().getDimensionPixelSize(R.dimen.mrsw_cutting_line_width);
		// Consecutive pages are one cutting-line width apart: the second page's top is the first
		// page's bottom plus that width.
		assertEquals(first.getBottom() + cut, second.getTop());
		awaitColor(first, RED);
		awaitColor(second, GREEN);
	}

	@Test
	public void spreadReaderSetsThePagesSideBySide() throws Exception {
		Reader reader = Reader.open(folder.getRoot());

		assertTrue(reader.viewer() instanceof SpreadPageView);
		ReaderPageView first = reader.page(0);
		ReaderPageView second = reader.page(1);
		assertTrue(first instanceof PageView);
		int cut = first.getResources().getDimensionPixelSize(R.dimen.mrsw_cutting_line_width);
		// In spread mode the same gap runs horizontally, from the first page's right to the second
		// page's left.
		assertEquals(first.getRight() + cut, second.getLeft());
		awaitColor(first, RED);
	}

	/**
	 * Turning by the tap areas goes through the host alone (MrswActivityMainTest).
	 */
	@Test
	public void aSwipeTurnsThePage() throws Exception {
		Reader reader = Reader.open(folder.getRoot());
		View strip = reader.viewer().getView();

		// A slow swipe over more than half the page settles on the next page.
		Reader.drag(strip, 250, 235, -200, 0);
		assertEquals(1, reader.viewer().getCurrentViewNumber());
		// Having settled, the strip's scroll sits exactly on page 1's left edge.
		assertEquals(reader.page(1).getLeft(), strip.getScrollX());
	}

	@Test
	public void doubleTapAndPinchZoomThePage() throws Exception {
		Reader reader = Reader.open(folder.getRoot());
		View strip = reader.viewer().getView();
		ReaderPageView page = reader.page(0);

		// The asset icons that a touch shows (here over the web link) fade once the zoom settles.
		Reader.doubleTap(strip, reader.at(page, 300, 400));
		// The double tap must land on the second zoom step, within 0.01.
		assertEquals(page.zoomSteps[1], page.getCurrentScale(), 0.01f);
		Reader.idle(1000);
		// Page point (140, 620) must show the page's red again once the icons have faded.
		assertTrue(close(RED, Reader.color(page, Reader.inPage(page, 140, 620))));

		// A slow pinch: each finger moves 3 px an event.
		Reader.pinch(strip, reader.at(page, 300, 400), 40, 120, 3);
		// The pinch takes the fingers from 80 px to 240 px apart. Half-distances 40, 43, ..., 118
		// give 27 events, and the scale must rise more than 0.2 above that step.
		assertTrue(page.getCurrentScale() > page.zoomSteps[1] + 0.2f);
	}

	@Test
	public void pageLinksOpenTheWebAndMailAndJumpToTheirPage() throws Exception {
		Reader reader = Reader.open(folder.getRoot());
		View strip = reader.viewer().getView();
		ReaderPageView page = reader.page(0);
		ShadowActivity activity = shadowOf(reader.activity);

		// The three targets lie along page y 640: x 100 opens a web page, x 300 opens a mail
		// address and x 500 jumps to page 2.
		Reader.tap(strip, reader.at(page, 100, 640));
		assertEquals(Uri.parse("http://example.com/"), activity.getNextStartedActivity().getData());
		Reader.tap(strip, reader.at(page, 300, 640));
		assertEquals(Uri.parse("mailto:reader@example.com"), activity.getNextStartedActivity().getData());

		Reader.tap(strip, reader.at(page, 500, 640));
		assertEquals(2, reader.viewer().getCurrentViewNumber());
	}

	@Test
	public void mediaOnThePagesShowTheirControls() throws Exception {
		Reader reader = Reader.open(folder.getRoot());
		View strip = reader.viewer().getView();

		// The movie plays once its surface exists; the player knows the clip as a minute long.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// The reader is moved to page 1 before that page is looked up and tapped.
		reader.activity.onPageChanged(1, false, false, false);
		ReaderPageView page = reader.page(1);
		Reader.tap(strip, reader.at(page, 300, 650));
		SurfaceView surface = (SurfaceView) find(page, SurfaceView.class);
		// The shadow surface holder never creates a surface by itself, so every registered
		// callback is told about one by hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		Reader.idle(500);
		View playPause = page.findViewById(R.id.mrsw_button_play_pause);
		// isShown also requires every ancestor to be visible, so this checks the controls are
		// really on screen.
		assertTrue(playPause != null && playPause.isShown());

		reader.activity.onPageChanged(2, false, false, false);
		Reader.tap(strip, reader.at(reader.page(2), 200, 600));
		Reader.idle(500);
		// The audio controls are found through the activity rather than inside the page.
		View audioBar = reader.activity.findViewById(R.id.mrsw_button_replay);
		assertTrue(audioBar != null && audioBar.isShown());
	}

	@Test
	public void theCropFrameMovesWhenDraggedFromInside() throws Exception {
		// Only the sample content is needed here; the returned Reader is not used.
		Reader.open(folder.getRoot());
		CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
		final View content = crop.findViewById(R.id.mrsw_layout_activity_view);
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View page = find(content, CropPageView.class);
				return page != null && ((CropPageView) page).isReady() && ((CropPageView) page).getChildCount() > 1;
			}
		});
		CropPageView page = (CropPageView) find(content, CropPageView.class);

		// The frame starts around the page; a point just inside its top edge shows the page.
		float[] inside = {page.getWidth() / 2f, 8 - page.getScrollPositionY()};
		awaitColor(page, RED);
		assertTrue(close(RED, Reader.color(page, inside)));
		Reader.drag(page, page.getWidth() / 2f, page.getHeight() / 2f, 0, 20);
		// Dragging from the page centre by 20 px down moves the frame, so that point no longer
		// shows red.
		assertFalse(close(RED, Reader.color(page, inside)));

		// With the frame made smaller from its lower right corner, a slow pinch beside it zooms the
		// page.
		Reader.drag(page, page.getWidth() - 20, page.getHeight() - 4, -150, -200);
		Reader.pinch(page, new float[] {page.getWidth() - 80, page.getHeight() - 80}, 40, 120, 3);
		assertTrue(page.getCurrentScale() > 1.2f);
	}

	/**
	 * Depth-first, in child order: returns the view itself if it matches, otherwise the first
	 * match below it, or null.
	 */
	public static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Where page point (x, y) is in the view that holds the page, at the page's scale and scroll.
	 */
	private static float[] inParent(BasePageView page, float x, float y) {
		// Adds the page's offset in its parent minus the parent's scroll. For example, a page at
		// left 600 in a parent scrolled by 600 keeps the page-view x.
		float[] point = Reader.inPage(page, x, y);
		View parent = (View) page.getParent();
		point[0] += page.getLeft() - parent.getScrollX();
		point[1] += page.getTop() - parent.getScrollY();
		return point;
	}

	/**
	 * Taps page point (x, y) of the live view of the page (a sheet in spread mode) with the index,
	 * through the view that holds the pages, as a finger on the reader does.
	 */
	public static void tapPage(View root, int index, float x, float y) {
		BasePageView page = page(root, index);
		// The tap goes to the page's parent, so the holder's touch handling sees it as a real
		// finger would.
		Reader.tap((View) page.getParent(), inParent(page, x, y));
	}

	/**
	 * Unlike find, the search stops at the first BasePageView on a branch; a page with another
	 * index ends that branch with null.
	 */
	private static BasePageView page(View view, int index) {
		if (view instanceof BasePageView) {
			return ((BasePageView) view).getIndex() == index ? (BasePageView) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				BasePageView found = page(((ViewGroup) view).getChildAt(i), index);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Waits until the middle of the page shows the page's image.
	 */
	static void awaitColor(final BasePageView page, final int color) throws Exception {
		// Page point (300, 400) is the middle of a 600 x 800 page.
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return close(color, Reader.color(page, Reader.inPage(page, 300, 400)));
			}
		});
	}

	/**
	 * Alpha is ignored and each of red, green and blue may differ by at most 15. With (200, 60,
	 * 60) expected, (210, 50, 70) passes and (216, 60, 60) fails.
	 */
	static boolean close(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
	}
}
