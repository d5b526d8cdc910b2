/*
 * Operations a page viewer offers its host: view options and opening a book, paging and spread
 * mode, page content and menu display, clearing text selection, lifecycle and playback hooks, a
 * page indicator, zooming and showing links. getView returns the view the host places on screen.
 */
package jp.co.dalvozo.viewer2;

import android.view.View;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.ScrollIndicator;

public interface PageViewer {
    void setViewOptions(int displayMode, boolean fixedLayout, boolean verticalWriting, boolean rightToLeft, boolean doubleSpread);
    void openBook(String filepath);
    View getView();

    // Pager
    int getCurrentViewNumber();
    void goToPage(int viewNumber);
    int getItemCount();
    boolean canMoveNext();
    boolean canMovePrev();
    void nextPage();
    void prevPage();
    void lockSpread();
    boolean getSpreadMode();
    void reload();

    void showPageContent(int viewNumber, String jumpto, ArrayList<String> tags);
    void showPageWithTags(int viewNumber, String relative, ArrayList<String> tags);
    void hideMenu();
    void showMenu();

    // Text Selection
    void clearSelection();

    // View Life Cycle
    void onPause();
    void stopPlayback();
    void startPlayback();
    void onDestroyView();
    void setPageIndicatorView(ScrollIndicator indicator);

    void toggleMenu();

    void zoomTo(int page, float feature_x, float feature_y);

    void showLink(int pageNumber, String url);
}
