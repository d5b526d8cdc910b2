/*
 * Shows the shelf tab: the issues from ShelfRepository in a grid RecyclerView, or, when there are
 * none, a message with a button that opens the Latest tab. onCreateView creates the list and the
 * empty container, and onResume calls reloadContent, which rebuilds the adapter on every call
 * while keeping the scroll position. Menu and item actions are forwarded to a MainBaseActivity
 * host through ResultCallback, and run2 refreshes the list on the UI thread.
 */
package jp.co.dalvozo.newsstand.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.callbacks.ActionCallback;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * 書棚タブのFragmentクラス
 *
 */
public class ShelfFragment extends ContentFragment implements ActionCallback {
	private static final String tag = "j";

    public static ShelfFragment newInstance() {
        ShelfFragment fragment = new ShelfFragment();
        return fragment;
    }

	private RecyclerView recyclerView;
	private ViewGroup emptyView;
	private ShelfAdapter adapter;
	/**
	 * Kept from menu creation; the filter action stays hidden.
	 */
	private MenuItem filterItem = null;

	private ResultCallback listener;

	public ShelfFragment() {
	}

	/**
	 * 書棚の内容が読み込まれた後に呼ばれる処理
	 */
	public void onShelfLoaded() {
	}

	@Override
	public void reloadContent() {
		// Returns early until onCreateView has set both views, so a reload before the view exists
		// is ignored.
		if (recyclerView == null || emptyView == null) {
			return;
		}

		// 書棚情報を取得
		List<Issue> issues = ShelfRepository.getShelfIssues();

		// 書棚にデータが存在しない場合
		if (issues.isEmpty()) {
			// RecyclerViewを無効化
			recyclerView.setVisibility(View.GONE);
			
			// 書棚が空の場合は、それようのメッセージを表示
			emptyView.setVisibility(View.VISIBLE);

			View view = emptyView.findViewById(R.id.text_title);
			// The instanceof checks skip any view in the inflated empty layout that is missing or
			// of another type.
			if (view instanceof TextView) {
				((TextView) view).setText(getString(R.string.shelf_empty_message1));
			}
			
			view = emptyView.findViewById(R.id.text_description);
			if (view instanceof TextView) {
				((TextView) view).setText(getString(R.string.shelf_empty_message2));
			}
			
			view = emptyView.findViewById(R.id.button_guide);
			if (view instanceof Button) {
				Button button = (Button) view;
				
				String text = null;
				// The button text depends on whether the library is offline, but a tap always
				// switches to the Latest tab with an empty Bundle.
				if (BookLibrary.getInstance().isOffline()) {
					text = getString(R.string.shelf_empty_button_subscribable);
				} else {
					text = getString(R.string.shelf_empty_button_unsubscribable);
				}
				button.setText(text);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof MainBaseActivity) {
							MainBaseActivity activity = ((MainBaseActivity) getActivity());
							activity.showTab(AppTypes.Tab.Latest, new Bundle());
						}
					}
				});
			}
			
		} else {
			// RecyclerViewを有効化
			recyclerView.setVisibility(View.VISIBLE);
			
			// 空表示用のメッセージを非表示
			emptyView.setVisibility(View.GONE);

			// Saves the first visible position and its top offset before the adapter is replaced.
			// For example, item 6 sitting 40px above the padding gives firstPos 6 and scrollY -40,
			// which are restored below; with no visible child both stay 0.
			int firstPos = 0;
			int scrollY = 0;

			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

			if (layoutManager instanceof LinearLayoutManager) {
				View view = recyclerView.getChildAt(0);
				if (view != null) {
					firstPos = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
					scrollY = view.getTop() - recyclerView.getPaddingTop();
				}
			}

			// A new adapter is built on every reload. It receives the listener for item actions
			// and this fragment as the ActionCallback that triggers run2.
			adapter = new ShelfAdapter(issues, listener, this);

			recyclerView.setAdapter(adapter);
			
			// A new GridLayoutManager replaces the old one each time, with its column count taken
			// from the current configuration.
			recyclerView.setLayoutManager(new GridLayoutManager(
				getActivity(), LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration())));

			recyclerView.setItemAnimator(new DefaultItemAnimator());

			// スクロール位置を復元
			RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
			// GridLayoutManager extends LinearLayoutManager, so this check passes and the saved
			// position is applied.
			if (lm instanceof LinearLayoutManager) {
				((LinearLayoutManager) lm).scrollToPositionWithOffset(firstPos, scrollY);
			}

			onShelfLoaded();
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
		// Only the span count changes on rotation; the adapter and data are kept.
		if (recyclerView != null) {
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

			if (layoutManager instanceof GridLayoutManager) {
				((GridLayoutManager)layoutManager).setSpanCount(LayoutUtils.getColumnCountForOrientation(newConfig));
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.bar_shelf, menu);

		filterItem = menu.findItem(R.id.action_filter_settings);
		filterItem.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_common_fast_scroll_recyclerview,
				container, false);
		recyclerView = (RecyclerView) root.findViewById(R.id.widget_recyclerview);
		
		// emptyViewにボタンを追加する
		emptyView = (ViewGroup)root.findViewById(R.id.emptyView);
		// Added each time the view is created; since that view is new each time, the container
		// holds one button layout.
		View left = inflater.inflate(R.layout.fragment_empty_with_button, container, false);
		emptyView.addView(left);
		
		return root;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Both actions return true only when a listener exists; otherwise the selection goes to
		// the superclass.
		if (listener != null) {
			if (id == R.id.action_show_bookmarks) {
				listener.notifyResult(31, new Bundle());
				return true;

			} else if (id == R.id.action_filter_settings) {
				listener.notifyResult(32, new Bundle());
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (recyclerView != null) {
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// Runs on every resume, so changes made on other screens show up when returning to this
		// tab.
		reloadContent();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void run2(int code, Bundle bundle) {
		// UIスレッドでリストを更新する
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
