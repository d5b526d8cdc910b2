/*
 * Hosts a vertical grid of search results backed by SearchResultAdapter and passes the caller's
 * results into it. onCreateView builds the adapter and layout manager and uses the screen size
 * class as the column count. updateColumns sets the manager's span count and the adapter's column
 * count together, because the adapter's right-to-left mirroring assumes the grid's row width. The
 * public methods do nothing until onCreateView has run, so results added earlier are dropped.
 */
package jp.co.dalvozo.search.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.R;

/**
 * SearchResultGridFragment.java: search result grid widget
 */

public class SearchResultGridFragment extends Fragment
{
    private static final String TAG = "a";

    private ThumbnailHelper.BundleCallback listener;
    private SearchResultAdapter adapter;
    private GridLayoutManager layoutManager;

    public static SearchResultGridFragment newInstance(Bundle argument)
    {
        SearchResultGridFragment fragment = new SearchResultGridFragment();
        fragment.setArguments(argument);

        return fragment;
    }

    public void clearResults()
    {
        if (adapter != null)
        {
            adapter.clearResults();
        }
    }

    /**
     * The height comes from a fixed dimension resource; only the column count and width come from
     * the caller.
     */
    public void updateColumns(int columns, int width)
    {
        if (layoutManager != null)
        {
            layoutManager.setSpanCount(columns);
        }

        if (adapter != null)
        {
            int height = getResources().getDimensionPixelSize(R.dimen.mrsw_thumbnail_max_height);
            adapter.setThumbnailSize(columns, width, height);
        }
    }

    public void addResult(Pair<String, ArrayList<String>> result)
    {
        if (adapter != null)
        {
            adapter.addResult(result);
        }
    }

    public void refresh()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The callback is taken only from a host that implements it; otherwise the adapter gets
        // null and touches are not reported.
        if (context instanceof ThumbnailHelper.BundleCallback)
        {
            listener = (ThumbnailHelper.BundleCallback)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);
        int sizeClass = DisplayUtils.getScreenSizeClass(getResources().getConfiguration());
        int thumbWidth = ThumbnailHelper.calculateThumbnailWidth(getActivity(), sizeClass);

        adapter = new SearchResultAdapter(listener);
        // The size class value serves directly as the span count, and updateColumns hands the same
        // value to the adapter.
        layoutManager = new GridLayoutManager(getActivity().getBaseContext(), sizeClass);

        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        // Runs before the adapter is attached, so the adapter has its column count and thumbnail
        // size before the first layout.
        updateColumns(sizeClass, thumbWidth);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }
}
