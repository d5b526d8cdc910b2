/*
 * Places two optional floating action buttons, a tweet button and a quick-view toggle, and moves
 * them as the bottom bar and progress area change. The constructor wires each button only when
 * LibraryManager enables it, so every later method checks for a null button first. The host drives
 * layout through updateOffset and setBottomBarShown, which store the bottom offset and bar state
 * and then show, stack or hide the buttons. The quick-view state itself lives in the FabListener,
 * which this class only reads and toggles.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class FabController {

    private static final String TAG = FabListener.class.getSimpleName();

    private final FabListener listener;
    private final Context context;

    private FloatingActionButton tweetButton;
    private FloatingActionButton quickViewButton;

    /**
     * Whether the tweet button should appear; it starts true only when tweeting is enabled in the
     * viewer preferences and is replaced by each setBottomBarShown call.
     */
    private boolean bottomBarShown;

    /**
     * Pixels the buttons are lifted by, stored by updateOffset and reused by later moves.
     */
    private int bottomOffset;

    public interface FabListener {
        void onTweetClick();
        boolean isQuickViewOn();
        void setQuickViewOn(boolean on);
    }

    public FabController(View view, FabListener listener) {
        bottomOffset = 0;
        bottomBarShown = false;
        context = view.getContext();
        this.listener = listener;

        LibraryManager libraryManager = LibraryManager.getInstance();

        if (libraryManager.isTweetAvailable()) {
            tweetButton = (FloatingActionButton) view.findViewById(R.id.mrsw_fab_tweet);
            tweetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FabController.this.listener.onTweetClick();
                }
            });

            if (libraryManager.getViewerPreferences().isTweetEnabled()) {
                bottomBarShown = true;
            }
        }

        if (libraryManager.isNonJapanese() && libraryManager.isWebViewEnabled()) {
            quickViewButton = (FloatingActionButton) view.findViewById(R.id.mrsw_fab_quick_view);
            quickViewButton.show();
            quickViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the state held by the listener, then redraws the icon from the
                    // listener's value rather than from flag.
                    boolean flag = ! FabController.this.listener.isQuickViewOn();
                    FabController.this.listener.setQuickViewOn(flag);

                    FabController.this.updateQuickViewIcon();
                }
            });

            // Only the on icon is applied at start; when the state is off, the button keeps the
            // image it already has.
            if (this.listener.isQuickViewOn()) {
                updateQuickViewIcon();
            }
        }
    }

    private void showQuickView() {
        if (quickViewButton != null) {
            quickViewButton.animate()
                    .translationY(-bottomOffset)
                    .alpha(1);
        }
    }

    private void moveTweetButton() {
        if (tweetButton != null) {
            int offsetY = 0;

            // stack the tweet button above the quick view button
            if (quickViewButton != null) {
                offsetY = quickViewButton.getHeight();

                ViewGroup.LayoutParams lp = quickViewButton.getLayoutParams();
                if (lp instanceof RelativeLayout.LayoutParams) {
                    offsetY += ((RelativeLayout.LayoutParams) lp).bottomMargin;
                }
            }
            // A hidden button is first placed at its target so show() does not reveal it sliding
            // from an old position, while a visible one is animated there. Example: bottomOffset
            // 120 with a quick-view height of 56 and a bottom margin of 16 gives a translation of
            // -192.
            if (! tweetButton.isShown()) {
                tweetButton.setTranslationY(-bottomOffset - offsetY);
            }
            tweetButton.animate()
                    .translationY(-bottomOffset - offsetY);
            tweetButton.show();
        }
    }

    /**
     * Only fades the button out; its translation is left as it was.
     */
    private void hideQuickView() {
        if (quickViewButton != null) {
            quickViewButton.animate()
                    .alpha(0);
        }
    }

    private void hideTweetButton() {
        if (tweetButton != null) {
            tweetButton.hide();
        }
    }

    private void updateQuickViewIcon() {
        boolean current = listener.isQuickViewOn();
        if (current) {
            if (quickViewButton == null) {
                return;
            }
            quickViewButton.setImageResource(R.drawable.mrsw_ic_quick_view_on);
            quickViewButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.mrsw_fab_on));
        } else {
            if (quickViewButton == null) {
                return;
            }
            quickViewButton.setImageResource(R.drawable.mrsw_ic_quick_view_off);
            quickViewButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.mrsw_fab_off));
        }
    }

    public void setBottomBarShown(boolean shown) {
        bottomBarShown = shown;
        if (bottomBarShown) {
            moveTweetButton();
        } else {
            hideTweetButton();
        }
    }

    /**
     * With isProgressVisible true, the quick view is lifted by offset and the tweet button is
     * stacked above it only when the bottom bar is shown. Every other case ends by hiding the
     * tweet button, and a false isProgressVisible also fades the quick view out.
     */
    public void updateOffset(boolean isProgressVisible, int offset) {
        bottomOffset = offset;
        if (isProgressVisible) {
            showQuickView();
            if (bottomBarShown) {
                moveTweetButton();
                return;
            }
        } else {
            hideQuickView();
        }

        hideTweetButton();
    }
}
