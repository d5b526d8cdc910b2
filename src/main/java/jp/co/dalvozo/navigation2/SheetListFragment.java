/*
 * Shows every page as a thumbnail grid and scrolls to the selected one. The page count and
 * selected position come from the "sheetCount" and "position" arguments, and the column count
 * comes from the screen size class. updateColumns keeps the grid span and the adapter's thumbnail
 * size in step, and clearCache makes the adapter rebind its rows. Both do nothing until
 * onCreateView has built the grid.
 */
package jp.co.dalvozo.navigation2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.R;

/**
 * サムネイルのページ一覧用Fragment
 */
public class SheetListFragment extends Fragment {

    // =============================================================================================
    // Private Members
    // =============================================================================================

    private static final String TAG = "d";

    /**
     * Built in onCreateView along with layoutManager; the update methods skip both while they are
     * null.
     */
    private PageNavigationAdapter adapter;
    /**
     * Null when the host does not implement the callback interface.
     */
    private ThumbnailHelper.BundleCallback listener;
    private GridLayoutManager layoutManager;

    // =============================================================================================
    // Support Methods
    // =============================================================================================

    /**
     * インスタンスを生成して返却します。
     *
     * @param arguments 引数
     * @return サムネイルのページ一覧用Fragment
     */
    public static SheetListFragment newInstance(Bundle arguments) {
        // The arguments should carry "sheetCount" and "position"; a missing key reads as 0, which
        // gives an empty grid scrolled to 0.
        SheetListFragment fragment = new SheetListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * キャッシュをクリアします。
     */
    public void clearCache() {
        // Rebinding every row is all this does; before onCreateView there is nothing to refresh.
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
            // Changes the number of columns without replacing the layout manager.
            layoutManager.setSpanCount(columnCount);
        }

        if (adapter != null) {
            // Pixel size of the dimension resource for the current density, used as the cap on
            // thumbnail height.
            int thumbnailMaxHeight = getResources().
                    getDimensionPixelSize(R.dimen.mrsw_thumbnail_max_height);

            adapter.setThumbnailSize(columnCount, thumbnailSizeScale, thumbnailMaxHeight);
        }
    }

    // =============================================================================================
    // Override Methods
    // =============================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ThumbnailHelper.BundleCallback) {
            this.listener = (ThumbnailHelper.BundleCallback)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 画面レイアウト取得
        View view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

        // ページ数の取得
        int sheetCount = getArguments().getInt("sheetCount");

        // 選択ページ位置の取得
        int selectedPosition = getArguments().getInt("position");

        // 画面回転対応
        int screenSizeClass = DisplayUtils.getScreenSizeClass(getResources().
                getConfiguration());
        // Thumbnail width scale for this screen size class, handed to the adapter through
        // updateColumns.
        int thumbnailSizeScale = ThumbnailHelper.
                calculateThumbnailWidth(getActivity(), screenSizeClass);

        // Built before updateColumns runs below, so the adapter gets its thumbnail size before the
        // first layout.
        adapter = new PageNavigationAdapter(sheetCount, selectedPosition, this.listener);

        // layoutManager
        layoutManager = new GridLayoutManager(getActivity().getBaseContext(), screenSizeClass);
        // Rows run top to bottom, so the first page sits at the top left.
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setReverseLayout(false);

        // 画面レイアウト更新
        updateColumns(screenSizeClass, thumbnailSizeScale);

        // view
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Runs after the layout manager is attached, since scrolling depends on it; the selected
        // page is brought into view on creation.
        recyclerView.scrollToPosition(selectedPosition);

        return view;
    }
}
