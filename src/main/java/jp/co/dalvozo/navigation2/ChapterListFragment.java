/*
 * Lists the open book's chapter index in a vertical RecyclerView, or a text-only empty view when
 * the index is empty. Chapters come from the book session held by LibraryManager. ChapterAdapter
 * receives them together with the host activity as click callback when the activity implements
 * BundleCallback, and null otherwise. Nothing is kept after onCreateView except the listener.
 */
package jp.co.dalvozo.navigation2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.IssueSettings;

/**
 * チャプタ一覧用フラグメント
 */
public class ChapterListFragment extends Fragment {

    // =============================================================================================
    // Private Members
    // =============================================================================================

    private static final String TAG = "b";

    /**
     * Assigned in onAttach, which runs before onCreateView, so it is settled by the time the
     * adapter is built.
     */
    private ThumbnailHelper.BundleCallback listener;

    // =============================================================================================
    // Support Methods
    // =============================================================================================

    /**
     * インスタンスを生成して返却します。
     *
     * @return チャプタ一覧用フラグメント
     */
    public static ChapterListFragment newInstance() {
        ChapterListFragment fragment = new ChapterListFragment();
        return fragment;
    }

    // =============================================================================================
    // Override Methods
    // =============================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface leaves this null instead of causing a cast error.
        if (context instanceof ThumbnailHelper.BundleCallback) {
            this.listener = (ThumbnailHelper.BundleCallback)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Fetched on each view creation, so a recreated view shows the session's current index.
        ArrayList<IssueSettings.ChapterIndex.Chapter> chapters =
                LibraryManager.getInstance().getBookSession().getIndexList();

        // An empty index shows only a message and creates no adapter.
        if (chapters.size() == 0) {
            // チャプタが存在しない
            view = inflater.inflate(R.layout.mrsw_emptyview_with_text, container, false);
            ((TextView)view.findViewById(R.id.mrsw_text_message)).
                    setText(R.string.mrsw_navigation_title_empty_chapters);
        } else {
            // レイアウト取得
            view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

            // 利用可能な一覧表示
            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The listener may be null here.
            recyclerView.setAdapter(new ChapterAdapter(getActivity().getBaseContext(), chapters, listener));

            // Keeps the first chapter at the top, scrolling downward.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.setReverseLayout(false);
            recyclerView.setLayoutManager(layoutManager);
        }

        return view;
    }

}
