/*
 * Runs a text search over the open book, with a SearchView in the action bar and two result tabs:
 * a page list and a thumbnail grid. onCreate posts cancelToast, which builds the bar's search view
 * and posts setupViewPager, which posts applyInitialQuery. A submitted query goes to runSearch,
 * which cancels any earlier TextSearchTask, clears both tabs and starts a new task. That task's
 * listener passes each batch of results to SearchPagerAdapter and shows a toast with the total
 * when it finishes. Choosing a result delivers a bundle through onBundleReceived, which becomes
 * the activity result.
 */
package jp.co.dalvozo.library;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import jp.co.dalvozo.common.listener.SearchListener;
import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.InputMethodUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.common.task.TextSearchTask;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.StringMap;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.search.ui.PageListFragment;
import jp.co.dalvozo.search.ui.SearchResultGridFragment;

public class MrswActivitySearch extends BaseActivity implements ThumbnailHelper.BundleCallback {
//==================================================
//■ static values
//--------------------------------------------------
	private final static String TAG = MrswActivitySearch.class.getSimpleName();
	
//==================================================
//■ member values
//--------------------------------------------------
	private SearchView searchView;
	private ViewPager viewPager;
	private SearchPagerAdapter pagerAdapter;
	/**
	 * The running search, or null when idle. Listeners compare against it so that callbacks from a
	 * replaced task are ignored.
	 */
	private TextSearchTask searchTask;
	/**
	 * Set on submit so the focus loss that follows does not log a menu end; cleared when focus
	 * returns.
	 */
	private boolean searchSubmitted = false;

//==================================================
//■ command methods
//--------------------------------------------------
	private void runSearch(String query) {
		// Stop a search that is still running before starting another.
		if (searchTask != null) {
			// cancel(false) does not interrupt the old task; anything it still reports is dropped
			// by the ownTask check in its listener.
			searchTask.cancel(false);
			searchTask = null;
		}
		// クエリを保存
		controller.setCustomSearchUrl(query);
		// Must be set before the keyboard is hidden below, in case that move takes focus from the
		// window.
		searchSubmitted = true;
		// 検索結果の初期化
		pagerAdapter.clearResults();
		// キーボードを隠す
		InputMethodUtils.hideSoftInput(getApplicationContext(), searchView);
		// ログの出力(検索の開始)
		EventLogger.logSearch(getApplicationContext(), 65, query);
		// 検索の開始
		String bookId = controller.getBookIdOrDefault();
		StringMap sheetManifest = controller.getBook();
		// Without a loaded book no task starts, and the user sees the no-match message.
		if (sheetManifest != null) {
			PageInfo session = controller.getBookSession();
			// The listener is built before the task exists, so it captures this one-slot array,
			// which is filled right after construction.
			final TextSearchTask[] ownTask = new TextSearchTask[1];
			SearchListener listener = new SearchListener() {
				// A running total across batches; for example, batches of 3 and 2 results give a
				// final toast of "5".
				private int matchCount = 0;

				@Override
				public void onSearchResults(Pair<String, ArrayList<String>> pair, ArrayList<SearchResultText> items) {
					if (searchTask != ownTask[0]) {
						return;
					}
					pagerAdapter.updateResults(pair, items);
					matchCount += items.size();
				}

				@Override
				public void onStatus(int status) {
					if (searchTask != ownTask[0]) {
						return;
					}
					// Status 0 leads to the match count or no-match toast; any other value shows
					// the common error.
					if (status == 0) {
						if (matchCount != 0) {
							showToastMessage(getString(R.string.mrsw_search_message_format_matches_found,
									String.valueOf(matchCount)));
						} else {
							showToastResource(R.string.mrsw_search_message_no_matches);
						}
					} else {
						showToastResource(R.string.mrsw_message_common_error);
					}
					// Marks the screen idle so a later runSearch or close has nothing to cancel.
					searchTask = null;
				}
			};

			searchTask = new TextSearchTask(bookId, sheetManifest, session, listener);
			ownTask[0] = searchTask;
			// The query is passed as the task's execution argument; the session and manifest were
			// passed through the constructor.
			HttpUtils.executeParallel(searchTask, query);
		} else {
			showToastResource(R.string.mrsw_search_message_no_matches);
		}
	}

//==================================================
//■ command methods
//--------------------------------------------------
	@Override
	protected void setResultAndFinish(Bundle args) {
		super.setResultAndFinish(args);
		
		// ログの出力(検索メニュー終了)
		EventLogger.logMenuEnd(getApplicationContext(), null, false);
		// 検索Taskの終了
		if (searchTask != null) {
			searchTask.cancel(false);
			searchTask = null;
		}
		// Activityの終了
		finish();
	}

//==================================================
//■ BundleCallbackインタフェースの実装
//--------------------------------------------------
	@Override
	public void onBundleReceived(Bundle args) {
		setResultAndFinish(args);
	}

//==================================================
//■ initializing methods
//--------------------------------------------------
	protected void cancelToast() {
		// バーの設定
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setHomeAsUpIndicator(ColorHelper.tintDrawable(getApplicationContext(), R.drawable.mrsw_menu_back));
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setElevation(0.0F);

			// サーチビュー
			LayoutInflater li = getLayoutInflater();
			// Inflated with no parent, so its size comes from the LayoutParams given to
			// setCustomView.
			View searchContainer = li.inflate(R.layout.mrsw_widget_searchview, null, false);
			searchView = (SearchView) searchContainer.findViewById(R.id.mrsw_widget_searchview);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					runSearch(query);
					// Returning false leaves the SearchView's own submit handling in place as
					// well.
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Each edit clears the shown results, so the tabs never show hits for text
					// that is no longer in the box.
					pagerAdapter.clearResults();
					return false;
				}
			});
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						// findFocus gives the focused inner text field, which is the view the
						// input method must target.
						showKeyboard(v.findFocus());
					}
				}

				private void showKeyboard(View v){
					InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					if(im != null){
						im.showSoftInput(v, 0);
					}
				}
			});
			
			// MATCH_PARENT makes the search field fill the custom area of the bar.
			bar.setCustomView(searchContainer, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			bar.setDisplayShowCustomEnabled(true);
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupViewPager();
			}
		});
	}

	protected void setupViewPager() {
		// The adapter exists before the pager lookup, so updateLayout and clearResults have a
		// target even without the pager view.
		pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.mrsw_view_viewpager);
		if (viewPager != null) {
			viewPager.setAdapter(pagerAdapter);
			
			TabLayout tabLayout = (TabLayout) findViewById(R.id.mrsw_widget_tablayout);
			if (tabLayout != null) {
				tabLayout.bringToFront();
				tabLayout.setupWithViewPager(viewPager);
			}
			viewPager.setCurrentItem(0);
		}

		// Posted one more turn so the pager can populate its fragments before a query is submitted
		// into them.
		handler.post(new Runnable() {
			@Override
			public void run() {
				applyInitialQuery();
			}
		});
	}

	/**
	 * Picks the start query. A non-empty "queryText" in the intent wins. With no "args" bundle,
	 * the query last saved by runSearch is used. If args exist but the text is empty, there is no
	 * fallback. Both query paths submit through setQuery(..., true), which reaches runSearch. With
	 * no query, the field gets focus and the keyboard opens.
	 */
	protected void applyInitialQuery() {
		Bundle args = getIntent().getBundleExtra("args");
		if (args != null) {
			String initialQuery = args.getString("queryText");
			if (!TextUtils.isEmpty(initialQuery)) {
				searchView.setQuery(initialQuery, true);
				return;
			}
		} else {
			String query = controller.getCustomSearchUrl();
			if (!TextUtils.isEmpty(query)) {
				searchView.setQuery(query, true);
				return;
			}
		}
		searchView.requestFocus();
		InputMethodUtils.showSoftInput(getApplicationContext(), searchView.findFocus(), controller.mediumAnimDuration);
	}

//==================================================
//■ overrided methods
//--------------------------------------------------
	@Override
	public void onBackPressed() {
		setResultAndFinish(null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		pagerAdapter.updateLayout(newConfig);
		super.onConfigurationChanged(newConfig);
	}

//==================================================
//■ life cycle
//--------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mrsw_common_tab_pager);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				cancelToast();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
//--------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			EventLogger.logMenuStart(getApplicationContext(), "search");
			// Resetting here means only a loss that directly follows a submit is skipped.
			searchSubmitted = false;
		} else if (!searchSubmitted) {
			EventLogger.logMenuEnd(getApplicationContext(), null, true);
		}
	}

//==================================================
//■ adapter class
//--------------------------------------------------
	class SearchPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Set in getItem and used unchecked by every update method below, so both tabs must have
		 * been created first.
		 */
		private PageListFragment listFragment;
		private SearchResultGridFragment thumbnailFragment;

		private final Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				listFragment.refresh();
				thumbnailFragment.refresh();
			}
		};

		SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		private int getSpanCount() {
			// Reads the current configuration at fragment creation time; later changes arrive
			// through updateLayout.
			return getColumnCount(getResources().getConfiguration());
		}

		protected int getColumnCount(Configuration config) {
			return DisplayUtils.getScreenSizeClass(config);
		}
		
		@Override
		public int getCount() {
			return 2;
		}
	
		@Override
		public Fragment getItem(int pos) {
			Bundle args = new Bundle();
			switch (pos) {
			case 0:
				listFragment = PageListFragment.newInstance();
				return listFragment;
			case 1:
				// The grid takes its starting column count at creation.
				args.putInt("spanCount", getSpanCount());
				thumbnailFragment = SearchResultGridFragment.newInstance(args);
				return thumbnailFragment;
			}

			return null;
		}
	
		public void updateResults(Pair<String, ArrayList<String>> pair, ArrayList<SearchResultText> items) {
			listFragment.setItems(items);
			// The list receives the batch's text items, and the grid receives the pair for that
			// batch.
			thumbnailFragment.addResult(pair);
			
			// runOnUiThread runs the refresh at once on the UI thread and otherwise queues it
			// there, so result callbacks from any thread redraw safely.
			runOnUiThread(refreshRunnable);
		}
		
		public void updateLayout(Configuration config) {
			int columnCount = getColumnCount(config);
			int columnWidth = ThumbnailHelper.calculateThumbnailWidth(MrswActivitySearch.this, columnCount);
			// The list needs only the thumbnail width, while the grid also needs the column count.
			listFragment.updateLayout(columnWidth);
			thumbnailFragment.updateColumns(columnCount, columnWidth);
	
			runOnUiThread(refreshRunnable);
		}
	
		@Override
		public CharSequence getPageTitle(int pos) {
			switch (pos) {
			case 0:
				return getString(R.string.mrsw_search_section_list_view);
			case 1:
				return getString(R.string.mrsw_search_section_thumbnail_view);
			}
	
			return "";
		}
	
		public void clearResults() {
			listFragment.clearItems();
			// Both tabs are emptied together so the list and grid never disagree.
			thumbnailFragment.clearResults();
	
			runOnUiThread(refreshRunnable);
		}
	}
}
