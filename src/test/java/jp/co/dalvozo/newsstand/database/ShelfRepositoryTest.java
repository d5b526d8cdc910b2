/*
 * Exercises the shelf storage against an issue catalog loaded from a local XML file, with no
 * server running. setUp gives the application to AppContext before the catalog loads, and each
 * test takes its Issue objects from that catalog by id before handing them to ShelfRepository. The
 * tests work through ShelfRepository, except one that reads the raw shelf row through the shelf
 * DAO. tearDown closes the static database connection after every test.
 */
package jp.co.dalvozo.newsstand.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.model.Issue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShelfRepositoryTest {
	private BookLibrary library;

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		library = BookLibrary.getInstance();
		// loadLibrary reports success as a boolean; asserting it stops the tests at once when the
		// catalog file cannot be read, rather than later on a missing issue.
		assertTrue(library.loadLibrary("stubs/standin/store/data/files/xml/hachimaruhero/IssueList.xml"));
	}

	@After
	public void tearDown() {
		ShelfRepository.closeDatabase();
	}

	@Test
	public void storesAndListsIssuesOfTheShelf() {
		ShelfRepository.addIssue(library.findItem("2019-01"), 16);
		ShelfRepository.addIssue(library.findItem("2019-02"), 64);

		ArrayList<String> ids = new ArrayList<>();
		for (Issue issue : ShelfRepository.getShelfIssues()) {
			ids.add(issue.getId());
		}
		assertTrue(ids.contains("2019-01") && ids.contains("2019-02"));
		// The purchase type read back is the number given to addIssue, here 16 for 2019-01.
		assertEquals(16, ShelfRepository.getPurchaseType("2019-01"));

		ShelfRepository.removeIssue("2019-01");
		assertFalse(ShelfRepository.hasShelfEntry("2019-01"));
		// Two issues were added and one removed, so a count of 1 holds only if the shelf was empty
		// when the test began.
		assertEquals(1, ShelfRepository.getShelfIssues().size());
	}

	@Test
	public void favoriteKeepsTheCacheDate() {
		ShelfRepository.addIssue(library.findItem("2019-01"), 16);
		// The detail screen's star marks the issue a favourite.
		ShelfRepository.updateFavorite("2019-01", true);
		assertTrue(ShelfRepository.isFavorite("2019-01"));

		// The row is read straight from the DAO, by the library's user token and the issue id, to
		// see the _cache_date column itself.
		Cursor c = BookDatabase.getShelfDao().queryByBookAndIssue(library.getUserToken(), "2019-01");
		try {
			assertTrue(c.moveToFirst());
			// The cache date stored by addIssue is the catalog item's updated value, and the
			// favourite update must leave it unchanged.
			assertEquals(library.findItem("2019-01").getUpdated(), c.getString(c.getColumnIndex("_cache_date")));
		} finally {
			c.close();
		}
	}

	@Test
	public void changedDigitalIdPasswordIsSaved() {
		ShelfRepository.saveSubscriptionAccount("member01", "old secret");
		ShelfRepository.saveSubscriptionAccount("member01", "new secret");

		// A second save for the same account replaces the password instead of adding a record, so
		// exactly one account is listed.
		assertEquals("new secret", ShelfRepository.getSubscriptionAccount("member01").getPassword());
		assertEquals(1, ShelfRepository.getSubscriptionAccounts().size());
	}

	@Test
	public void databaseWorksAgainAfterItWasClosed() {
		ShelfRepository.addIssue(library.findItem("2019-01"), 1);
		ShelfRepository.closeDatabase();

		// After closeDatabase the next query opens the database again, and the row written before
		// the close is still found.
		assertTrue(ShelfRepository.hasShelfEntry("2019-01"));
	}
}
