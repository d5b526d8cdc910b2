/*
 * Hosts a single-column vertical RecyclerView of search results backed by SearchResultAdapter2,
 * giving it the host's callback and a thumbnail width derived from the screen size class. The
 * adapter exists only after onCreateView has run. setItems, clearItems and refresh reach it
 * without a check, while updateLayout skips the call when it is still null.
 */
package jp.co.dalvozo.search.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.R;

/**
 * PageListFragment.java: search result list widget
 */

public class PageListFragment extends Fragment
{
    private static final String TAG = "b";

    private ThumbnailHelper.BundleCallback listener;
    private SearchResultAdapter2 adapter;

    public static PageListFragment newInstance()
    {
        return new PageListFragment();
    }

    public void updateLayout(int width)
    {
        if (adapter != null)
        {
            int height = getResources().getDimensionPixelSize(R.dimen.mrsw_thumbnail_max_height);
            adapter.setThumbnailSize(width, height);
        }
    }

    public void setItems(ArrayList<SearchResultText> itemList)
    {
        adapter.addResults(itemList);
    }

    public void clearItems()
    {
        adapter.clear();
    }

    public void refresh()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The callback is taken only when the host implements it; otherwise it stays null and is
        // passed on to the adapter as null.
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

        // onAttach runs before onCreateView in the fragment lifecycle, so the listener is already
        // known here.
        adapter = new SearchResultAdapter2(getActivity().getBaseContext(), listener);
        GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity().getBaseContext(), 1);

        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        // Sizes the thumbnails before the adapter is attached to the view, so the first layout
        // already uses them.
        updateLayout(thumbWidth);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }
}
