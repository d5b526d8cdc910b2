/*
 * Shows a tabbed navigation screen for the open book, with tabs for thumbnails, chapters,
 * bookmarks and notes. onCreate reads the "args" bundle and then posts cancelToast, which posts
 * setupViewPager, which posts restoreCurrentItem, so each step runs on a later turn of the
 * handler's loop. NavigationPagerAdapter builds the tab fragments by index and keeps references to
 * three of them so configuration changes can resize their columns. Selecting a tab ends the
 * current EventLogger menu entry and starts one named for the new index. A bundle arriving through
 * onBundleReceived becomes the activity result and closes the screen.
 */
package jp.co.dalvozo.library;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.navigation2.BookmarkListFragment;
import jp.co.dalvozo.navigation2.ChapterListFragment;
import jp.co.dalvozo.navigation2.NoteListFragment;
import jp.co.dalvozo.navigation2.SheetListFragment;

public class MrswActivityNavigation extends BaseActivity implements
		ViewTreeObserver.OnGlobalLayoutListener, ThumbnailHelper.BundleCallback {
//==================================================
//■ static values
//--------------------------------------------------
	private final static String TAG = MrswActivityNavigation.class.getSimpleName();

//==================================================
//■ member values
//--------------------------------------------------
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Tab index to open, taken from the intent and applied by both restoreCurrentItem and the
	 * first onGlobalLayout.
	 */
	private int position;
	private NavigationPagerAdapter pagerAdapter;
	/**
	 * Replaced in onCreate, where a missing key yields 0, not -1. It is handed to the thumbnail
	 * and bookmark tabs as their "position".
	 */
	private int sheetNumber = -1;

//==================================================
//■ command methods
//--------------------------------------------------
	@Override
	protected void setResultAndFinish(Bundle args) {
		super.setResultAndFinish(args);

		EventLogger.logMenuEnd(getApplicationContext(), null, false);
		finish();
	}

//==================================================
//■ BundleCallbackインタフェースの実装
//--------------------------------------------------
	@Override
	public void onBundleReceived(Bundle args) {
		// A bundle from the thumbnail helper is the chosen target; it is returned to the caller as
		// the result.
		setResultAndFinish(args);
	}
	
//==================================================
//■ initializing methods
//--------------------------------------------------
	protected void cancelToast() {
		// Sets the title and back indicator, then posts setupViewPager so the pager is built on a
		// later turn after this bar setup.
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.mrsw_activity_title_navigation);
			bar.setHomeAsUpIndicator(ColorHelper.tintDrawable(getApplicationContext(), R.drawable.mrsw_menu_back));
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setElevation(0.0F);
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupViewPager();
			}
		});
	}

	protected void setupViewPager() {
		// The adapter is created even when the pager view is missing, so onConfigurationChanged
		// still has one to call.
		pagerAdapter = new NavigationPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.mrsw_view_viewpager);
		if (viewPager != null) {
			viewPager.setAdapter(pagerAdapter);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Each page change closes the previous tab's log entry and opens one named by
					// EventLogger.panelName for the new index.
					EventLogger.logMenuEnd(getApplicationContext(), null, false);
					EventLogger.logMenuStart(getApplicationContext(), EventLogger.panelName(position));
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		
			tabLayout = (TabLayout) findViewById(R.id.mrsw_widget_tablayout);
			if (tabLayout != null) {
				// Raises the tab bar above its sibling views in drawing order.
				tabLayout.bringToFront();
				tabLayout.setupWithViewPager(viewPager);
				// The tab bar is not measured yet, so selecting the start tab is deferred to
				// onGlobalLayout.
				tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}

		// Posted after the adapter is attached, so setCurrentItem has pages to choose from.
		handler.post(new Runnable() {
			@Override
			public void run() {
				restoreCurrentItem();
			}
		});
	}

	protected void restoreCurrentItem() {
		// Needs viewPager set by setupViewPager. The start log uses the pager's actual current
		// item; for example, a position past the last tab is clamped.
		viewPager.setCurrentItem(position);
		EventLogger.logMenuStart(getApplicationContext(), EventLogger.panelName(viewPager.getCurrentItem()));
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
		// Column sizes are pushed to the tab fragments before the base class handles the change.
		pagerAdapter.applyConfiguration(newConfig);
		super.onConfigurationChanged(newConfig);

	}

//==================================================
//■ life cycle
//--------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mrsw_common_tab_pager);

		// The intent must carry an "args" bundle; getInt returns 0 for any key it lacks.
		Bundle bundle = getIntent().getBundleExtra("args");
		this.sheetNumber = bundle.getInt("sheetNumber");
		this.position = bundle.getInt("position");

		// Posting lets onCreate return before the bar and pager are configured.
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
			// Focus can arrive before the posted setupViewPager has run, when viewPager is still
			// null.
			if (viewPager != null) {
				EventLogger.logMenuStart(getApplicationContext(), EventLogger.panelName(viewPager.getCurrentItem()));
			}
		} else {
			EventLogger.logMenuEnd(getApplicationContext(), null, true);
		}
	}

//==================================================
//■ loaded callback
//--------------------------------------------------
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onGlobalLayout() {
		// Jumps without animation and moves the tab indicator to match. The listener is then
		// removed so later layouts do not reset a tab the user picked.
		viewPager.setCurrentItem(position, false);
		tabLayout.setScrollPosition(position, 0.0f, true);

		DeviceUtils.removeOnGlobalLayoutListener(tabLayout.getViewTreeObserver(), this);
	}

//==================================================
//■ adapter class
//--------------------------------------------------
	class NavigationPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The tab count comes from the intent. For example, 2 shows only thumbnails and chapters;
		 * getItem handles indexes 0 to 3.
		 */
		private final int pagerCount;
		/**
		 * These fields are set only inside getItem. FragmentPagerAdapter skips getItem for
		 * fragments the manager already holds, so they can stay null after recreation, which is
		 * why every use is null-checked.
		 */
		private SheetListFragment thumbnailsFragment;
		private NoteListFragment notesFragment;
		private BookmarkListFragment bookmarksFragment;

		/**
		 * Clears the cache of each tab that exists so the tab redraws at the new size.
		 */
		private final Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (NavigationPagerAdapter.this.thumbnailsFragment != null) {
					NavigationPagerAdapter.this.thumbnailsFragment.clearCache();
				}
				if (NavigationPagerAdapter.this.bookmarksFragment != null) {
					NavigationPagerAdapter.this.bookmarksFragment.clearCache();
				}
				if (NavigationPagerAdapter.this.notesFragment != null) {
					NavigationPagerAdapter.this.notesFragment.clearCache();
				}
			}
		};

		NavigationPagerAdapter(FragmentManager fm) {
			super(fm);
			pagerCount = MrswActivityNavigation.this.getIntent()
					.getBundleExtra("args")
					.getInt("pagerCount");
		}

		@Override
		public int getCount() {
			return pagerCount;
		}

		private void applyConfiguration(Configuration config) {
			// The screen size class is used directly as the column count, and the thumbnail width
			// is derived from it.
			int columnCount = DisplayUtils.getScreenSizeClass(config);
			int columnWidth = ThumbnailHelper.calculateThumbnailWidth(MrswActivityNavigation.this, columnCount);
			if (thumbnailsFragment != null) {
				thumbnailsFragment.updateColumns(columnCount, columnWidth);
			}
			if (bookmarksFragment != null) {
				bookmarksFragment.updateColumns(columnCount, columnWidth);
			}
			if (notesFragment != null) {
				// The notes tab takes only a width, not a column count.
				notesFragment.updateThumbnails(columnWidth);
			}
			// Called from onConfigurationChanged on the UI thread, so the refresh runs at once.
			runOnUiThread(refreshRunnable);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			switch (position) {
			case 0:
				// The thumbnail tab gets the book's page count and the current sheet to mark.
				args.putInt("sheetCount", controller.getBookSession().getPageCount());
				args.putInt("position", sheetNumber);
				thumbnailsFragment = SheetListFragment.newInstance(args);
				return thumbnailsFragment;
			case 1:
				return ChapterListFragment.newInstance();
			case 2:
				args.putInt("position", sheetNumber);
				bookmarksFragment = BookmarkListFragment.newInstance(args);
				return bookmarksFragment;
			case 3:
				notesFragment = NoteListFragment.newInstance();
				return notesFragment;
			}

			// Indexes outside 0 to 3 have no fragment.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.mrsw_navigation_section_thumbnails);
			case 1:
				return getString(R.string.mrsw_navigation_section_chapters);
			case 2:
				return getString(R.string.mrsw_navigation_section_bookmarks);
			case 3:
				return getString(R.string.mrsw_navigation_section_notes);
			}

			return "";
		}
	}

}
