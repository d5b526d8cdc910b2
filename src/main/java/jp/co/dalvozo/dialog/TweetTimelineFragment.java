/*
 * Shows a list of tweets in a RecyclerView, starting from a response string passed in the fragment
 * arguments and refreshing it on a pull gesture. onCreateView assigns the three view fields before
 * its first loadTimeline call, and loadTimeline depends on them. A refresh fetches a new response
 * through TweetApi for the book session label of the sheet index in the arguments, then feeds it
 * back into loadTimeline. Taps on items deliver a Bundle that is forwarded to a parent
 * TweetTimelineDialogFragment.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.tweet.TweetApi;
import jp.co.dalvozo.tweet.TweetTimelineAdapter;

public class TweetTimelineFragment extends android.support.v4.app.Fragment
{
	public static final String TAG = "v";
	
	/**
	 * These views are set in onCreateView and used by loadTimeline and the refresh callback; they
	 * stay null until the view is created.
	 */
	private RecyclerView recyclerView = null;
	private View emptyView = null;
	private SwipeRefreshLayout refreshLayout = null;

	public static TweetTimelineFragment newInstance(Bundle args)
	{
		TweetTimelineFragment fragment = new TweetTimelineFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void loadTimeline(String response)
	{
		// A new adapter is built from the raw response on each load, so a refresh replaces the
		// whole list rather than merging into it.
		TweetTimelineAdapter adapter = new TweetTimelineAdapter(response, new ThumbnailHelper.BundleCallback()
		{
			@Override
			public void onBundleReceived(Bundle data)
			{
				if (getParentFragment() instanceof TweetTimelineDialogFragment)
				{
					((TweetTimelineDialogFragment)getParentFragment()).reportClose(data);
				}
			}
		});
		
		recyclerView.setAdapter(adapter);
		
		// With zero items, the empty view is shown with its message; with one or more, it is
		// hidden so the list can be seen.
		if (adapter.getItemCount() < 1)
		{
			emptyView.setVisibility(View.VISIBLE);
			((TextView)emptyView.findViewById(R.id.mrsw_text_message)).setText(R.string.mrsw_tweet_timeline_result_empty_area);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
		
		// This stops the refresh spinner after a successful pull, and is harmless on the first
		// load when no refresh is running.
		refreshLayout.setRefreshing(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Arguments must have been set through newInstance, otherwise getArguments() is null here;
		// a missing key gives an empty response string.
		String response = getArguments().getString("responseData", "");
		View view = inflater.inflate(R.layout.mrsw_dialog_tweet_timeline, container, false);
		
		// The empty view is added into the container frame next to the list, so toggling its
		// visibility overlays the message without changing the list.
		emptyView = inflater.inflate(R.layout.mrsw_emptyview_with_text, container, false);
		((FrameLayout)view.findViewById(R.id.mrsw_layout_container)).addView(emptyView);
		
		// タイムライン
		{
			recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.setClickable(true);
			
			// タイムラインのレイアウト
			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			layoutManager.setReverseLayout(false);
			recyclerView.setLayoutManager(layoutManager);
		}
		
		refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.mrsw_widget_refreshlayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				TextListener listener = new TextListener() {
					@Override
					public void onTextChanged(String response)
					{
						// An empty or null response is treated as a failed fetch, and the current
						// list is kept.
						if (TextUtils.isEmpty(response))
						{
							// getContext() is null once the fragment is detached, so the toast is
							// skipped when the response arrives late.
							if (getContext() != null)
							{
								Toast.makeText(getContext(), R.string.mrsw_tweet_message_error_load_try_again_later, Toast.LENGTH_SHORT).show();
							}
							// Without this, the spinner would keep turning after a failed fetch,
							// because loadTimeline is not reached.
							refreshLayout.setRefreshing(false);
						}
						else 
						{
							loadTimeline(response);
						}
						
					
					}
				};
				
				LibraryManager libMan = LibraryManager.getInstance();
				// When the key is missing, -1 is passed to getLabel.
				int sheetIndex = getArguments().getInt("sheetNumber", -1);
				TweetApi.fetchTweetList(libMan.getBookSession().getLabel(sheetIndex, true, ","), listener);
			}
		});
		
		// The first display uses the response from the arguments, so no fetch is made until the
		// user pulls to refresh.
		loadTimeline(response);
		
		return view;
	}

}
