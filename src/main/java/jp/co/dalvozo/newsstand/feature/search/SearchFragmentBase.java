/*
 * Holds the state shared by the search fragments: the query, the candidate issues, the matches
 * list the adapter shows, the grid layout manager and the run state. Subclasses implement search
 * and act as the adapter's click listener. resetState returns the state to Normal and empties the
 * adapter's list. onConfigurationChanged sets the grid's column count for the new orientation.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.model.Issue;

public abstract class SearchFragmentBase extends Fragment implements SearchAdapter.OnIssueClickListener {

    private static final String TAG = "i";

    protected enum SearchState {
        Normal(0),
        Canceled(2),
        Completion(3);

        private int code;

        private SearchState(int code) {
            this.code = code;
        }
    }

    protected SearchState state = SearchState.Normal;
    protected boolean detailsOpened = false;
    protected String query;
    /**
     * Final, so the adapter holding this list keeps seeing the same object; its contents are
     * replaced in place.
     */
    protected final ArrayList<Issue> matches = new ArrayList<Issue>();
    protected ArrayList<Issue> candidates = null;
    protected GridLayoutManager layoutManager;
    protected SearchAdapter adapter;

    abstract void search(String query);

    protected void resetState() {
        state = SearchState.Normal;
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (layoutManager != null) {
            int columnCount = LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration());
            layoutManager.setSpanCount(columnCount);
        }
    }

}
