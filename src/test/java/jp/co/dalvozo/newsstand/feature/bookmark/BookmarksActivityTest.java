/*
 * Tests the bookmark list against data written the way the viewer writes it: an issue added to the
 * shelf and a page bookmark inserted in the cache database. setUp starts the local store, closes
 * the static cache database so that inserts reach this test's app data, and initialises the app
 * state holder. Each test then builds BookmarksActivity and waits until the list has laid out two
 * rows: the issue's section and the bookmark.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.dalvozo.library.cache.CacheDatabase;
import jp.co.dalvozo.library.database.Bookmark;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;
import standin.store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
	private StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalStore.start();
		// The database connection is static; each test has its own app data and bookmarks.
		CacheDatabase.close();
		// The state holder is initialised before every test; the first test reads the app's
		// current data after its tap.
		AppApplication.getStateHolder().initialize();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A page bookmarked in the viewer is listed under its issue, and a tap opens the issue there.
	 */
	@Test
	public void bookmarksOfTheShelfListAndOpen() {
		bookmarkPage12OfTheShelfIssue();

		BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.widget_recyclerview);
		LocalStore.idleUntil("no bookmarks listed", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				// Row 0 is the section of issue 2019-01 and row 1 is its page-12 bookmark. The
				// wait counts laid-out children, not the adapter's items, because the rows are
				// then read as views.
				return list.getChildCount() == 2;
			}
		});
		// The section row shows the issue's title from the catalog, not its id.
		assertEquals("January 2019", ((TextView) list.getChildAt(0).findViewById(R.id.text_section_name)).getText().toString());
		assertEquals("p12", ((TextView) list.getChildAt(1).findViewById(R.id.text_page_number)).getText().toString());

		// The click goes to the page image inside the bookmark row, after which the app's current
		// data must be issue 2019-01.
		list.getChildAt(1).findViewById(R.id.image_page).performClick();
		assertEquals("2019-01", AppApplication.getCurrentData().getId());
	}

	/**
	 * Restored from saved state, the activity still handles a rotation and keeps the bookmark listed.
	 */
	@Test
	public void rotationAfterRestoreRelaysOutTheBookmarks() {
		bookmarkPage12OfTheShelfIssue();

		Bundle saved = new Bundle();
		// The first activity runs its whole life and saves its state into saved. Only that bundle
		// carries over to the second activity.
		Robolectric.buildActivity(BookmarksActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
		ActivityController<BookmarksActivity> restored = Robolectric.buildActivity(BookmarksActivity.class).setup(saved);
		Configuration land = new Configuration(restored.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The rotation is applied to the restored activity, so both restoring and relaying out
		// happen before the list is checked.
		restored.configurationChange(land);

		final RecyclerView list = (RecyclerView) restored.get().findViewById(R.id.widget_recyclerview);
		LocalStore.idleUntil("no bookmarks listed", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				return list.getChildCount() == 2;
			}
		});
		assertEquals("p12", ((TextView) list.getChildAt(1).findViewById(R.id.text_page_number)).getText().toString());
	}

	/** Puts issue 2019-01 on the shelf with its page 12 bookmarked, as the viewer does. */
	private static void bookmarkPage12OfTheShelfIssue() {
		// The issue goes on the shelf with purchase type 16, and the bookmark's content id 2019-01
		// ties the bookmark to that issue.
		ShelfRepository.addIssue(BookLibrary.getInstance().findItem("2019-01"), 16);
		Bookmark bookmark = new Bookmark();
		bookmark.setContentId("2019-01");
		bookmark.setPageId("p12");
		bookmark.setPageNumber(12);
		bookmark.setPageImage("page12.png");
		bookmark.setType(1);
		bookmark.setValidity(1);
		// The DAO is reached through the application. Because setUp closed the database, this call
		// opens it on the current test's data.
		CacheDatabase.getPageDao(RuntimeEnvironment.getApplication()).insert(bookmark);
	}
}
