/*
 * Drives the main viewer activity through Robolectric over a sample content. Drawer entries open
 * the search, navigation, edit, help and settings screens, and the results of search and
 * navigation are fed back to move the reader. The framework never launches the started screens:
 * open() takes the intent the viewer recorded on its shadow and builds that activity itself, and
 * returnResult() hands the finished screen's result back through receiveResult. Page loads are
 * asynchronous, so every step that changes the page waits in awaitPage or idle, which pump the
 * main looper, before it asserts. Reading position and bookmarks are read back through
 * ContentCacheManager, and one test reopens the content to see that they persist.
 */
package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.dialog.ViewerSettingsDialog;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.toolbar.PenToolbar;
import jp.co.dalvozo.viewer.SampleContent;
import jp.co.dalvozo.viewer2.NoteEditorView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MrswActivityMainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void drawerOpensTheScreensAndTheirResultsMoveTheReader() throws Exception {
		// show returns only once page 1 is shown, so the drawer and the page views exist when the
		// drawer is clicked.
		MrswActivityMain viewer = show(SampleContent.open(folder.getRoot(), null), 1).get();
		ShadowActivity shadow = shadowOf(viewer);

		// A search hit takes the reader to its page.
		clickDrawer(viewer, 101);
		// open asserts that the next screen started for result is the search screen, so the drawer
		// click must have started it that way.
		Activity search = open(shadow, MrswActivitySearch.class);
		((SearchView) search.findViewById(R.id.mrsw_widget_searchview)).setQuery("lighthouse", true);
		// Each tapTab asserts that the pager follows the tap; the list ends on tab 0, where the
		// hit text is then looked for.
		tapTab(search, 1);
		tapTab(search, 0);
		clickText(search, "A lighthouse stands on the second page.");
		// returnResult requires the search screen to be finishing, which the click on the hit must
		// have caused, and passes its result code and intent to the viewer.
		returnResult(shadow, search);
		awaitPage(viewer, 2);

		// So does a chapter picked in the navigation.
		clickDrawer(viewer, 502);
		Activity navigation = open(shadow, MrswActivityNavigation.class);
		// For this sample content, the "args" bundle of the navigation intent carries a pagerCount
		// of 4.
		assertEquals(4, navigation.getIntent().getBundleExtra("args").getInt("pagerCount"));
		clickText(navigation, "Sound");
		returnResult(shadow, navigation);
		awaitPage(viewer, 3);

		// The edit screen opened from this entry must leave the shared annotation session in mode
		// 3.
		clickDrawer(viewer, 203);
		open(shadow, MrswActivityEdit.class);
		assertEquals(3, AnnotationSession.getInstance().getMode());

		clickDrawer(viewer, 701);
		open(shadow, MrswActivityHelp.class);

		clickDrawer(viewer, 601);
		// Idling lets the settings dialog be shown, so that it can be found by its tag below.
		idle();
		// Turning pages by tap, switched on in the settings' Extra tab; the tap areas then turn the
		// pages.
		View tapTurning = ((ViewerSettingsDialog) viewer.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG))
				.getView().findViewById(R.id.mrsw_layout_turning_page_on_tap);
		tapTurning.performClick();
		// The row click flips the preference, which is read back through the library manager's
		// viewer preferences.
		assertTrue(LibraryManager.getInstance().getViewerPreferences().isTurningPageOnTapEnabled());
		viewer.findViewById(R.id.mrsw_view_left_or_top).performClick();
		// The reader is on page 3 at this point, so a click on the left or top area turns back to
		// page 2, which the stored reading position shows.
		assertEquals("2", ContentCacheManager.getCachePath(viewer, SampleContent.CONTENT_ID));
		tapTurning.performClick();
		// A second click switches tap turning off again, and the tap area view is then gone from
		// the layout.
		assertNull(viewer.findViewById(R.id.mrsw_view_left_or_top));
	}

	@Test
	public void readingPositionAndBookmarksAreStoredInTheDatabase() throws Exception {
		Intent intent = SampleContent.open(folder.getRoot(), null);
		ActivityController<MrswActivityMain> first = show(intent, 1);
		MrswActivityMain viewer = first.get();
		// The cache path holds the stored reading position as a page-number string, "1" on first
		// open.
		assertEquals("1", ContentCacheManager.getCachePath(viewer, SampleContent.CONTENT_ID));

		// onFlingNext turns one page forward; awaitPage waits for page 2 before the stored
		// position is checked.
		viewer.onFlingNext(0);
		awaitPage(viewer, 2);
		assertEquals("2", ContentCacheManager.getCachePath(viewer, SampleContent.CONTENT_ID));

		bookmark(viewer);
		// The bookmark set on the second page is listed as [1].
		assertEquals("[1]", ContentCacheManager.getValidPageNumbers(viewer, SampleContent.CONTENT_ID).toString());
		// Back finishes the viewer with RESULT_OK and an extra telling the caller that the
		// bookmarks changed.
		viewer.onBackPressed();
		Intent result = shadowOf(viewer).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertTrue(result.getBooleanExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", false));
		// The first activity is torn down before the content is reopened, so the second viewer
		// reads what the first one stored.
		first.pause().stop().destroy();

		// Opened again, the viewer starts at page 2, and a second tap removes its bookmark.
		MrswActivityMain again = show(SampleContent.open(folder.newFolder(), null), 2).get();
		bookmark(again);
		assertTrue(ContentCacheManager.getValidPageNumbers(again, SampleContent.CONTENT_ID).isEmpty());
	}

	@Test
	public void theEditorKeepsOneToolbarAboveThePageAfterRotation() throws Exception {
		// Page 1 must be shown before the drawer entry is clicked.
		MrswActivityMain viewer = show(SampleContent.open(folder.getRoot(), null), 1).get();
		clickDrawer(viewer, 201);
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		// The editor is built from the intent the viewer started for result, because Robolectric
		// does not launch it.
		ActivityController<MrswActivityEdit> editor = Robolectric.buildActivity(MrswActivityEdit.class, started.intent).setup();
		idle();

		// The manifest handles rotation itself, so the editor rebuilds only its page view.
		RuntimeEnvironment.setQualifiers("+land");
		// The landscape qualifier is set first, so the configuration change delivered to the
		// running editor carries the new orientation.
		editor.configurationChange();
		idle();

		ViewGroup root = (ViewGroup) editor.get().findViewById(R.id.mrsw_layout_activity_view);
		// penBars counts the PenToolbar children of the page layout; penBar and page keep the last
		// index of each kind, and -1 means none was found.
		int penBars = 0, penBar = -1, page = -1;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof PenToolbar) {
				penBars++;
				penBar = i;
			} else if (root.getChildAt(i) instanceof NoteEditorView) {
				page = i;
			}
		}
		// More than one toolbar would mean the rotation added a toolbar instead of keeping the
		// existing one.
		assertEquals(1, penBars);
		// A later child index draws above an earlier one, so the toolbar's index must be greater
		// than the page view's.
		assertTrue("pen toolbar at " + penBar + " is beneath the page at " + page, penBar > page);
	}

	/**
	 * Builds and sets up the viewer from the intent and blocks until the given page is shown;
	 * other test classes reuse it with the page they expect.
	 */
	static ActivityController<MrswActivityMain> show(Intent intent, final int page) throws Exception {
		ActivityController<MrswActivityMain> controller = Robolectric.buildActivity(MrswActivityMain.class, intent).setup();
		awaitPage(controller.get(), page);
		return controller;
	}

	/**
	 * Polls through SampleContent.await until the page number read from the page layout equals the
	 * wanted one, for example 2 after a fling from page 1.
	 */
	static void awaitPage(final Activity viewer, final int page) throws Exception {
		final View pages = viewer.findViewById(R.id.mrsw_layout_activity_view);
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SampleContent.pageShown(pages) == page;
			}
		});
	}

	/**
	 * Fires the bookmark action through the top toolbar's menu; performIdentifierAction returns
	 * false when no item with that id handled it, which fails the assertion.
	 */
	private static void bookmark(Activity viewer) {
		Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.mrsw_menu_top_toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.mrsw_action_bookmark, 0));
	}

	/**
	 * Opens the screen the viewer has just started, from the intent it started it with.
	 */
	private static <T extends Activity> T open(ShadowActivity shadow, Class<T> screen) throws Exception {
		// Each call takes the next recorded start, so consecutive opens consume the started
		// screens in order.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		// Null means the viewer started nothing for result; the message names the screen that was
		// expected.
		assertNotNull(screen.getSimpleName(), started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The viewer receives the screen's own start intent together with its result code and result
	 * data, as onActivityResult would on a device.
	 */
	private static void returnResult(ShadowActivity viewer, Activity screen) {
		assertTrue(screen.isFinishing());
		viewer.receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Taps the text shown: the nearest view around it that takes taps.
	 */
	private static void clickText(final Activity screen, final String text) throws Exception {
		// The one-element array lets the anonymous Callable hand the found view out to this
		// method.
		final View[] found = new View[1];
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = find(screen.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		View view = found[0];
		// Climbs from the text view to its first ancestor that has a click listener, for example
		// the list row that holds the text.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * Depth-first search in child order; it returns the first TextView whose text equals the given
	 * string, or null when none does.
	 */
	private static View find(View view, String text) {
		// contentEquals compares against the CharSequence itself, so styled text matches as well.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Taps the screen's tab where the tab strip draws it; the screen's pager then shows that tab.
	 */
	public static void tapTab(Activity screen, int index) throws InterruptedException {
		// The tab layout's first child is its tab strip, and the strip's children are the tab
		// views in index order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.mrsw_widget_tablayout)).getChildAt(0);
		View tab = strip.getChildAt(index);
		int[] at = new int[2];
		tab.getLocationInWindow(at);
		// The touch goes to the tab's centre in window coordinates; for a tab at (0,100) that is
		// 200x80, it lands at (100,140).
		float x = at[0] + tab.getWidth() / 2f;
		float y = at[1] + tab.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Dispatching through the decor view sends the touch down the window's hierarchy, as a
		// real touch would travel.
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// An UP 50 ms after the DOWN at the same point makes the gesture a tap rather than a long
		// press.
		screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// After idling, the pager must be showing the tapped index.
		assertEquals(index, ((ViewPager) screen.findViewById(R.id.mrsw_view_viewpager)).getCurrentItem());
	}

	/**
	 * Lets the screen's posted set-up steps and loads run.
	 */
	private static void idle() throws InterruptedException {
		// Ten rounds of 50 ms of looper time make 500 ms in all; the 10 ms real sleeps give
		// background loads time to post back before the next round.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * Clicks the drawer row whose view carries the entry's id, as DrawerMenu sets it.
	 */
	public static void clickDrawer(Activity viewer, int itemId) {
		// Only enabled rows are checked, and each row view is built fresh with getView to read its
		// id; the click passes that row, its position and its adapter id, as a user's click would.
		ListView list = (ListView) viewer.findViewById(R.id.mrsw_menu_drawer);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.isEnabled(i)) {
				View row = adapter.getView(i, null, list);
				if (row.getId() == itemId) {
					list.performItemClick(row, i, adapter.getItemId(i));
					return;
				}
			}
		}
		// Reached only when no enabled row carries the id.
		fail("no drawer entry " + itemId);
	}
}
