/*
 * Shows the current book's bookmarked pages as a thumbnail grid, or an empty-state view with an
 * image when there are none. Page numbers come from ContentCacheManager for the book id.
 * PageAdapter receives them, along with the selected position from the arguments and the host
 * activity as click callback. updateColumns changes the grid span and the adapter's page layout
 * together, and clearCache makes the adapter rebind its rows. Both are no-ops until onCreateView
 * has built the grid, and they stay no-ops when the empty view was shown.
 */
package jp.co.dalvozo.navigation2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache.ContentCacheManager;

/**
 * ブックマークのページ一覧Fragment
 */
public class BookmarkListFragment extends Fragment {

    // =============================================================================================
    // Private Members
    // =============================================================================================

    private static final String TAG = "a";

    /**
     * Null until the grid is built, and still null when there are no bookmarks; the same holds for
     * layoutManager.
     */
    private PageAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Set only when the host implements the callback interface; otherwise null is passed to the
     * adapter.
     */
    private ThumbnailHelper.BundleCallback listener;

    // =============================================================================================
    // Support Methods
    // =============================================================================================

    /**
     * インスタンスを生成して返却します。
     *
     * @param arguments 引数
     * @return ブックマークのページ一覧Fragment
     */
    public static BookmarkListFragment newInstance(Bundle arguments) {
        BookmarkListFragment fragment = new BookmarkListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * キャッシュをクリアします。
     */
    public void clearCache() {
        // Rebinding every row is all this does; without an adapter there is nothing to refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * カラム数を更新します。
     * <p>
     * @param columnCount カラム数
     * @param thumbnailSizeScale サムネイルのスケール
     */
    public void updateColumns(int columnCount, int thumbnailSizeScale) {
        if (layoutManager != null) {
            layoutManager.setSpanCount(columnCount);
        }

        if (adapter != null) {
            // Pixel size of the dimension resource for the current display density, passed as the
            // cap on thumbnail height.
            int thumbnailMaxHeight = getResources().
                    getDimensionPixelSize(R.dimen.mrsw_thumbnail_max_height);

            adapter.setPageLayout(columnCount, thumbnailSizeScale, thumbnailMaxHeight);
        }
    }

    // =============================================================================================
    // Override Methods
    // =============================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hosts that don't implement the interface leave the listener null rather than failing
        // with a cast error.
        if (context instanceof ThumbnailHelper.BundleCallback) {
            this.listener = (ThumbnailHelper.BundleCallback)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // ブックマークsection
        String bookId = LibraryManager.getInstance().getBookIdOrDefault();
        // Read on every view creation, so a recreated view reflects the bookmarks stored at that
        // moment.
        ArrayList<Integer> pageNumbers = ContentCacheManager.getValidPageNumbers(
                getActivity().getApplicationContext(), bookId);

        // 画面を生成
        if (pageNumbers.size() == 0) {
            // ブックマークがありません。 section
            view = inflater.inflate(R.layout.mrsw_emptyview_with_image, container, false);
            ((TextView)view.findViewById(R.id.mrsw_text_title)).
                    setText(R.string.mrsw_navigation_title_empty_bookmarks);
            ((TextView)view.findViewById(R.id.mrsw_text_description)).
                    setText(R.string.mrsw_navigation_description_empty_bookmarks);
            ((ImageView)view.findViewById(R.id.mrsw_image_action)).
                    setImageResource(R.drawable.mrsw_navigation_empty_bookmarks);
        } else {
            // 画面レイアウト取得
            view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

            // 選択ページ位置の取得
            int selectedPosition = getArguments().getInt("position");

            // 画面回転対応
            int screenSizeClass = DisplayUtils.getScreenSizeClass(getResources().
                    getConfiguration());
            // Thumbnail width scale derived from the activity and the screen size class; it is
            // passed on to the adapter through updateColumns.
            int thumbnailSizeScale = ThumbnailHelper.
                    calculateThumbnailWidth(getActivity(), screenSizeClass);

            // The adapter here and the layout manager below must both exist before updateColumns
            // runs, because it skips whichever is null. The screen size class serves as the column
            // count.
            adapter = new PageAdapter(pageNumbers, selectedPosition, this.listener);

            // layoutManager
            layoutManager = new GridLayoutManager(getActivity().getBaseContext(), screenSizeClass);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            layoutManager.setReverseLayout(false);

            // 画面レイアウト更新
            updateColumns(screenSizeClass, thumbnailSizeScale);

            // view
            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
            // Declares that the adapter's content does not change the RecyclerView's own size.
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        }

        return view;
    }
}
