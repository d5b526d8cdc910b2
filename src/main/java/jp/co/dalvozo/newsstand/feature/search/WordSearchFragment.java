/*
 * Hosts the word-search result list: a one-column vertical grid backed by WordSearchAdapter, built
 * in onCreateView from the issueId and spine arguments. Thumbnails are sized for the configured
 * column count. Results reach the adapter through addWords, which moves the work to the UI thread.
 * The listener is taken only when the host is a MainBaseActivity and is told with code 60 once the
 * view exists.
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

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.ractive.newsstandhachimaruhero.R;

public class WordSearchFragment extends Fragment {

    private static final String TAG = "d";

    private WordSearchAdapter adapter;
    /**
     * Set in onAttach, before onCreateView passes it to the adapter; it is null when the host is
     * not a MainBaseActivity. The cast expects any MainBaseActivity to be a ResultCallback.
     */
    private ResultCallback listener;

    public static WordSearchFragment newInstance(Bundle args) {
        WordSearchFragment instance = new WordSearchFragment();
        instance.setArguments(args);
        return instance;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setThumbnailSize(int thumbnailSize) {
        if (adapter != null) {
            adapter.setThumbnailSize(thumbnailSize);
        }
    }

    /**
     * Needs an attached activity and an adapter from onCreateView, since neither is checked here;
     * the append itself runs later on the UI thread.
     */
    public void addWords(final ArrayList<SearchResult> words) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.addWords(words);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainBaseActivity) {
            listener = (ResultCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

        String issueId = getArguments().getString("issueId", "");
        int spine = getArguments().getInt("spine", -1);

        Configuration config = getResources().getConfiguration();
        int spanCount = LayoutUtils.getColumnCount(config);
        // Thumbnail width is derived from the layout's column count, not from the single span used
        // below.
        int thumbnailSize = ThumbnailHelper.calculateThumbnailWidth(getActivity(), spanCount);

        adapter = new WordSearchAdapter(issueId, spine, listener);
        // Stable ids let the list match rows by getItemId when addWords triggers a full rebind.
        adapter.setHasStableIds(true);

        GridLayoutManager layoutManager = new GridLayoutManager(container.getContext(), 1);
        layoutManager.setOrientation(1);
        layoutManager.setReverseLayout(false);
        // Called after the adapter exists, so the placeholder is built before the adapter is
        // attached.
        setThumbnailSize(thumbnailSize);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.widget_recyclerview);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            // Sends back the same arguments the fragment was created with.
            listener.notifyResult(60, getArguments());
        }
    }
}
