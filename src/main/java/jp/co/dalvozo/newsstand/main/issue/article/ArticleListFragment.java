/*
 * Shows the articles of the issue named by the "issueId" argument as a grid, or an empty-state
 * message when the issue has none. onCreateView inflates the list layout and places the message
 * layout inside its emptyView frame. onViewCreated then calls reloadContent, which decides which
 * of the two to show. reloadContent keeps the grid's layout manager in a field, so
 * onConfigurationChanged can change the column count in place.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.ContentFragment;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public class ArticleListFragment extends ContentFragment {

	/**
	 * Null until reloadContent finds articles; each reload replaces it together with the adapter.
	 */
	private GridLayoutManager layoutManager;

	private ResultCallback listener;

	public static ArticleListFragment newInstance(Bundle args) {
		ArticleListFragment fragment = new ArticleListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void reloadContent() {
		View rootView = getView();
		if (rootView != null) {
			// The parent name is only handed on to the adapter, along with the listener for item
			// actions.
			String issueId = getArguments().getString("issueId");
			String parentName = getArguments().getString("parentName");

			// Each branch sets the visibility of both views, so a reload can switch from empty to
			// list or back.
			if (BookLibrary.getInstance().hasArticles(issueId)) {
				rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
				rootView.findViewById(R.id.widget_recyclerview).setVisibility(View.VISIBLE);

				ArticleAdapter adapter = new ArticleAdapter(issueId, parentName, listener);
				// The column count comes from the current orientation, and onConfigurationChanged
				// keeps it in step afterwards.
				int columnCount = LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration());
				layoutManager = new GridLayoutManager(getActivity(), columnCount);
				RecyclerView recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.widget_recyclerview);
				recyclerView.setAdapter(adapter);
				recyclerView.setLayoutManager(layoutManager);
				recyclerView.setItemAnimator(new DefaultItemAnimator());
			} else {
				rootView.findViewById(R.id.widget_recyclerview).setVisibility(View.GONE);
				rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
				((TextView) rootView.findViewById(R.id.empty_view_text)).setText(R.string.message_empty_purchase_item);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof MainBaseActivity) {
			listener = (ResultCallback) context;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a grid that was built gets a new span count; in the empty state there is nothing to
		// resize.
		if (layoutManager != null) {
			int columnCount = LayoutUtils.getColumnCountForOrientation(newConfig);
			layoutManager.setSpanCount(columnCount);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);

		// Inflated without attaching and then added to the emptyView frame, so that frame must
		// exist in the list layout.
		View emptyView = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
		((FrameLayout) rootView.findViewById(R.id.emptyView)).addView(emptyView);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Home closes the activity directly.
				getActivity().finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Content is filled only after the view exists, since reloadContent does nothing while
		// getView is null.
		reloadContent();
	}
}
