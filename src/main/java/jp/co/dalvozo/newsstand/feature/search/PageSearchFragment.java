/*
 * Hosts the page-thumbnail grid. It builds a PageSearchAdapter from the issueId and spine
 * arguments, sizes the grid from the current configuration and forwards data and size changes to
 * it. The host activity, if it implements ResultCallback, becomes the adapter's listener and is
 * told with code 60 once the view exists. refresh, setGridSize and addPageGroups do nothing before
 * onCreateView has made the adapter, so data passed earlier is dropped.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.ractive.newsstandhachimaruhero.R;

public class PageSearchFragment extends Fragment {
    private static final String TAG = "b";

    private GridLayoutManager layoutManager;
    private PageSearchAdapter adapter;
    /**
     * Taken in onAttach and handed to the adapter in onCreateView, so it must be set before the
     * view is created. It stays null if the context is not a ResultCallback.
     */
    private ResultCallback listener;

    public static PageSearchFragment newInstance(Bundle args) {
        PageSearchFragment instance = new PageSearchFragment();
        instance.setArguments(args);
        return instance;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the layout manager and the adapter in step, since the adapter's row mirroring divides
     * by the same spanCount.
     */
    public void setGridSize(int spanCount, int thumbnailSize) {
        if (layoutManager != null) {
            layoutManager.setSpanCount(spanCount);
        }

        if (adapter != null) {
            adapter.setGridSize(spanCount, thumbnailSize);
        }
    }

    public void addPageGroups(HashMap<Integer, ArrayList<SearchResult>> pageGroups) {
        if (adapter != null) {
            adapter.addPageGroups(pageGroups);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ResultCallback) {
            listener = (ResultCallback) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        // getArguments must be non-null, as newInstance sets it; missing keys fall back to an
        // empty id and spine -1.
        String issueId = getArguments().getString("issueId", "");
        int spine = getArguments().getInt("spine", -1);
        adapter = new PageSearchAdapter(issueId, spine, listener);

        Configuration config = getResources().getConfiguration();
        int spanCount = LayoutUtils.getColumnCount(config);
        int thumbnailSize = ThumbnailHelper.calculateThumbnailWidth(getActivity(), spanCount);

        layoutManager = new GridLayoutManager(getContext(), spanCount);
        layoutManager.setOrientation(1);
        layoutManager.setReverseLayout(false);
        // Runs before the adapter is set, so spanCount is positive before any bind.
        setGridSize(spanCount, thumbnailSize);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            // Sends the fragment's own arguments back to the host.
            listener.notifyResult(60, getArguments());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
