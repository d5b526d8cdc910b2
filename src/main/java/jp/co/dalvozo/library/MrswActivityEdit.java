/*
 * An Android activity that runs an annotation editor (pen, sticky note, highlight) over one page
 * view. onCreate posts initToolbar, which posts cancelToast; that builds the page view, then posts
 * initFloatingMenu, which posts onEditorStarted to apply the current mode, so each step runs after
 * the one before has finished. The page view reports taps and state through PageController's
 * DrawerCallback methods, which open dialogs. Dialog results come back to onDialogResult, routed
 * by the "type" and "action" ints in the Bundle. The AnnotationSession singleton holds the current
 * mode and the undo/redo history that the toolbars and switchEditorMode read.
 */
package jp.co.dalvozo.library;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.viewer2.DrawerCallback;
import jp.co.dalvozo.viewer2.NoteEditorView;
import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.annotation.Sheet;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.dialog.BaseDialogFragment;
import jp.co.dalvozo.dialog.MessageDialog;
import jp.co.dalvozo.dialog.NoteEditorDialogFragment;
import jp.co.dalvozo.dialog.TutorialDialogFragment;
import jp.co.dalvozo.toolbar.EditToolbar;
import jp.co.dalvozo.toolbar.EditToolbar2;
import jp.co.dalvozo.toolbar.NoteToolbar;
import jp.co.dalvozo.toolbar.PenToolbar;

/**
 * Receives dialog callbacks through onDialogResult and onDialogClosed; the show methods near the
 * end of the class write the "type"/"action" pairs that onDialogResult switches on.
 */
public class MrswActivityEdit extends BaseActivity implements BaseDialogFragment.DialogListener {
    private static final String LOG_TAG = "MrswActivityEdit";

    /**
     * Loaded once in onCreate, and the same two Animation instances are used for both the fab and
     * the menu items layout.
     */
    protected Animation slideInAnimation, slideOutAnimation;

    /**
     * Assigned in cancelToast and null until then, which is why onWindowFocusChanged checks it. It
     * holds the page view at index 0, then the menu overlay and any toolbars added later.
     */
    private ViewGroup rootLayout;
    /**
     * These three holders are created lazily and only once; code that can run before creation,
     * such as the toolbar listeners and switchEditorMode, checks them for null.
     */
    private PageController pageController = null;
    private FloatingMenu floatingMenu = null;
    private EditorControls editorControls = null;

    // Page Controller
    class PageController implements DrawerCallback {
        /**
         * Bounds of rootLayout, captured inside the delayed runnable in applyConfiguration and
         * passed to the page view.
         */
        private Rect pageRect;
        private NoteEditorView pageView = null;
        /**
         * Stays -1 until applyConfiguration asks the book session for a page number.
         */
        private int documentId = -1;
        private boolean vertical = false; // 縦書きにするか否か

        /**
         * The label keys the undo/redo history in AnnotationSession. It depends on documentId and
         * vertical, so after a rotation undo and redo act on the label for the new orientation.
         */
        private String getPageLabel() {
            return controller.getBookSession().getPageText(documentId, vertical);
        }

        /**
         * Removes and pauses the current page view and drops the reference; when no view exists
         * the call does nothing, so applyConfiguration can call it unconditionally.
         */
        protected void releaseView() {
            if(pageView != null) {
                rootLayout.removeView(pageView);
                pageView.pauseEditing();
                pageView = null;
            }
        }

        /**
         * Rebuilds the page view for an orientation: landscape gives vertical = true, and the page
         * number is then looked up for the cached book path with that flag. Editing resumes only
         * inside the delayed runnable, after the new view has been added.
         */
        protected void applyConfiguration(Configuration newConfig) {
            releaseView();

            vertical = DisplayUtils.isLandscape(newConfig);

            // 専用のView作成
            String bookPath = ContentCacheManager.getCachePath(getApplicationContext(), controller.getBookIdOrDefault());

            documentId = controller.getBookSession().getPageNumberFor(bookPath, vertical);
            pageView = new NoteEditorView(getApplicationContext(), documentId, vertical);
            // Index 0 keeps the page beneath the menu and toolbars kept across rotation.
            rootLayout.addView(pageView, 0, new FrameLayout.LayoutParams(-1, -1));

            // アニメーション分だけ遅らせる
            pageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The root's bounds are read when the runnable runs, not when it is posted, so
                    // setBounds gets the layout in effect after the delay.
                    pageRect = new Rect(
                            rootLayout.getLeft(),
                            rootLayout.getTop(),
                            rootLayout.getRight(),
                            rootLayout.getBottom());
                    // Passing this controller as the DrawerCallback makes the view's callbacks
                    // land in the overrides below.
                    pageView.setBounds(pageRect, PageController.this);
                    pageView.resumeEditing();
                }
            }, controller.mediumAnimDuration);
        }

        @Override
        public void onPageChanged(int errorCode) {
            showErrorDialog(errorCode);
        }

        @Override
        public void setPosition(int x, int y) {
            showPointInputDialog(x, y);
        }

        @Override
        public void setTitle(int noteKey, String title) {
            showTextInputDialog(noteKey, title);
        }

        @Override
        public void setVisible(boolean visible) {
            if(pageView != null)
                pageView.selectNoteTool(documentId, visible);
        }

        @Override
        public void setFlags(boolean flag0, boolean flag1) {
            editorControls.penBar.setUndoRedoEnabled(flag0, flag1);
            editorControls.undoRedoBar.setUndoRedoEnabled(flag0, flag1);
        }

        @Override
        public void selectItem(int noteKey) {
            showEraseNoteDialog(noteKey);
        }
    }

    // Editor Controls
    class EditorControls {
        public PenBar penBar = new PenBar();
        public SimpleBar simpleBar = new SimpleBar();
        public UndoRedoBar undoRedoBar = new UndoRedoBar();

        // ペン用
        class PenBar {
            private PenToolbar bar;
            /**
             * onStashed performs an undo and onPaletteToggled a redo on the current page label;
             * both refresh this bar's buttons and reload the page view with the returned Sheet.
             * onToolSelected opens the delete-all confirmation.
             */
            private final EditToolbar.EditToolbarListener listener = new EditToolbar.EditToolbarListener() {
                @Override
                public void onDismissed() {
                    resetEditor();
                    if (floatingMenu != null) floatingMenu.showFab();
                }
                @Override
                public void onStashed() {
                    AnnotationSession session = AnnotationSession.getInstance();
                    // Only this bar's buttons are refreshed here, not the highlight bar's.
                    Sheet sheet = session.undo(pageController.getPageLabel());
                    setUndoRedoEnabled(session.canUndo(), session.canRedo());
                    pageController.pageView.setNoteData(sheet);
                }
                @Override
                public void onPaletteToggled() {
                    AnnotationSession session = AnnotationSession.getInstance();
                    Sheet sheet = session.redo(pageController.getPageLabel());
                    setUndoRedoEnabled(session.canUndo(), session.canRedo());
                    pageController.pageView.setNoteData(sheet);
                }
                @Override
                public void onToolSelected(int what) { showDeleteConfirmDialog(what); }
            };

            /**
             * Each call creates a new PenToolbar, replaces the reference in bar, and appends it as
             * the topmost child of rootLayout.
             */
            protected void addToLayout() {
                bar = new PenToolbar(getApplicationContext());
                bar.open(true, listener);
                rootLayout.addView(bar);
            }

            /**
             * Does nothing while bar is null, that is, before the first addToLayout.
             */
            protected void setUndoRedoEnabled(boolean undo, boolean redo) {
                if (bar != null) {
                    bar.setEnabledUndoButton(undo);
                    bar.setEnabledRedoButton(redo);
                }
            }
        }

        // 付箋用
        class SimpleBar {
            private NoteToolbar bar;
            /**
             * The sticky-note toolbar has no undo/redo, so its stash and palette callbacks do
             * nothing; dismiss and delete behave as in the other bars.
             */
            private final EditToolbar.EditToolbarListener listener = new EditToolbar.EditToolbarListener() {
                @Override
                public void onDismissed() {
                    resetEditor();
                    if (floatingMenu != null) floatingMenu.showFab();
                }
                @Override
                public void onStashed() {}
                @Override
                public void onPaletteToggled() {}

                @Override
                public void onToolSelected(int what) { showDeleteConfirmDialog(what); }
            };

            protected void addToLayout() {
                bar = new NoteToolbar(getApplicationContext());
                bar.showWithListener(true, listener);
                rootLayout.addView(bar);
            }
        }

        // ハイライト用
        class UndoRedoBar {
            private EditToolbar2 bar;
            /**
             * Same undo/redo wiring as PenBar, but on an EditToolbar2; switchEditorMode uses it
             * for mode 3.
             */
            private final EditToolbar.EditToolbarListener listener = new EditToolbar.EditToolbarListener() {
                @Override
                public void onDismissed() {
                    resetEditor();
                    if (floatingMenu != null) floatingMenu.showFab();
                }
                @Override
                public void onStashed() {
                    AnnotationSession session = AnnotationSession.getInstance();
                    Sheet sheet = session.undo(pageController.getPageLabel());
                    setUndoRedoEnabled(session.canUndo(), session.canRedo());
                    pageController.pageView.setNoteData(sheet);
                }
                @Override
                public void onPaletteToggled() {
                    AnnotationSession session = AnnotationSession.getInstance();
                    Sheet sheet = session.redo(pageController.getPageLabel());
                    setUndoRedoEnabled(session.canUndo(), session.canRedo());
                    pageController.pageView.setNoteData(sheet);
                }
                @Override
                public void onToolSelected(int what) { showDeleteConfirmDialog(what); }
            };

            protected void addToLayout() {
                bar = new EditToolbar2(getApplicationContext());
                bar.showWithListener(true, listener);
                rootLayout.addView(bar);
            }

            protected void setUndoRedoEnabled(boolean undo, boolean redo) {
                if (bar != null) {
                    bar.setEnabledUndoButton(undo);
                    bar.setEnabledRedoButton(redo);
                }
            }
        }
    }

    // Floating Menu
    class FloatingMenu {
        private FloatingActionButton fab;

        private View menuView;
        private LinearLayout itemsLayout;
        /**
         * Gates showFab and hideFab; within this class it is only ever set to true.
         */
        private boolean expanded = true;

        private ArrayList<LinearLayout> menuItems = new ArrayList<>();
        /**
         * Both animators fade menuView's background between transparent and the menu colour over
         * shortAnimDuration, linearly.
         */
        private final ValueAnimator showAnimator, hideAnimator;

        /**
         * The update listeners use menuView, which initMenu assigns, so neither animator may start
         * before initMenu has run.
         */
        FloatingMenu() {
            int to = ContextCompat.getColor(getApplicationContext(), R.color.mrsw_background_fab_menu);
            int from = ContextCompat.getColor(getApplicationContext(), android.R.color.transparent);

            showAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    menuView.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            showAnimator.setDuration(controller.shortAnimDuration);
            showAnimator.setInterpolator(new LinearInterpolator());

            hideAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), to, from);
            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    menuView.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            hideAnimator.setDuration(controller.shortAnimDuration);
            hideAnimator.setInterpolator(new LinearInterpolator());
        }

        /**
         * Makes item `which` visible, but shows the fab only if no item was visible before. Trace
         * from initMenu: calls with 0 and 1 make those items visible, so the call (2, true) finds
         * them visible, turns showFab false, and the fab is not shown here.
         */
        private void showItem(int which, boolean showFab) {
            // 既に表示されている項目がある場合、FABは表示しない
            for(LinearLayout item : menuItems) {
                if(item.getVisibility() == View.VISIBLE)
                    showFab = false;
            }

            menuItems.get(which).setVisibility(View.VISIBLE);
            expanded = true;
            if(showFab) showFab();
        }

        /**
         * bringToFront keeps the fab above the menu overlay and toolbars added to rootLayout after
         * it. The slide-in only plays when the fab is GONE, so repeated calls don't replay it.
         */
        private void showFab() {
            if(expanded) {
                fab.bringToFront();

                // 表示されていない場合のみアニメーションで表示
                if (fab.getVisibility() == View.GONE) {
                    fab.startAnimation(slideInAnimation);
                    fab.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Plays the slide-out only if the fab is not already GONE.
         */
        private void hideFab() {
            if(expanded) {
                // 表示されているときだけ隠す
                if (fab.getVisibility() != View.GONE) {
                    fab.startAnimation(slideOutAnimation);
                    fab.setVisibility(View.GONE);
                }
            }
        }

        /**
         * View.isShown is true only when the view and all its ancestors are visible and attached,
         * so the INVISIBLE overlay counts as hidden.
         */
        private boolean isMenuShown() {
            return menuView.isShown();
        }

        /**
         * The overlay becomes visible at once while its background fades in; the items slide in
         * only if they were GONE.
         */
        private void showMenu() {
            menuView.setVisibility(View.VISIBLE);
            showAnimator.start();

            // 表示されていない場合のみアニメーションで表示
            if (itemsLayout.getVisibility() == View.GONE) {
                itemsLayout.startAnimation(slideInAnimation);
                itemsLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The overlay is made INVISIBLE only after shortAnimDuration, the same length as
         * hideAnimator, so the fade can finish before the overlay disappears and stops receiving
         * touches.
         */
        private void hideMenu() {
            hideAnimator.start();

            // 表示されているときだけ隠す
            if(itemsLayout.getVisibility() != View.GONE) {
                itemsLayout.startAnimation(slideOutAnimation);
                itemsLayout.setVisibility(View.GONE);
            }

            menuView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuView.setVisibility(View.INVISIBLE);
                }
            }, controller.shortAnimDuration);
        }

        /**
         * Wires the fab to toggle the menu and a tap on the overlay to close it. Each item button
         * closes the menu and switches to mode 1, 2 or 3, so menuItems index i corresponds to mode
         * i + 1.
         */
        protected void initMenu() {
            fab = (FloatingActionButton) findViewById(R.id.mrsw_fab_editor);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isMenuShown()) hideMenu();
                    else showMenu();
                }
            });

            // The overlay is inflated without a parent and added after the page view, so it sits
            // above the page.
            menuView = View.inflate(getBaseContext(), R.layout.mrsw_fab_menu_editor, null);
            menuView.setVisibility(View.INVISIBLE);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                }
            });
            rootLayout.addView(menuView);

            itemsLayout = (LinearLayout) menuView.findViewById(R.id.mrsw_floating_action_menu_layout_item);
            // Items start GONE so the first showMenu plays their slide-in.
            itemsLayout.setVisibility(View.GONE);

            LinearLayout item;
            FloatingActionButton button;

            item = (LinearLayout) menuView.findViewById(R.id.mrsw_floating_action_menu_layout_pen);
            button = (FloatingActionButton) item.findViewById(R.id.mrsw_floating_action_menu_button_pen);
            ColorHelper.tintDrawableColor(getApplicationContext(), button.getDrawable(), R.color.mrsw_white);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    switchEditorMode(1);
                }
            });
            menuItems.add(0, item);

            item = (LinearLayout) menuView.findViewById(R.id.mrsw_floating_action_menu_layout_note);
            button = (FloatingActionButton) item.findViewById(R.id.mrsw_floating_action_menu_button_note);
            ColorHelper.tintDrawableColor(getApplicationContext(), button.getDrawable(), R.color.mrsw_white);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    switchEditorMode(2);
                }
            });
            menuItems.add(1, item);

            item = (LinearLayout) menuView.findViewById(R.id.mrsw_floating_action_menu_layout_highlight);
            button = (FloatingActionButton) item.findViewById(R.id.mrsw_floating_action_menu_button_highlight);
            ColorHelper.tintDrawableColor(getApplicationContext(), button.getDrawable(), R.color.mrsw_white);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    switchEditorMode(3);
                }
            });
            menuItems.add(2, item);

            // 順番決定
            showItem(0, false);
            showItem(1, false);
            showItem(2, true);
        }
    }

    /**
     * Handles modes 1 to 3 by hiding the fab, adding that mode's toolbar and setting the subtitle.
     * Any other value skips those steps but still goes through the mode-change and flag steps.
     * Toolbars are added only when an action bar exists.
     */
    private void switchEditorMode(final int mode) {
        // Menu
        if(floatingMenu != null && mode >= 1 && mode <= 3)
            floatingMenu.hideFab();

        // Content
        final ActionBar actionBar = getSupportActionBar();
        if(editorControls != null && actionBar != null) {
            // 1: ペン、2: 付箋、3: ハイライト
            switch(mode) {
                case 1:
                    editorControls.penBar.addToLayout();
                    actionBar.setSubtitle(getString(R.string.mrsw_editor_title_format, getString(R.string.mrsw_editor_data_type_pen)));
                    break;

                case 2:
                    editorControls.simpleBar.addToLayout();
                    actionBar.setSubtitle(getString(R.string.mrsw_editor_title_format, getString(R.string.mrsw_editor_data_type_note)));
                    break;

                case 3:
                    editorControls.undoRedoBar.addToLayout();
                    actionBar.setSubtitle(getString(R.string.mrsw_editor_title_format, getString(R.string.mrsw_editor_data_type_highlight)));
                    break;
            }
        }

        // Layout
        if(pageController != null) {
            // モード変更
            final AnnotationSession session = AnnotationSession.getInstance();
            // Saving and logging happen only on a real change, so onEditorStarted, which passes
            // the session's current mode, triggers neither and only pushes the flags.
            if(mode != session.getMode()) {
                // 現在のモードを保存して終了を記録
                session.save(getApplicationContext());
                // The end is logged under the old mode's tool name before the new tool's event is
                // logged.
                EventLogger.logClipEnd(getApplicationContext(), EventLogger.toolName(session.getMode()), false);

                // ここで変更
                EventLogger.onEvent(getApplicationContext(), EventLogger.toolName(mode));
                pageController.pageView.updatePageState(mode, pageController.documentId, true);
            }

            // 取り消し／やり直し状況を各バーへ反映
            boolean undo = session.canUndo();
            boolean redo = session.canRedo();
            // Pushes the session's undo/redo state to both undo-capable bars through
            // PageController.setFlags.
            pageController.setFlags(undo, redo);
        }
    }

    private void resetEditor() {}

    /**
     * Looks up rootLayout, and creates the bar holders and pageController only once. The page
     * view is then rebuilt for the current configuration.
     */
    protected void cancelToast() {
        rootLayout = (ViewGroup) findViewById(R.id.mrsw_layout_activity_view);

        // The background colour is reapplied on every run, including after each configuration
        // change.
        int backgroundColor = controller.getBackgroundColor(getApplicationContext());
        rootLayout.setBackgroundColor(backgroundColor);

        // 各バー初期化
        if(editorControls == null) editorControls = new EditorControls();

        // ページの初期化
        if(pageController == null) pageController = new PageController();
        // Runs every time, so each call replaces the page view while the holders and the menu
        // stay.
        pageController.applyConfiguration(getResources().getConfiguration());

        if(floatingMenu == null) {
            // Posted so the menu overlay is built after this message, once the page view is
            // already at index 0 of rootLayout.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initFloatingMenu();
                }
            });
        }
    }

    /**
     * If the layout has no toolbar, no support action bar is set, and switchEditorMode will then
     * add no editor toolbars.
     */
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mrsw_menu_top);
        if (toolbar != null) {
            toolbar.setTitle(R.string.mrsw_activity_title_edit);

            toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getApplicationContext(), R.drawable.mrsw_menu_back, R.color.mrsw_white));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            setSupportActionBar(toolbar);
        }

        // Posted so page setup runs after setSupportActionBar has taken effect.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelToast();
            }
        });
    }

    /**
     * Posts onEditorStarted so the starting mode is applied only after the fab and the menu exist.
     */
    protected void initFloatingMenu() {
        floatingMenu = new FloatingMenu();
        floatingMenu.initMenu();

        handler.post(new Runnable() {
            @Override
            public void run() {
                onEditorStarted();
            }
        });
    }

    /**
     * The tutorial (Bundle type 2) is shown only while the preference is false, and the preference
     * is then set through the controller so it is not shown again.
     */
    protected void onEditorStarted() {
        switchEditorMode(AnnotationSession.getInstance().getMode());

        // 初回のみ、チュートリアルを表示する
        if(controller.getViewerPreferences().isTutorialEdit() == false) {
            Bundle args = new Bundle();
            args.putInt("type", 2);
            TutorialDialogFragment.newInstance(args).show(getSupportFragmentManager(), TutorialDialogFragment.class.getSimpleName());
            controller.setTutorialEdit(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always ends the editor through setResultAndFinish with no result Bundle.
        setResultAndFinish(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // contentAreaは一度Releaseする
                cancelToast();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout and the two animations are set up here; everything else follows through
        // the posted chain starting at initToolbar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrsw_activity_edit);

        slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mrsw_slide_in_from_bottom);
        slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.mrsw_slide_out_to_bottom);

        handler.post(new Runnable() {
            @Override
            public void run() {
                initToolbar();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDialogResult(Bundle args, int which) {
        switch(args.getInt("type", 0)) {
            case 100:
                switch(args.getInt("action", 0)) {
                    case 4:
                        if(which == Dialog.BUTTON_POSITIVE) {
                            // 該当付箋の削除
                            int noteKey = args.getInt("inputId");
                            pageController.pageView.highlightNote(noteKey);
                            pageController.pageView.clearNoteLayer();
                        }
                        break;

                    case 5:
                        if (which == Dialog.BUTTON_POSITIVE) {
                            // 全削除
                            if (pageController != null)
                                pageController.pageView.selectNoteTool(pageController.documentId, true);
                        }
                        controller.enableRetry();
                        break;
                }
                break;

            case 501:
                switch(args.getInt("action", 0)) {
                    case 100: {
                        // 付箋の文字列の反映
                        String text = args.getString("inputText", ""); // 付箋に反映される文字列
                        // A -1 default means the Bundle had no inputId, as written by
                        // showPointInputDialog. Example: a tap at (120, 340) ends in
                        // addNoteAt(text, Point(120, 340)).
                        int noteKey = args.getInt("inputId", -1); // 既存

                        if (noteKey == -1) {
                            int x = args.getInt("positionX", 0);
                            int y = args.getInt("positionY", 0);
                            Point pt = new Point(x, y);
                            pageController.pageView.addNoteAt(text, pt);
                        } else {
                            // 既存付箋に文章を追加する場合。
                            pageController.pageView.applyNoteText(noteKey, text);
                        }
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroyDialog(View view) { }

    @Override
    public void onDialogClosed(String sender) {
        // ダイアログのキャンセル反映を行う
        if(sender.equals(NoteEditorDialogFragment.TAG))
            pageController.pageView.clearNoteLayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if(rootLayout != null) {
                EventLogger.onEvent(getApplicationContext(), EventLogger.toolName(AnnotationSession.getInstance().getMode()));
            }
        } else {
            EventLogger.logClipEnd(getApplicationContext(), null, true);
        }
    }

    /**
     * Reached through PageController.setTitle; the note's existing text is preset as inputText.
     */
    private void showTextInputDialog(int noteKey, String initialText)  {
        Bundle args = new Bundle();
        args.putInt("type", 501);
        args.putInt("action", 100);
        args.putInt("inputId", noteKey);
        args.putString("inputText", initialText);

        NoteEditorDialogFragment.newInstance(args).show(getSupportFragmentManager(), NoteEditorDialogFragment.TAG);
    }

    /**
     * No inputId is written, so the result adds a new note at (x, y).
     */
    private void showPointInputDialog(int x, int y)  {
        Bundle args = new Bundle();
        args.putInt("type", 501);
        args.putInt("action", 100);
        args.putInt("positionX", x);
        args.putInt("positionY", y);

        NoteEditorDialogFragment.newInstance(args).show(getSupportFragmentManager(), NoteEditorDialogFragment.TAG);
    }

    @Override
    protected void setResultAndFinish(Bundle args) {
        super.setResultAndFinish(args);

        EventLogger.logClipEnd(getApplicationContext(), EventLogger.toolName(AnnotationSession.getInstance().getMode()), false);
        AnnotationSession.getInstance().save(getApplicationContext());
        AnnotationSession.getInstance().setMode(0);
        finish();
    }

    /**
     * The dialog writes type 100 and action 4; on OK, onDialogResult acts on the note given by
     * inputId.
     */
    protected void showEraseNoteDialog(int noteKey) {
        Bundle args = new Bundle();
        args.putInt("type", 100);
        args.putInt("action", 4);
        args.putInt("inputId", noteKey);

        args.putString("message", getResources().getString(R.string.mrsw_editor_message_erase_note));
        args.putInt("positiveResourceId", R.string.mrsw_button_ok);
        args.putInt("negativeResourceId", R.string.mrsw_button_cancel);
        args.putBoolean("canceledOnTouchOutside", true);

        MessageDialog.newInstance(args, null).show(getSupportFragmentManager(), MessageDialog.TAG);
    }

    /**
     * The tool value only chooses the message: 1, 2 and 3 name pen, note and highlight, and any
     * other value gets the general erase-all text. The later putInt("type", 100) replaces the
     * tool, so the result is always handled as type 100, action 5. Example: tool 2 shows the note
     * message and returns as 100/5.
     */
    private void showDeleteConfirmDialog(int tool) {
        Bundle args = new Bundle();
        args.putInt("type", tool);

        String message;
        switch(tool) {
            case 1:
                message = getString(R.string.mrsw_editor_message_format_delete_all, getString(R.string.mrsw_editor_data_type_pen));
                break;
            case 2:
                message = getString(R.string.mrsw_editor_message_format_delete_all, getString(R.string.mrsw_editor_data_type_note));
                break;
            case 3:
                message = getString(R.string.mrsw_editor_message_format_delete_all, getString(R.string.mrsw_editor_data_type_highlight));
                break;
            default:
                message = getString(R.string.mrsw_editor_message_erase_all);
                break;
        }

        args.putString("message", message);

        args.putInt("type", 100);
        args.putInt("action", 5);
        args.putInt("positiveResourceId", R.string.mrsw_button_ok);
        args.putInt("negativeResourceId", R.string.mrsw_button_cancel);
        args.putBoolean("canceledOnTouchOutside", true);

        MessageDialog.newInstance(args, null).show(getSupportFragmentManager(), MessageDialog.TAG);
    }


}
