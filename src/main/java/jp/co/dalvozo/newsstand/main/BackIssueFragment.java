/*
 * Shows one category's back issues in a fast-scroll grid, or an empty message when BookLibrary
 * returns none for the categoryId argument. onCreateView inflates the views, then onViewCreated
 * calls reloadContent. Each reload builds a fresh adapter and grid while keeping the current
 * scroll spot. The listener taken in onAttach is handed to every adapter so taps reach the host
 * activity.
 */
package jp.co.dalvozo.newsstand.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * 本棚のバックナンバー一覧Fragment
 */
public class BackIssueFragment extends ContentFragment {
	private static final String TAG = "b";

	private ResultCallback listener;
	private RecyclerView recyclerView;
	private ViewGroup emptyView;
	
	/**
	 * args must carry "categoryId", which reloadContent reads on every reload.
	 */
	public static BackIssueFragment newInstance(Bundle args) {
		BackIssueFragment fragment = new BackIssueFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void reloadContent() {
		// Returns early if called before onCreateView has assigned both views.
		if (recyclerView == null || emptyView == null) {
			return;
		}

		String categoryId = getArguments().getString("categoryId");
		ArrayList<ShelfSlot> issues = BookLibrary.getInstance().getAllArticles(categoryId);


		if (issues.isEmpty()) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			View view = emptyView.findViewById(R.id.empty_view_text);
			if (view instanceof TextView) {
				((TextView)view).setText(R.string.message_empty_purchase_item);
			}
		}
		else {
			recyclerView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);

			// 再表示後もスクロール位置を保つため、先頭項目の位置とずれを覚えておく
			int position = 0;
			int offset   = 0;

			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				// GridLayoutManager extends LinearLayoutManager, so a grid set by an earlier
				// reload passes the check above. For example, a first cell top of -30 with top
				// padding 0 gives an offset of -30, so the list is restored scrolled 30 pixels up.
				View view = recyclerView.getChildAt(0);
				if (view != null) {
					position = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
					offset = view.getTop() - recyclerView.getPaddingTop();
				}
			}
			
			// バックナンバー一覧表示
			recyclerView.setAdapter(new BackIssueAdapter(categoryId, issues, listener));
			// The column count follows the current orientation, and onConfigurationChanged later
			// updates it in place.
			recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration())));
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			
			RecyclerView.LayoutManager l = recyclerView.getLayoutManager();
			// On the first reload, position and offset are still 0, so this scrolls to the top.
			if (l instanceof LinearLayoutManager) {
				((LinearLayoutManager)l).scrollToPositionWithOffset(position, offset);
			}
		}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only a MainBaseActivity host becomes the listener; otherwise the listener stays null and
		// the adapter ignores taps.
		if (context instanceof MainBaseActivity) {
			this.listener = (ResultCallback)context;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (recyclerView != null) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			// Changing the span count on the existing grid keeps the adapter and scroll position
			// instead of rebuilding them through reloadContent.
			if (layoutManager instanceof GridLayoutManager) {
				((GridLayoutManager)layoutManager).setSpanCount(LayoutUtils.getColumnCountForOrientation(newConfig));
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview, container, false);

		this.recyclerView = (RecyclerView)view.findViewById(R.id.widget_recyclerview);

		this.emptyView = (ViewGroup)view.findViewById(R.id.emptyView);
		// Added under emptyView so reloadContent can find empty_view_text inside it.
		View emptyTextView = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
		this.emptyView.addView(emptyTextView);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		reloadContent();
	}
}
