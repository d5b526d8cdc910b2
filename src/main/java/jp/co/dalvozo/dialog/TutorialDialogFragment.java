/*
 * Shows a paged tutorial inside a dialog. onCreateDialog picks the panel list from the "type"
 * argument and stores it in content. onCreateView then builds a ViewPager whose adapter reads
 * content and adds one closing panel after the regular ones. A page-change listener keeps the
 * position dots in step and hides the skip and next buttons on the closing panel. The dialog
 * ignores outside touches and swallows Back, so it closes only through the buttons wired to
 * dismissListener, after which onDestroyView reports the type to the listener.
 */
package jp.co.dalvozo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.widgets.MrswOverScrollViewPager;
import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

/**
 * チュートリアル用のDialogFragment
 */

public class TutorialDialogFragment extends BaseDialogFragment {

    private final static String TAG = "i";

    private ViewPager viewPager;
    private MrswPositionDot positionDot;
    private Button skipButton;
    private Button nextButton;

    private int dialogType;
    private TutorialContent content;

    /**
     * Set in onCreate from DisplayUtils.isSmallLowDensity. When true, onCreate gives the dialog
     * the DialogWhenLarge style, and onActivityCreated and onConfigurationChanged skip the
     * max-height sizing.
     */
    private boolean largeScreen = false;

    public static TutorialDialogFragment newInstance(Bundle args) {
        TutorialDialogFragment f = new TutorialDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!largeScreen) {
            // Caps the dialog at the mrsw_dialog_max_height dimension. The same call repeats in
            // onConfigurationChanged so the cap is applied again after rotation.
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_dialog_max_height);
            setDialogSize(this.getDialog(), maxHeight);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!largeScreen) {
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.mrsw_dialog_max_height);
            setDialogSize(this.getDialog(), maxHeight);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        largeScreen = DisplayUtils.isSmallLowDensity(getContext());
        if (largeScreen) {
            // 1: タイトルなしのスタイル
            this.setStyle(1, R.style.Mrsw_DialogTheme_DialogWhenLarge);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //TutorialPanelのリスト生成
        List<TutorialPanel> panels = new ArrayList<>();
        // A missing "type" gives 0, which matches no case, so panels stays empty and the pager
        // shows only the closing panel.
        dialogType = getArguments().getInt("type", 0);
        TutorialPanel panel = null;
        switch (dialogType) {
            case 1:
                // Book type 3 adds a leading panel. Type 1 then yields four panels instead of
                // three, or five pages counting the closing one.
                if (LibraryManager.getInstance().getBookType() == 3) {
                    panel = new TutorialPanel(R.drawable.mrsw_tutorial_start00, R.string.mrsw_tutorial_startup_title00, R.string.mrsw_tutorial_startup_description00);
                    panels.add(panel);
                }
                panel = new TutorialPanel(R.drawable.mrsw_tutorial_start01, R.string.mrsw_tutorial_startup_title01, R.string.mrsw_tutorial_startup_description01);
                panels.add(panel);
                panel = new TutorialPanel(R.drawable.mrsw_tutorial_start02, R.string.mrsw_tutorial_startup_title02, R.string.mrsw_tutorial_startup_description02);
                panels.add(panel);
                panel = new TutorialPanel(R.drawable.mrsw_tutorial_start03, R.string.mrsw_tutorial_startup_title03, R.string.mrsw_tutorial_startup_description03);
                panels.add(panel);
                break;
            case 2:
                panel = new TutorialPanel(R.drawable.mrsw_tutorial_edit01, R.string.mrsw_tutorial_editor_title01, R.string.mrsw_tutorial_editor_description01);
                panels.add(panel);
                panel = new TutorialPanel(R.drawable.mrsw_tutorial_edit02, R.string.mrsw_tutorial_editor_title02, R.string.mrsw_tutorial_editor_description02);
                panels.add(panel);
                break;
            case 3:
                // Layout mode 0 selects the _l images and any other mode the _r images; the titles
                // and descriptions are the same either way.
                if (LibraryManager.getInstance().getLayoutMode() == 0) {
                    panel = new TutorialPanel(R.drawable.mrsw_tutorial_tweet01_l, R.string.mrsw_tutorial_tweet_title01, R.string.mrsw_tutorial_tweet_description01);
                    panels.add(panel);
                    panel = new TutorialPanel(R.drawable.mrsw_tutorial_tweet02_l, R.string.mrsw_tutorial_tweet_title02, R.string.mrsw_tutorial_tweet_description02);
                    panels.add(panel);
                } else {
                    panel = new TutorialPanel(R.drawable.mrsw_tutorial_tweet01_r, R.string.mrsw_tutorial_tweet_title01, R.string.mrsw_tutorial_tweet_description01);
                    panels.add(panel);
                    panel = new TutorialPanel(R.drawable.mrsw_tutorial_tweet02_r, R.string.mrsw_tutorial_tweet_title02, R.string.mrsw_tutorial_tweet_description02);
                    panels.add(panel);
                }
                break;
        }

        //最後のパネルのデータを生成
        FinalPanelText finalText = new FinalPanelText(R.string.mrsw_tutorial_common_title_start, R.string.mrsw_tutorial_common_button_start);

        //TutorialContentを生成
        content = new TutorialContent(panels, finalText);

        // content was assigned just above, before any view exists. TutorialPagerAdapter reads it,
        // so onCreateView relies on this method having run first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // setCanceledOnTouchOutside
        dialog.setCanceledOnTouchOutside(false);
        // The title feature is requested here because Window only accepts features before a
        // content view is attached, and the view is added later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog acts on Back when the key is released, so consuming the key-up keeps
                // it from being cancelled. Together with setCanceledOnTouchOutside(false), this
                // leaves the dismissListener buttons as the way to close it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // pretend we've processed it
                } else {
                    return false; // pass on to be processed as normal
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.mrsw_dialog_tutorial_root, container);

        TutorialPagerAdapter adapter = new TutorialPagerAdapter();
        MrswOverScrollViewPager pager = (MrswOverScrollViewPager) content.findViewById(R.id.mrsw_view_viewpager);
        // The adapter and the page listener go on the inner ViewPager held by the over-scroll
        // wrapper, not on the wrapper itself.
        viewPager = (ViewPager) pager.getOverScrollView();
        viewPager.setAdapter(adapter);

        positionDot = (MrswPositionDot) content.findViewById(R.id.mrsw_position_dot);
        // The dot count includes the closing page. onPageSelected compares the position against
        // the dot view's child count, which is taken to match this count.
        positionDot.setCount(adapter.getCount());

        skipButton = (Button) content.findViewById(R.id.mrsw_button_skip);
        skipButton.setOnClickListener(dismissListener);

        nextButton = (Button) content.findViewById(R.id.mrsw_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward with animation. The button is hidden on the closing page,
                // so it is not offered past the last index.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                positionDot.setCurrentPosition(position);
                // Example: type 2 gives two panels plus the closing one, so at position 2 both
                // buttons hide, and swiping back to 1 shows them again.
                if (position == positionDot.getChildCount() - 1) {
                    skipButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        return content;
    }

    @Override
    public void onDestroyView() {
        // Reports result code -1, the same value as DialogInterface.BUTTON_POSITIVE, and passes
        // the tutorial type so the receiver can tell which tutorial ended. This runs whichever
        // button closed the dialog.
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", dialogType);

            listener.onDialogResult(bundle, -1);
        }
        super.onDestroyView();
    }

    /**
     * Pages 0 to panels.size()-1 show regular panels, and the page after them shows the closing
     * panel. Each page view is inflated on demand, and the view itself serves as the page key.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Identity comparison works because instantiateItem returns the added view itself as
            // the key.
            return view == o;
        }

        @Override
        public int getCount() {
            return content.panels.size() + 1;//a final panel
        }

        public TutorialPanel getPanel(int viewpagerIndex) {
            // Only called with positions below panels.size(); the closing page's index would be
            // out of range for this list.
            return content.panels.get(viewpagerIndex);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View root = null;
            // Example: with four panels, positions 0 to 3 take the else branch and position 4
            // builds the closing panel.
            if (position >= content.panels.size()) {
                root = View.inflate(getContext(), R.layout.mrsw_dialog_tutorial_panel_final, null);
                TextView title = (TextView) root.findViewById(R.id.mrsw_tutorial_panel_title);
                title.setText(content.finalPanel.titleRes);
                Button button = (Button) root.findViewById(R.id.mrsw_tutorial_panel_button);
                // The closing panel's button shares dismissListener with the skip button, so both
                // end the tutorial the same way.
                button.setOnClickListener(dismissListener);
                button.setText(content.finalPanel.buttonRes);
            } else {
                root = View.inflate(getContext(), R.layout.mrsw_dialog_tutorial_panel_normal, null);
                TutorialPanel panelData = getPanel(position);

                ImageView imageView = (ImageView) root.findViewById(R.id.mrsw_tutorial_panel_image);
                imageView.setImageResource(panelData.imageRes);

                TextView titleText = (TextView) root.findViewById(R.id.mrsw_tutorial_panel_title);
                titleText.setText(panelData.titleRes);

                TextView descriptionText = (TextView) root.findViewById(R.id.mrsw_tutorial_panel_description);
                descriptionText.setText(panelData.descriptionRes);
            }

            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view that ViewPager hands back from instantiateItem frees pages far
            // from the current one, and instantiateItem rebuilds them when they are needed again.
            container.removeView((View) object);
        }
    }

    /*
     *チュートリアルの中身一式
     */
    public static class TutorialContent {

        /**
         * Regular panels in display order. The closing panel is held separately in finalPanel and
         * is never part of this list.
         */
        private List<TutorialPanel> panels;
        private FinalPanelText finalPanel;

        public TutorialContent(List<TutorialPanel> panels, FinalPanelText finalPanel) {
            this.panels = panels;
            this.finalPanel = finalPanel;
        }
    }

    /*
     *チュートリアルの本編ページ
     */
    public static class TutorialPanel {

        /**
         * Drawable and string resource ids, read directly by the adapter through the outer class's
         * access to these private fields.
         */
        private int imageRes;
        private int titleRes;
        private int descriptionRes;

        public TutorialPanel(int image, int title, int description) {
            this.imageRes = image;
            this.titleRes = title;
            this.descriptionRes = description;
        }
    }

    /*
     *チュートリアルの一番最後のページ
     */
    public static class FinalPanelText {

        /**
         * String resource ids for the closing panel's title and button label.
         */
        private int titleRes;
        private int buttonRes;

        public FinalPanelText(int title, int button) {
            this.titleRes = title;
            this.buttonRes = button;
        }
    }
}
