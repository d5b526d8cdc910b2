/*
 * Collects every note on every page of the open book and lists them vertically with thumbnails, or
 * shows an empty-state view with an image. For each page in the session's page map it loads the
 * annotation sheet. Each note is matched to the first page image whose rectangle contains the
 * note's top-left corner, then tagged with that image id and the page id. ContentsAdapter receives
 * the collected notes. updateThumbnails and clearCache act only once that adapter exists.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.annotation.NoteInputData;
import jp.co.dalvozo.annotation.Sheet;

/**
 * メモ一覧用フラグメント
 */
public class NoteListFragment extends Fragment {

    // =============================================================================================
    // Private Members
    // =============================================================================================

    private static final String TAG = "c";

    /**
     * Null until onCreateView finds at least one note, and still null when the empty view is
     * shown.
     */
    private ContentsAdapter adapter;
    private ThumbnailHelper.BundleCallback listener;

    // =============================================================================================
    // Support Methods
    // =============================================================================================

    /**
     * インスタンスを生成して返却します。
     *
     * @return メモ一覧用フラグメント
     */
    public static NoteListFragment newInstance() {
        NoteListFragment fragment = new NoteListFragment();
        return fragment;
    }

    /**
     * サムネイルのスケールから更新します。
     * <p>
     * @param sizeScale サムネイルのスケール
     */
    public void updateThumbnails(int sizeScale) {
        // Without an adapter, a thumbnail size change has nothing to apply to.
        if (adapter != null) {
            int thumbnailMaxHeight = getResources().
                    getDimensionPixelSize(R.dimen.mrsw_thumbnail_max_height);

            adapter.setImageSize(sizeScale, thumbnailMaxHeight);
        }
    }

    /**
     * キャッシュをクリアします。
     */
    public void clearCache() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // =============================================================================================
    // Override Methods
    // =============================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface leaves the listener null.
        if (context instanceof ThumbnailHelper.BundleCallback) {
            this.listener = (ThumbnailHelper.BundleCallback)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // アノテーション一覧を取得します。
        ArrayList<NoteInputData> contents = new ArrayList<>();
        LibraryManager libraryManager = LibraryManager.getInstance();

        // Notes are listed in the order the page map yields its pages and each sheet yields its
        // notes.
        for (BookLayout.Page page : libraryManager.getBookSession().getPageMap().values()) {
            Sheet sheet = AnnotationSession.getInstance().getEntry(
                    getActivity().getApplicationContext(), page.getId());

            // A page without an annotation sheet contributes no notes.
            if (sheet == null) {
                continue;
            }

            for (NoteInputData note : sheet.getNotes()) {
                for (BookLayout.Page.Canvas2.Image image : page.getImages()) {
                    // Only the note's top-left corner is tested. A note at left 120, top 40
                    // matches an image spanning x 100 to 200 and y 0 to 100.
                    if (image.toRect().contains(note.getDrawRect().left, note.getDrawRect().top)) {
                        // メモ部品ID
                        note.setMemo(image.getId());
                        note.setLabel(page.getId());
                        // The first matching image wins; a note with no matching image is still
                        // added, but this loop sets no memo or label on it.
                        break;
                    }
                }

                contents.add(note);
            }
        }

        // An empty list means no page had any notes.
        if (contents.size() == 0) {
            // メモがありません。 section
            view = inflater.inflate(R.layout.mrsw_emptyview_with_image, container, false);
            ((TextView)view.findViewById(R.id.mrsw_text_title)).
                    setText(R.string.mrsw_navigation_title_empty_notes);
            ((TextView)view.findViewById(R.id.mrsw_text_description)).
                    setText(R.string.mrsw_navigation_description_empty_notes);
            ((ImageView)view.findViewById(R.id.mrsw_image_action)).
                    setImageResource(R.drawable.mrsw_navigation_empty_notes);
        } else {
            // 画面レイアウト取得
            view = inflater.inflate(R.layout.mrsw_common_recyclerview, container, false);

            // 画面回転対応
            int screenSizeClass = DisplayUtils.getScreenSizeClass(getResources().
                    getConfiguration());
            int thumbnailSizeScale = ThumbnailHelper.
                    calculateThumbnailWidth(getActivity(), screenSizeClass);

            // The adapter must be assigned before updateThumbnails runs below, because that method
            // skips when the adapter is null.
            adapter = new ContentsAdapter(getActivity().getBaseContext(), contents, this.listener);
            // Kept only as a local, unlike the grid fragments, because this list has no column
            // count to update later.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.setReverseLayout(false);

            // 画面レイアウト更新
            updateThumbnails(thumbnailSizeScale);

            // view
            RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        }

        return view;
    }

}
