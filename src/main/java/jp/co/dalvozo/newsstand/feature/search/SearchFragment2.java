/*
 * Runs a server-side text search over the downloadable issues, one issue at a time, and lists the
 * issues whose response text the shared search index accepts. search stores the query, tells the
 * hosting SearchActivity that a search started, and starts a SearchTask. The task copies the
 * candidates that onViewCreated loaded from BookLibrary into pendingIssues and requests them in
 * order; each success or failure callback advances the progress dialog and calls searchNext. Hits
 * go into the inherited matches list, which the adapter displays; the task ends by setting state
 * to Completion or Canceled and calling finishSearch. onIssueClick opens the details screen with
 * the current query.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.ConnectionChecker;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.feature.search.index.SearchIndex;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.network.UrlFactory;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.ractive.newsstandhachimaruhero.R;

public class SearchFragment2 extends SearchFragmentBase
{
    protected static final String TAG = "n";

    public static SearchFragment2 newInstance()
    {
        SearchFragment2 fragment = new SearchFragment2();
        return fragment;
    }

    @Override
    protected void search( final String query )
    {
        // The query is kept on the fragment so onIssueClick can pass it on as SearchWords after
        // the task has finished.
        this.query = query;

        SearchActivity activity = (SearchActivity) getActivity();
        // The cast requires the host to be a SearchActivity; any other host throws
        // ClassCastException here before the task starts.
        activity.onSearchStarted();

        // Each call makes a new task with its own dialog and counters, while searchIndex, matches
        // and pendingIssues are shared fields on the fragment.
        SearchTask task = new SearchTask( query );
        task.start();
    }

    @Override
    public void onIssueClick( Issue issue )
    {
        detailsOpened = true;

        // The bundle carries the issue's id, title, extracted URL and sort order (as spine),
        // together with the query that found it.
        Bundle args = new Bundle();
        args.putString( "issueId", issue.getId() );
        args.putString( "issueTitle", issue.getTitle() );
        args.putString( "url", issue.getExtractedUrl() );
        args.putString( "SearchWords", query );
        args.putInt( "spine", issue.getSortOrder() );
        UnownedSearchDetailsActivity.start( getActivity(), args );
    }

    // Begin Fragment life cycle

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_common_recyclerview, container, false );
        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // An existing adapter is reused so results survive view recreation; it wraps the same
        // matches list that SearchTask appends to.
        if ( adapter == null )
            adapter = new SearchAdapter( matches, this );

        Configuration configuration = getResources().getConfiguration();
        int columnCount = LayoutUtils.getColumnCountForOrientation( configuration );
        layoutManager = new GridLayoutManager( getActivity(), columnCount );

        RecyclerView recyclerView = view.findViewById( R.id.widget_recyclerview );
        recyclerView.setAdapter( adapter );
        recyclerView.setLayoutManager( layoutManager );

        // SearchTask reads this list for the dialog maximum and copies it as the queue, so a
        // search needs this step to have run first.
        candidates = BookLibrary.getInstance().getDownloadableItems();
    }

    // End Fragment life cycle

    private SearchIndex searchIndex;

    /**
     * Holds issues not yet requested; start replaces it with a fresh copy of candidates, and
     * searchNext takes items from the front.
     */
    private ArrayList<Issue> pendingIssues = null;

    // Searches the candidate issues one after another; each response advances the progress
    private class SearchTask
    {
        private String query;

        private ProgressDialog progressDialog;

        /**
         * Counts every response, success or failure, and drives the dialog's progress bar.
         */
        private int processedCount = 0;

        /**
         * Once set, searchNext issues no more requests; responses already in flight still update
         * the progress.
         */
        private boolean canceled = false;

        SearchTask( String query )
        {
            this.query = query;

            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setTitle( R.string.progress_search );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
            // The maximum equals the candidate count, so the bar is full once every issue has
            // answered.
            progressDialog.setMax( candidates.size() );
            // Because the dialog cannot be cancelled or closed by touching outside, only the
            // suspend button or the back key end the search early, and both go through cancel.
            progressDialog.setCancelable( false );
            progressDialog.setCanceledOnTouchOutside( false );

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    cancel();
                }
            };

            progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString( R.string.button_suspend ), onClickListener );

            DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                {
                    // Other keys return false so they keep their default handling; the back key is
                    // consumed and cancels the search.
                    if ( keyCode != KeyEvent.KEYCODE_BACK ) {
                        return false;
                    }

                    cancel();
                    return true;
                }
            };

            progressDialog.setOnKeyListener( onKeyListener );
        }

        private void searchIssue( final Issue issue )
        {
            HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback()
            {
                @Override
                public void onSuccess( InputStream input )
                {
                    BufferedReader reader = null;
                    try {
                        // readLine drops line terminators, so lines are joined with no separator;
                        // for example, "ab\ncd" is checked as "abcd".
                        reader = new BufferedReader( new InputStreamReader( input ) );
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ( ( line = reader.readLine() ) != null )
                            sb.append( line );

                        String text = sb.toString();

                        if ( searchIndex.contains( text ) ) {
                            matches.add( issue );
                            notifyResults();
                        }
                    }
                    catch ( IOException e ) {
                    }
                    finally {
                        // This runs for read errors too, so each successful response advances the
                        // count and the chain exactly once.
                        FileUtils.closeQuietly( reader );
                        processedCount++;
                        progressDialog.setProgress( processedCount );
                        searchNext();
                    }
                }
                @Override
                public void onFailure( Exception e )
                {
                    // A failed request counts as processed, so one network error does not stall
                    // the remaining issues.
                    processedCount++;
                    progressDialog.setProgress( processedCount );
                    searchNext();
                }
            };

            HashMap<String, String> params = new HashMap<>();
            params.put( "issue_id", issue.getId() );
            params.put( "search", query );

            // The endpoint is GetSearchIssue.php joined to the base URL that UrlFactory returns
            // for 11.
            String url = FileUtils.joinPath( UrlFactory.buildUrl( 11 ), "GetSearchIssue.php" );

            // The call is asynchronous, and the next request is sent only from this callback, so
            // at most one request per task is in flight.
            AppApplication.getRepository().getWithParams( url, params, callback );
        }

        private void searchNext()
        {
            // After cancel this return stops further requests and prevents a second call to
            // finishSearch.
            if ( canceled )
                return;
            // The head is requested and then removed. With three candidates there are three
            // requests; the fourth call finds the queue empty and completes.
            if ( pendingIssues.size() > 0 ) {
                Issue issue = pendingIssues.get( 0 );
                searchIssue( issue );
                pendingIssues.remove( 0 );
            }
            else {
                state = SearchState.Completion;
                finishSearch();
            }
        }
        private void cancel()
        {
            // Clearing the queue and setting the flag together make later callbacks stop at the
            // canceled check in searchNext.
            pendingIssues.clear();
            canceled = true;
            state = SearchState.Canceled;
            finishSearch();
        }
        private void notifyResults()
        {
            Activity activity = getActivity();
            // The position is taken right after the add, so it is the index of the new match; the
            // first hit inserts at 0.
            final int position = matches.size() - 1;
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // Any exception from the adapter is swallowed, so a failed insert
                        // notification does not stop the search.
                        adapter.notifyItemInserted( position );
                    }
                    catch ( Exception e ) {}
                }
            } );
        }
        private void finishSearch()
        {
            // A full refresh after the incremental inserts makes the list match the final matches
            // contents.
            getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            } );

            progressDialog.dismiss();

            // An empty result, whether from completion or cancel, is reported with a short toast
            // on the UI thread.
            if ( matches.isEmpty() ) {
                Activity activity = getActivity();
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppApplication.showToastResource( R.string.message_search_result_is_empty, Toast.LENGTH_SHORT );
                    }
                } );
            }
        }

        public void start()
        {
            // When offline, only a toast is shown; the dialog never appears and state and matches
            // are left as they are.
            if ( !ConnectionChecker.isConnected( AppContext.getInstance().getContext() ) ) {
                AppApplication.showToastResource( R.string.message_error_search, Toast.LENGTH_SHORT );
                return;
            }

            progressDialog.show();

            processedCount = 0;

            // The first run obtains the index singleton, and later runs reset it and clear the
            // previous matches.
            if ( searchIndex == null )
                searchIndex = SearchIndex.getInstance();
            else {
                searchIndex.reset();
                matches.clear();
            }

            // With no candidates the search completes at once, and finishSearch shows the empty
            // toast if matches is empty.
            if ( candidates == null || candidates.size() <= 0 ) {
                state = SearchState.Completion;
                finishSearch();
                return;
            }

            // Start search
            pendingIssues = (ArrayList<Issue>) candidates.clone();
            // The queue is a copy, so draining it leaves candidates intact for the next search.
            searchNext();
        }
    }
}
