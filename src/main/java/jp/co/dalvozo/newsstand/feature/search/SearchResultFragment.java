/*
 * Hosts a single-column list of search results for the issue id in its arguments. newInstance
 * stores the bundle, and onAttach keeps the host as the ResultCallback only when it is a
 * MainBaseActivity. onCreateView builds a SearchResultAdapter with that listener, so onAttach must
 * run first for clicks to be reported. refresh and setThumbnailSize do nothing until onCreateView
 * has created the adapter.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.ractive.newsstandhachimaruhero.R;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;

public class SearchResultFragment extends android.support.v4.app.Fragment
{
    private static final String TAG = "m";

    private SearchResultAdapter adapter;

    private ResultCallback listener;

    public static SearchResultFragment newInstance( Bundle args )
    {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments( args );
        return fragment;
    }

    public void refresh()
    {
        if ( adapter != null )
            adapter.notifyDataSetChanged();
    }

    public void setThumbnailSize( int size )
    {
        if ( adapter != null )
            adapter.setThumbnailSize( size );
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );

        if ( context instanceof MainBaseActivity ) {
            // The cast requires every MainBaseActivity host to implement ResultCallback; other
            // hosts leave listener null, and row clicks then return early.
            listener = (ResultCallback) context;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.mrsw_common_recyclerview, container, false );

        // A missing id becomes "", which the adapter then uses as its query.
        String issueId = getArguments().getString( "issueId", "" );
        // The column count is used only to work out the thumbnail width; the grid itself has one
        // column.
        int columnCount = LayoutUtils.getColumnCount( getResources().getConfiguration() );
        int thumbnailSize = ThumbnailHelper.calculateThumbnailWidth( getActivity(), columnCount );

        Context context = getContext();
        if ( context == null )
            throw new NullPointerException( "context is null" );

        adapter = new SearchResultAdapter( context, issueId, listener );

        GridLayoutManager layoutManager = new GridLayoutManager( container.getContext(), 1 );
        // Orientation 1 is RecyclerView.VERTICAL.
        layoutManager.setOrientation( 1 );
        layoutManager.setReverseLayout( false );

        // This call must follow the adapter's creation, since setThumbnailSize does nothing while
        // adapter is null; it sets the placeholder before any row is bound.
        setThumbnailSize( thumbnailSize );

        // The item animator must be a SimpleItemAnimator; change animations are turned off so that
        // refresh redraws rows without a cross-fade.
        RecyclerView recyclerView = view.findViewById( R.id.mrsw_widget_recyclerview );
        ( (SimpleItemAnimator) recyclerView.getItemAnimator() ).setSupportsChangeAnimations( false );
        recyclerView.setAdapter( adapter );
        recyclerView.setLayoutManager( layoutManager );

        return view;
    }
}
