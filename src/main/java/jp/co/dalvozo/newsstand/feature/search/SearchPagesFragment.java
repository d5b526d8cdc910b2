/*
 * Shows one issue's matched pages as a vertical grid through PageAdapter, for the issue id passed
 * in the arguments. onAttach keeps the host as the ResultCallback when it is a MainBaseActivity.
 * onCreateView hands that listener to the adapter, so onAttach must run first for taps to
 * navigate. updateLayout sets the column count and rebuilds the placeholder at the thumbnail
 * width; refresh redraws the grid after the data changes.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.ractive.newsstandhachimaruhero.R;

public class SearchPagesFragment extends Fragment
{
    private static final String TAG = "k";

    private PageAdapter adapter;
	private GridLayoutManager layoutManager;
    private ResultCallback listener;

    public static SearchPagesFragment newInstance(Bundle args)
    {
        SearchPagesFragment fragment = new SearchPagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

	public void refresh()
    {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void updateLayout(int columnCount, int requiredWidth)
    {
        if (layoutManager != null) {
            layoutManager.setSpanCount(columnCount);
        }
        if(adapter != null) {
            adapter.setPlaceholderSize(requiredWidth);
        }
    }

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof MainBaseActivity) {
            // The cast expects every MainBaseActivity to implement ResultCallback. Other hosts
            // leave listener null, and PageAdapter then skips navigation.
            listener = (ResultCallback) context;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

		String issueId = getArguments().getString("issueId", "");

		int columnCount = LayoutUtils.getColumnCount(getResources().getConfiguration());
		// The thumbnail width comes from the same column count, so the placeholder matches the
		// cell size.
		int requiredWidth = ThumbnailHelper.calculateThumbnailWidth(getActivity(), columnCount);

        Context context = getContext();
		if(context == null)
		{
			throw new NullPointerException("context is null");
		}
        adapter = new PageAdapter(context, issueId, listener);

        layoutManager = new GridLayoutManager(context, columnCount);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        // Runs after both the adapter and the layout manager exist, because updateLayout skips
        // whichever is still null.
        updateLayout(columnCount, requiredWidth);

		RecyclerView list = view.findViewById(R.id.mrsw_widget_recyclerview);
		((SimpleItemAnimator) list.getItemAnimator()).setSupportsChangeAnimations(false);
		list.setAdapter(adapter);
		list.setLayoutManager(layoutManager);

		return view;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }
}
