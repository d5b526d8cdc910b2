/*
 * Runs a search for a query over every issue on the shelf, one issue at a time, and shows the
 * issues that match in a grid backed by SearchAdapter. onViewCreated loads the shelf list into
 * candidates and shows either an empty message or the grid. search starts a SearchTask, which
 * walks candidates by index and hands each issue that has text to the state holder's
 * searchInContent. The task resumes from the SearchListener callbacks. Matches are appended to the
 * inherited matches list that the adapter reads, and a tapped result opens
 * OwnedSearchDetailsActivity with the issue and the query. search must come after onViewCreated,
 * because the task reads candidates when it is built.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.ractive.newsstandhachimaruhero.R;

public class SearchFragment extends SearchFragmentBase {
    protected static final String TAG = "e";

    public static SearchFragment newInstance()
    {
        return new SearchFragment();
    }

    @Override
    protected void search(String query) {
        // Kept in the fragment so onIssueClick can pass it to the details screen.
        this.query = query;

        ((SearchActivity) getActivity()).onSearchStarted();
        // 検索実行
        SearchTask task = new SearchTask(query);
        task.start();
    }

    @Override
    public void onIssueClick(Issue issue) {
        detailsOpened = true;

        // 本棚詳細画面起動
        Bundle args = new Bundle();
        args.putString("issueId", issue.getId());
        args.putString("issueTitle", issue.getTitle());
        args.putString("url", issue.getExtractedUrl());
        args.putString("SearchWords", query);
        // The sort order travels under the key "spine".
        args.putInt("spine", issue.getSortOrder());
        OwnedSearchDetailsActivity.start(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);
        // The empty-state layout is inflated on its own and placed inside the emptyView frame;
        // onViewCreated later fills in its texts or hides the frame.
        View emptyView = inflater.inflate(R.layout.fragment_empty_with_image, container, false);
        FrameLayout emptyContainer = ((FrameLayout) view.findViewById(R.id.emptyView));
        emptyContainer.addView(emptyView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 検索対象の全号を取得
        candidates = ShelfRepository.getShelfIssueList();
        // An empty shelf hides the grid, shows the empty message and creates no adapter, so a
        // later search only shows the empty-result toast.
        if (candidates.isEmpty()) {
            // 検索対象無しなので即終了
            view.findViewById(R.id.widget_recyclerview).setVisibility(View.GONE);

            View emptyView = view.findViewById(R.id.emptyView);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                TextView textTitle = (TextView) emptyView.findViewById(R.id.text_title);
                textTitle.setText(R.string.empty_search_title);
                TextView textDescription = (TextView) emptyView.findViewById(R.id.text_description);
                textDescription.setText(R.string.empty_search_description);
            }
        }
        else {
            view.findViewById(R.id.emptyView).setVisibility(View.GONE);
            view.findViewById(R.id.widget_recyclerview).setVisibility(View.VISIBLE);

            // Reused if it already exists, so a recreated view shows the same matches list.
            if (adapter == null) {
                adapter = new SearchAdapter(matches, this);
            }

            // 検索結果リスト作成
            int columnCount = LayoutUtils.getColumnCountForOrientation(getResources().getConfiguration());
            layoutManager = new GridLayoutManager(getActivity(), columnCount);

            RecyclerView list = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
            list.setAdapter(adapter);
            list.setLayoutManager(layoutManager);
        }
    }

    // 検索処理クラス
    private class SearchTask implements SearchListener
    {
        private String query;
        private ProgressDialog progressDialog;
        /**
         * Position in candidates of the issue being searched. It also serves as the progress
         * value, against a dialog maximum equal to the candidate count.
         */
        private int index = 0;
        /**
         * Set by the suspend button or the back key, so that the next stop report in onProgress is
         * treated as a cancel.
         */
        private boolean cancelRequested;

        /**
         * Builds the dialog but does not show it; start does that. Touch and framework cancel are
         * turned off and the key listener consumes back, so the user can stop the run only through
         * cancel.
         */
        SearchTask(String query)
        {
            this.query = query;

            // 進捗表示
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.progress_search);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(candidates.size());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_suspend), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            cancel();
                            return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Moves forward from index to the first issue that has text, hands it to searchInContent
         * and returns; the rest continues in onProgress. Each issue without text is skipped,
         * bumping index and posting the new progress to the UI thread. A null entry ends the loop,
         * after which index is bumped and the scan resumes past it. If no search was started,
         * index is bumped once more. The scan then repeats while index is below the count;
         * otherwise the state becomes Completion and finish runs. Example: candidates [no text, no
         * text] end with index 3 and Completion.
         */
        private void searchNext()
        {
            boolean started = false;
            while (index < candidates.size()) {
                Issue issue = candidates.get(index);
                if (issue == null) {
                    break;
                }

                if (issue.isHasStrings()) {
                    AppApplication.getStateHolder().searchInContent(issue.getId(), issue.getExtractedUrl(), query, this);
                    started = true;
                    break;
                }

                ++index;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(index);
                    }
                });
            }

            if (!started) {
                // 処理終了
                ++index;
                progressDialog.setProgress(index);
                if (index < candidates.size()) {
                    searchNext();
                } else {
                    state = SearchState.Completion;

                    finish();
                }
            }
        }

        /**
         * Only flags the request and asks the state holder to stop. The run ends when onProgress
         * receives the stop report with the flag set.
         */
        private void cancel() {
            cancelRequested = true;

            AppApplication.getStateHolder().stopSearch();
        }

        /**
         * Posts notifyDataSetChanged to the UI thread with runOnUiThread; any exception thrown
         * there is swallowed.
         */
        private void refreshAdapter() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // notification failures are ignored
                    }
                }
            });
        }

        /**
         * Shared by completion and cancel: refreshes the grid, dismisses the dialog, and shows a
         * toast when nothing matched.
         */
        private void finish() {
            refreshAdapter();

            progressDialog.dismiss();

            if (matches.isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppApplication.showToastResource(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
                    }
                });
            }
        }

        public void start()
        {
            // With no candidates, the dialog is never shown and the state is not changed; only the
            // toast appears.
            if (candidates.size() < 1) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    AppApplication.showToastResource(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
                    }
                });
                return;
            }

            index = 0;
            // Results from the previous run are dropped here; the adapter is told only in later
            // refreshAdapter calls.
            matches.clear();

            // 進捗表示
            progressDialog.show();

            searchNext();
        }

        /**
         * Any progress report counts as one issue done. The value -10000 with cancelRequested set
         * ends the run as Canceled. Without the flag, for example after onIssueFound stops the
         * search, that value falls through like any other. Example: with 3 candidates and index 1,
         * a report moves index to 2 and searchNext looks for the next issue; at index 2 a report
         * gives 3 and the run completes.
         */
        @Override
        public void onProgress(int progress) {
            switch (progress) {
                // reported when the search has been stopped
                case -10000:
                    if (cancelRequested) {
                        cancelRequested = false;
                        state =  SearchState.Canceled;
                        finish();
                        return;
                    }
                    break;
            }

            ++index;
            progressDialog.setProgress(index);
            if (index < candidates.size()) {
                searchNext();
            } else {
                state = SearchState.Completion;
                finish();
            }
        }

        /**
         * Compares issueId with every candidate. For each match it sets the issue's flag from
         * findMatches, appends the issue to matches, refreshes the grid and asks the state holder
         * to stop the current search. The loop does not break, so a candidate listed twice under
         * the same id is added twice.
         */
        @Override
        public void onIssueFound(String issueId, ArrayList<SearchResult> result) {
            for (Issue issue : candidates) {
                if (issueId.equals(issue.getId())) {
                    issue.setHasStrings(AppApplication.getStateHolder().findMatches(result));
                    matches.add(issue);

                    refreshAdapter();

                    AppApplication.getStateHolder().stopSearch();
                }
            }
        }
    }
}
