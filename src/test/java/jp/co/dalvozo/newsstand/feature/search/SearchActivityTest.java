/*
 * Runs the search screens with the local store running. The store test switches the search screen
 * to its second tab and submits a query. It then taps the one issue found, takes the started
 * details intent, builds the unowned details screen from it, and waits for that screen's page and
 * result lists. The owned test builds the owned details screen from a hand-made bundle and checks
 * the action bar and that both lists exist. list finds a fragment's RecyclerView by fragment
 * class, and storeList applies it to the store tab's fragment.
 */
package jp.co.dalvozo.newsstand.feature.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.newsstandhachimaruhero.R;
import standin.store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalStore.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The store search asks the server about each back issue; the one whose text holds the words
	 * opens its pages (thumbnails) and the places of the words (list).
	 */
	@Test
	public void storeSearchFindsIssuesAndTheirPages() {
		final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.view_viewpager)).setCurrentItem(1);
		// The store tab's fragment may have no view right after the page change, so the test waits
		// for its list before searching.
		LocalStore.idleUntil("store tab not shown", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				return storeList(activity) != null;
			}
		});
		((SearchView) activity.findViewById(R.id.widget_searchview)).setQuery("city", true);
		// setQuery with submit true sends the search. The wait needs one item in the adapter and
		// also one laid-out row, because the click below goes to a child view.
		LocalStore.idleUntil("no issue found", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				return storeList(activity).getAdapter().getItemCount() == 1 && storeList(activity).getChildCount() == 1;
			}
		});

		storeList(activity).getChildAt(0).performClick();
		// Robolectric records the started activity instead of opening it, and the intent's bundle
		// carries the issue id and the search words.
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnownedSearchDetailsActivity.class.getName(), details.getComponent().getClassName());
		Bundle args = details.getBundleExtra("bundle");
		assertEquals("2018-12", args.getString("issueId"));
		assertEquals("city", args.getString("SearchWords"));

		final UnownedSearchDetailsActivity screen = Robolectric.buildActivity(UnownedSearchDetailsActivity.class, details).setup().get();
		LocalStore.idleUntil("no pages listed", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				// Each list must show two rows: the issue's pages, and the places where the words
				// occur.
				return list(screen, SearchPagesFragment.class).getChildCount() == 2 && list(screen, SearchResultFragment.class).getChildCount() == 2;
			}
		});
		// The first result row's text is an excerpt ending just after the word, and it is compared
		// exactly.
		assertEquals("h the old city.",
				((TextView) list(screen, SearchResultFragment.class).getChildAt(0).findViewById(R.id.mrsw_text_result)).getText().toString());
	}

	/**
	 * The details of an issue on the shelf show its title and words, and both lists.
	 */
	@Test
	public void ownedIssueDetailsOpen() {
		// The state holder is initialised before the owned screen is built, as in the bookmark
		// tests.
		AppApplication.getStateHolder().initialize();
		Bundle args = new Bundle();
		args.putString("issueId", "2019-01");
		args.putString("issueTitle", "January 2019");
		args.putString("url", "http://localhost/files/mcm/2019-01/");
		args.putString("SearchWords", "city");
		args.putInt("spine", 0);
		// The extras travel inside a Bundle under the key "bundle", the same shape the store
		// search hands to the unowned screen.
		final OwnedSearchDetailsActivity screen = Robolectric.buildActivity(OwnedSearchDetailsActivity.class,
				new Intent().putExtra("bundle", args)).setup().get();
		LocalStore.idleUntil("lists not shown", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				// Only the presence of both lists is checked, not their rows.
				return list(screen, PageSearchFragment.class) != null && list(screen, WordSearchFragment.class) != null;
			}
		});
		assertEquals("January 2019", screen.getSupportActionBar().getTitle().toString());
		assertEquals("city", screen.getSupportActionBar().getSubtitle().toString());
	}

	private static RecyclerView list(FragmentActivity activity, Class<?> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment) && fragment.getView() != null) {
				View view = fragment.getView();
				// A fragment whose root view is the RecyclerView returns that view. Otherwise the
				// list with id widget_recyclerview is looked up inside the root, and a missing one
				// casts to null.
				return (RecyclerView) (view instanceof RecyclerView ? view : view.findViewById(R.id.widget_recyclerview));
			}
		}
		// The result is null when no fragment of the type exists or none has a view yet, and
		// callers wait on that.
		return null;
	}

	private static RecyclerView storeList(SearchActivity activity) {
		return list(activity, SearchFragment2.class);
	}
}
