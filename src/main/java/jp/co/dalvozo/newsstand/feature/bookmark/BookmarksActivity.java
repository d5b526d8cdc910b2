/*
 * Hosts the bookmark list on a toolbar screen and keeps a handle to its fragment so layout changes
 * can be passed on. On creation it installs the toolbar with an up arrow. On a configuration
 * change it recomputes the column count and thumbnail width and pushes them into the fragment.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class BookmarksActivity extends MainBaseActivity {
	private static final String TAG = "BookmarksActivity";

	private BookmarksFragment bookmarksFragment;

	private static Intent createIntent(Context context) {
		return new Intent(context, BookmarksActivity.class);
	}

	public static void start(Activity activity) {
		activity.startActivity(createIntent(activity));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_actionbar);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.feature_bookmarks);
		}

		// The fragment is added only when there is no saved state; on a restore the field is
		// taken from the fragment manager.
		if (savedInstanceState == null) {
			bookmarksFragment = BookmarksFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, bookmarksFragment)
					.commit();
		} else {
			bookmarksFragment = (BookmarksFragment)getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The column count is derived from the incoming configuration, and the thumbnail width is
		// then computed from that count.
		int columnCount = LayoutUtils.getColumnCount(newConfig);
		int thumbnailSize = ThumbnailHelper.calculateThumbnailWidth(this, columnCount);

		// applyLayout updates the span count, span lookup and placeholder; refresh then rebinds
		// the items so thumbnails are requested at the new width.
		bookmarksFragment.applyLayout(columnCount, thumbnailSize);
		bookmarksFragment.refresh();

		super.onConfigurationChanged(newConfig);
	}
}
