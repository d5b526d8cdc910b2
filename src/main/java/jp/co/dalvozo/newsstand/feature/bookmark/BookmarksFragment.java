/*
 * Builds and shows the bookmark grid for every issue on the shelf. Each resume rebuilds the whole
 * list: it reads the shelf issues, fetches each issue's bookmarks, and adds a section header
 * followed by the bookmarks for every issue that has any. A non-empty list gets a fresh adapter
 * and grid layout manager; otherwise the empty-state panel is filled in and shown. applyLayout and
 * refresh let the host activity change the column count and thumbnail width later.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.ractive.newsstandhachimaruhero.R;

public class BookmarksFragment extends Fragment {
	private static final String TAG = "c";

	/**
	 * Set in onAttach only when the host is a MainBaseActivity; otherwise it stays null and the
	 * adapter ignores taps.
	 */
	private ResultCallback listener;

	private BookmarkGridAdapter adapter;
	private GridLayoutManager layoutManager;

	public BookmarksFragment() {
		// Required empty public constructor
	}

	public static BookmarksFragment newInstance() {
		BookmarksFragment fragment = new BookmarksFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

		// The empty-state layout goes inside the emptyView frame; loadBookmarks later fills in its
		// texts and image.
		View emptyView = inflater.inflate(R.layout.fragment_empty_with_image, container, false);
		FrameLayout emptyFrame = (FrameLayout)view.findViewById(R.id.emptyView);
		emptyFrame.addView(emptyView);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof MainBaseActivity) {
			listener = (ResultCallback)context;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the list is rebuilt from current data each time the screen
		// returns.
		loadBookmarks();
	}

	/**
	 * Each step is skipped while its field is still null, so calls made before the first non-empty
	 * load have no effect.
	 */
	public void applyLayout(final int columnCount, int thumbnailSize) {
		if (layoutManager != null) {
			layoutManager.setSpanCount(columnCount);
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// Headers take a full row. For example, with 3 columns a header spans 3 and
					// each bookmark spans 1, so a new row always starts after a header.
					if (adapter.getItem(position).isSection)
						return columnCount;
					else
						return 1;
				}
			});
		}

		if (adapter != null) {
			adapter.setThumbnailSize(thumbnailSize);
		}
	}

	public void loadBookmarks() {
		View view = getView();
		if (view == null) {
			return;
		}

		boolean emptyInhibit = true;

		// 本棚に登録されている号数を取得
		List<Issue> issueList = ShelfRepository.getShelfIssues();

		if (!issueList.isEmpty()) {
			List<BookmarkItem> bookmarkItems = new ArrayList<BookmarkItem>();

			for (Issue issue : issueList) {
				List<BookmarkItem> _bookmarkItems = AppApplication.getStateHolder().getBookmarks(issue.getExtractedUrl(), issue.getId());

				// Example: issues A with two bookmarks, B with none and C with one give [A header,
				// a1, a2, C header, c1]; B gets no header.
				if (!_bookmarkItems.isEmpty()) {
					// イシュータイトルを最初に追加
					BookmarkItem item0 = new BookmarkItem(issue.getTitle());
					bookmarkItems.add(item0);

					bookmarkItems.addAll(_bookmarkItems);
				}
			}

			// ブックマーク一覧がからの場合は、空を表示させる
			if (!bookmarkItems.isEmpty()) {
				emptyInhibit = false;

				View emptyView = view.findViewById(R.id.emptyView);
				emptyView.setVisibility(View.GONE);
				View widgetView = view.findViewById(R.id.widget_recyclerview);
				widgetView.setVisibility(View.VISIBLE);

				Configuration configuration = getResources().getConfiguration();
				int columnCount = LayoutUtils.getColumnCount(configuration);
				int thumbnailSize = ThumbnailHelper.calculateThumbnailWidth(getActivity(), columnCount);

				// GridViewレイアウト設定

				adapter = new BookmarkGridAdapter(bookmarkItems, listener);
				layoutManager = new GridLayoutManager(getActivity(), columnCount);
				// Called after both fields exist so the span lookup and placeholder are in place
				// before the adapter is attached.
				applyLayout(columnCount, thumbnailSize);

				RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.widget_recyclerview);
				recyclerView.setAdapter(adapter);
				recyclerView.setLayoutManager(layoutManager);
				recyclerView.setItemAnimator(new DefaultItemAnimator());
			}
		}

		// Reached both when the shelf is empty and when no shelf issue has bookmarks.
		if (emptyInhibit) {
			View widgetView = view.findViewById(R.id.widget_recyclerview);
			widgetView.setVisibility(View.GONE);
			View emptyView = view.findViewById(R.id.emptyView);
			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);

				((TextView)emptyView.findViewById(R.id.text_title)).setText(R.string.empty_bookmarks_title);
				((TextView)emptyView.findViewById(R.id.text_description)).setText(R.string.empty_bookmarks_description);
				((ImageView)emptyView.findViewById(R.id.image_center)).setImageResource(R.drawable.mrsw_navigation_empty_bookmarks);
			}
		}
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
