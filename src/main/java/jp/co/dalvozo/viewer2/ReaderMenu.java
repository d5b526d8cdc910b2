/*
 * Builds the reader's overlay menu and keeps it in step with the current page. The top panel holds
 * a toolbar with back navigation and a load progress bar. The bottom panel holds a navigation
 * button, a page seek bar, a page-number label, an undo-jump label and a thumbnail strip. The
 * strip can be pinned open with a button or shown only while the seek bar is dragged. Callers push
 * state in through setCurrentPage, showUndoPage, setLoadProgress and the show and hide methods.
 * Page choices, back and navigation requests go out through MenuListener. Panel slides set the
 * shared animating flag, which blocks toggleMenu and the animated path of hideProgress until the
 * slide ends.
 */
package jp.co.dalvozo.viewer2;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.widgets.pageselector.MrswPositionSelector;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

public class ReaderMenu {

    private final View topMenu;
    private final View bottomMenu;
    private final Toolbar toolbar;
    private final MrswPositionSelector positionSelector;
    private final ImageButton pagerButton;
    private final TextView pageNumber;
    private final TextView undoView;

    private final LibraryManager library = LibraryManager.getInstance();
    private final Handler handler = new Handler();
    private final MenuListener listener;
    /**
     * Set to null once hidden, so every later use checks for null, and setLoadProgress and
     * hideProgress do nothing from then on.
     */
    private ProgressBar progressBar;
    private ViewGroup thumbnailLayout;
    private ThumbnailSlider thumbnailSlider;
    /**
     * True while the thumbnail strip is pinned open with the pager button; while false, the strip
     * appears only during seek bar drags.
     */
    private boolean expanded = false;
    private boolean facing;
    /**
     * Starts true, so the first toggleMenu call hides the menu.
     */
    private boolean menuShown = true;
    /**
     * True from the start of the bottom panel's slide until it ends or is cancelled, as set by
     * visibilityListener.
     */
    private boolean animating = false;

    public ReaderMenu(View root, int layoutMode, int page, boolean isFacing, MenuListener listener) {
        this.listener = listener;
        facing = isFacing;

        topMenu = root.findViewById(R.id.mrsw_menu_top);
        toolbar = (Toolbar) topMenu.findViewById(R.id.mrsw_menu_top_toolbar);
        toolbar.setNavigationIcon(ColorHelper.tintDrawable(root.getContext(), R.drawable.mrsw_menu_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderMenu.this.listener.onBack();
            }
        });
        progressBar = (ProgressBar) topMenu.findViewById(R.id.mrsw_widget_progressbar);

        bottomMenu = root.findViewById(R.id.mrsw_menu_bottom);
        // Consumes every touch on the bottom panel's main area, so touches on its empty parts are
        // not handed on to the views behind it.
        View.OnTouchListener safeTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        //noinspection ConstantConditions
        bottomMenu.findViewById(R.id.mrsw_menu_bottom_main).setOnTouchListener(safeTouchListener);

        thumbnailLayout = (ViewGroup) bottomMenu.findViewById(R.id.mrsw_menu_bottom_thumbnail_layout);
        // expanded is still false here, so the strip always starts invisible and fully
        // transparent, ready for showThumbnails to fade it in.
        if (!expanded) {
            thumbnailLayout.setVisibility(View.INVISIBLE);
            thumbnailLayout.setAlpha(0f);
        }

        //noinspection ConstantConditions
        ImageButton navigationButton = (ImageButton) bottomMenu.findViewById(R.id.mrsw_menu_bottom_button_navigation);
        ColorHelper.tintButtonPrimary(root.getContext(), navigationButton);
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderMenu.this.listener.onNavigate();
            }
        });

        //noinspection ConstantConditions
        pagerButton = (ImageButton) bottomMenu.findViewById(R.id.mrsw_menu_bottom_button_pager_expand);
        pagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding first jumps the strip to the current page without animation and
                // schedules a thumbnail update, so the pages about to fade in start loading at the
                // right position.
                expanded = !expanded;
                if (expanded) {
                    thumbnailSlider.scrollToCurrent(false);
                    thumbnailSlider.scheduleUpdate();
                    showThumbnails();
                } else {
                    hideThumbnails();
                }
                // Re-tints the button for the new expanded state; the same call after this
                // listener sets the starting tint.
                ColorHelper.tintButtonState(topMenu.getContext(), pagerButton, expanded);
            }
        });
        ColorHelper.tintButtonState(root.getContext(), pagerButton, expanded);

        //noinspection ConstantConditions
        positionSelector = (MrswPositionSelector) bottomMenu.findViewById(R.id.mrsw_menu_bottom_position_selector);
        positionSelector.setSpineAndListener(layoutMode, new SeekBar.OnSeekBarChangeListener() {

            // Opening the strip is posted rather than run inside the touch callback, so
            // onStopTrackingTouch can still cancel it if the touch ends before it runs.
            private Runnable showThumbnailsTask = new Runnable() {
                @Override
                public void run() {
                    thumbnailSlider.scrollToCurrent(false);
                    thumbnailSlider.scheduleUpdate();
                    showThumbnails();
                }
            };

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the strip's selection; progress set from code through
                // setPosition is ignored here. The null check guards the span before
                // thumbnailSlider is assigned further down.
                if (fromUser) {
                    if (thumbnailSlider != null) {
                        thumbnailSlider.selectPage(progress, ReaderMenu.this.facing);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A pinned strip is already showing, so only a collapsed strip is opened for the
                // drag.
                if (!expanded) {
                    handler.post(showThumbnailsTask);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, a pending open is cancelled and a strip opened only for this drag is
                // faded out. The page is then committed through onPageChanged with true as the
                // third argument.
                int progress = seekBar.getProgress();
                if (!expanded) {
                    handler.removeCallbacks(showThumbnailsTask);
                }
                if (!expanded && thumbnailLayout.getVisibility() == View.VISIBLE) {
                    hideThumbnails();
                }
                ReaderMenu.this.listener.onPageChanged(progress, ReaderMenu.this.facing, true, false);
            }
        });

        thumbnailSlider = new ThumbnailSlider(root.getContext(), page, new ThumbnailContract.ThumbnailListener() {

            @Override
            public void onPageSelected(int page) {
                ReaderMenu.this.listener.onPageSelected(page);
            }

            @Override
            public boolean onThumbnailTap(int page, int pageX, int pageY) {

                // 見開き表示ではウェジットのジャンプ機能をそのまま使う
                if (!facing) {
                    // In single-page mode the book session converts the tapped position within the
                    // thumbnail to a page index. A result of -1 or less means there is no page
                    // there, and the tap is consumed without navigating.
                    if ((page = library.getBookSession().toPageIndex(page, pageX, pageY)) <= -1) {
                        return true;
                    }
                }

                ReaderMenu.this.listener.onPageChanged(page, ReaderMenu.this.facing, true, false);
                return true;
            }
        });
        // -1 is MATCH_PARENT, so the strip fills the thumbnail layout in both directions.
        thumbnailLayout.addView(thumbnailSlider, new RelativeLayout.LayoutParams(-1, -1));

        pageNumber = (TextView) bottomMenu.findViewById(R.id.mrsw_menu_bottom_page_number);
        undoView = (TextView) bottomMenu.findViewById(R.id.mrsw_menu_bottom_undo);
        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the id stored by showUndoPage, which is turned back into a page
                // number for the current mode before jumping with false as the third argument.
                // Passing showUndo false then hides the label and ignores the other two arguments.
                String uuid = (String) v.getTag();
                int page = library.getBookSession().getPageNumberFor(uuid, ReaderMenu.this.facing);
                ReaderMenu.this.listener.onPageChanged(page, ReaderMenu.this.facing, false, false);
                showUndoPage(-1, false, false);
            }
        });

        // Runs last because it uses positionSelector and pageNumber, both assigned above.
        setCurrentPage(page, isFacing);
    }

    private void showThumbnails() {
        // The visibility check keeps repeated calls from restarting the fade. setListener(null)
        // clears hideListener, which a ViewPropertyAnimator keeps for later animations; left in
        // place, it would make the strip invisible at the end of the fade-in.
        if (thumbnailLayout.getVisibility() != View.VISIBLE) {
            thumbnailLayout.setVisibility(View.VISIBLE);
            thumbnailLayout.animate().alpha(1f).setDuration(100L).setListener(null);
        }
    }

    private void hideThumbnails() {
        // Only starts the fade. hideListener switches visibility to INVISIBLE once the fade ends,
        // so the strip stays visible while its alpha drops.
        if (thumbnailLayout.getVisibility() == View.VISIBLE) {
            thumbnailLayout.animate().alpha(0f).setDuration(100L).setListener(hideListener);
        }
    }

    private final Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            thumbnailLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setPosition(int position) {
        positionSelector.setProgress(position);
    }

    /**
     * The maximum is set before the progress so the progress is measured against the new total.
     */
    public void setLoadProgress(int progress, int total) {
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Example: a book with 20 pages in the chosen mode gives a seek bar maximum of 19, so
     * positions 0 to 19 map onto pages. The page label is refreshed for the same mode.
     */
    public void setCurrentPage(int page, boolean facing) {
        this.facing = facing;
        int count = library.getBookSession().getCount(facing) - 1;
        positionSelector.setMax(count);
        setPosition(page);
        updatePageNumber(page, facing);
    }

    /**
     * Stores the id returned by getFirstText for the given page in the label's tag for the click
     * handler. It shows that id's page order plus one, so order 4 is shown as 5.
     */
    public void showUndoPage(int page, boolean facing, boolean showUndo) {
        if (showUndo) {
            undoView.setVisibility(View.VISIBLE);

            String uuid = library.getBookSession().getFirstText(page, facing);
            String format = topMenu.getResources().getString(R.string.mrsw_menu_page_format_back,
                    library.getBookSession().getPageOrder(uuid) + 1);
            undoView.setText(format);
            undoView.setTag(uuid);

        } else {
            undoView.setVisibility(View.GONE);
        }
    }

    public void hideProgress(boolean animate) {
        // The fade runs only when asked for and no panel slide is in progress; otherwise the bar
        // is removed at once. Once the field is cleared, nothing in this class restores it.
        if (!animating && animate) {
            if (progressBar != null) {
                ViewPropertyAnimator animator = progressBar.animate().alpha(0f);
                animator.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The check covers a second hideProgress call that already cleared the
                        // field during the fade.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            progressBar = null;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        } else if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }
    }

    /**
     * Ignored while a slide is running, so a quick second tap cannot reverse a slide halfway.
     */
    public void toggleMenu() {
        if (!animating) {
            if (menuShown) {
                hideMenu();
            } else {
                showMenu();
            }
        }
    }

    public void refreshThumbnail(int pageIndex) {
        thumbnailSlider.refreshThumbnail(pageIndex);
    }

    public void updatePageNumber(int page, boolean facing) {
        Context context = topMenu.getContext();
        String labelText = library.getBookSession().getPageLabel(context, page, facing, " - ");
        pageNumber.setText(labelText);
    }

    /**
     * Visibility is restored before sliding back to zero offset, because visibilityListener leaves
     * both panels INVISIBLE after a hide. Only the bottom panel's animation carries that listener,
     * so its start and end drive animating for both panels.
     */
    public void showMenu() {
        menuShown = true;
        topMenu.setVisibility(View.VISIBLE);
        topMenu.animate().translationY(0f);
        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.animate().translationY(0f).setListener(visibilityListener);
        this.listener.onMenuShown();
    }

    public void scrollToPage(int page, boolean facing) {
        thumbnailSlider.selectPage(page, facing);
    }

    /**
     * Slides each panel off its own edge by its own height, the top one up and the bottom one
     * down. onMenuHidden is reported even when the menu was already hidden.
     */
    public void hideMenu() {
        if (menuShown) {
            menuShown = false;
            topMenu.animate().translationY(-topMenu.getHeight());
            bottomMenu.animate().translationY(bottomMenu.getHeight()).setListener(visibilityListener);
        }
        this.listener.onMenuHidden();
    }

    private final Animator.AnimatorListener visibilityListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Both panels become INVISIBLE only when the finished slide was a hide, so a completed
            // show leaves them visible.
            animating = false;
            if (!menuShown) {
                topMenu.setVisibility(View.INVISIBLE);
                bottomMenu.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancel only clears the flag; visibility stays as it was.
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public boolean isMenuShown() {
        return menuShown;
    }

    /**
     * When the menu is hidden, re-applies the top panel's offset from its current height, for
     * example after that height changed; the bottom panel is left as it is.
     */
    public void resetMenuOffset() {
        if (!menuShown) {
            topMenu.setTranslationY(-topMenu.getHeight());
        }
    }

    private static final String TAG = "v";

    /**
     * Receives the menu's actions. Seek bar and thumbnail jumps call onPageChanged with true then
     * false as the two flags; the undo label passes false and false.
     */
    public interface MenuListener {
        void onPageChanged(int page, boolean facing, boolean updateHistory, boolean fromRecord);
        void onPageSelected(int page);
        void onNavigate();
        void onBack();
        void onMenuShown();
        void onMenuHidden();
    }
}
