package jp.co.dalvozo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.dialog.ViewerSettingsDialog;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.viewer.SampleContent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MrswActivityMainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void drawerOpensTheScreensAndTheirResultsMoveTheReader() throws Exception {
		MrswActivityMain viewer = show(SampleContent.open(folder.getRoot(), null), 1).get();
		ShadowActivity shadow = shadowOf(viewer);

		// A search hit takes the reader to its page.
		clickDrawer(viewer, 101);
		Activity search = open(shadow, MrswActivitySearch.class);
		((SearchView) search.findViewById(R.id.mrsw_widget_searchview)).setQuery("lighthouse", true);
		clickText(search, "A lighthouse stands on the second page.");
		returnResult(shadow, search);
		awaitPage(viewer, 2);

		// So does a chapter picked in the navigation.
		clickDrawer(viewer, 502);
		Activity navigation = open(shadow, MrswActivityNavigation.class);
		assertEquals(4, navigation.getIntent().getBundleExtra("args").getInt("pagerCount"));
		clickText(navigation, "Sound");
		returnResult(shadow, navigation);
		awaitPage(viewer, 3);

		clickDrawer(viewer, 203);
		open(shadow, MrswActivityEdit.class);
		assertEquals(3, AnnotationSession.getInstance().getMode());

		// Crop is offered only with a share template, which nothing here sets, so its drawer
		// entry is reported the way the drawer reports one.
		View crop = new View(viewer);
		crop.setId(301);
		viewer.onItemClick((ListView) viewer.findViewById(R.id.mrsw_menu_drawer), crop, 0, 0);
		open(shadow, CropActivity.class);

		clickDrawer(viewer, 701);
		open(shadow, MrswActivityHelp.class);

		clickDrawer(viewer, 601);
		idle();
		assertNotNull(viewer.getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG));
		// The settings report turning pages by tap; the tap areas then turn the pages.
		Bundle tapTurning = new Bundle();
		tapTurning.putInt("type", 400);
		tapTurning.putInt("action", 1001);
		tapTurning.putBoolean("enabled", true);
		viewer.onDialogResult(tapTurning, Dialog.BUTTON_POSITIVE);
		assertTrue(LibraryManager.getInstance().getViewerPreferences().isTurningPageOnTapEnabled());
		viewer.findViewById(R.id.mrsw_view_left_or_top).performClick();
		assertEquals("2", ContentCacheManager.getCachePath(viewer, SampleContent.CONTENT_ID));
		tapTurning.putBoolean("enabled", false);
		viewer.onDialogResult(tapTurning, Dialog.BUTTON_POSITIVE);
		assertNull(viewer.findViewById(R.id.mrsw_view_left_or_top));
	}

	@Test
	public void readingPositionAndBookmarksAreStoredInTheDatabase() throws Exception {
		Intent intent = SampleContent.open(folder.getRoot(), null);
		ActivityController<MrswActivityMain> first = show(intent, 1);
		MrswActivityMain viewer = first.get();
		assertEquals("1", ContentCacheManager.getCachePath(viewer, SampleContent.CONTENT_ID));

		viewer.onFlingNext(0);
		awaitPage(viewer, 2);
		assertEquals("2", ContentCacheManager.getCachePath(viewer, SampleContent.CONTENT_ID));

		bookmark(viewer);
		assertEquals("[1]", ContentCacheManager.getValidPageNumbers(viewer, SampleContent.CONTENT_ID).toString());
		viewer.onBackPressed();
		Intent result = shadowOf(viewer).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertTrue(result.getBooleanExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", false));
		first.pause().stop().destroy();

		// Opened again, the viewer starts at page 2, and a second tap removes its bookmark.
		MrswActivityMain again = show(SampleContent.open(folder.newFolder(), null), 2).get();
		bookmark(again);
		assertTrue(ContentCacheManager.getValidPageNumbers(again, SampleContent.CONTENT_ID).isEmpty());
	}

	static ActivityController<MrswActivityMain> show(Intent intent, final int page) throws Exception {
		ActivityController<MrswActivityMain> controller = Robolectric.buildActivity(MrswActivityMain.class, intent).setup();
		awaitPage(controller.get(), page);
		return controller;
	}

	static void awaitPage(final Activity viewer, final int page) throws Exception {
		final View pages = viewer.findViewById(R.id.mrsw_layout_activity_view);
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SampleContent.pageShown(pages) == page;
			}
		});
	}

	private static void bookmark(Activity viewer) {
		Toolbar toolbar = (Toolbar) viewer.findViewById(R.id.mrsw_menu_top_toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.mrsw_action_bookmark, 0));
	}

	/**
	 * Opens the screen the viewer has just started, from the intent it started it with.
	 */
	private static <T extends Activity> T open(ShadowActivity shadow, Class<T> screen) throws Exception {
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertNotNull(screen.getSimpleName(), started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
		idle();
		return activity;
	}

	private static void returnResult(ShadowActivity viewer, Activity screen) {
		assertTrue(screen.isFinishing());
		viewer.receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Taps the text shown: the nearest view around it that takes taps.
	 */
	private static void clickText(final Activity screen, final String text) throws Exception {
		final View[] found = new View[1];
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = find(screen.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		View view = found[0];
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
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
	 * Lets the screen's posted set-up steps and loads run.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * Clicks the drawer row whose view carries the entry's id, as DrawerMenu sets it.
	 */
	static void clickDrawer(Activity viewer, int itemId) {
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
		fail("no drawer entry " + itemId);
	}
}
