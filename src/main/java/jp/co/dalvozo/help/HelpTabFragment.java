/*
 * Presents the help sections as tabs: a TabLayout linked to a ViewPager whose FragmentPagerAdapter
 * creates one HelpFragment per tab. The adapter builds its list of tab titles once, in its
 * constructor. Basic comes first, followed by edit, speech, tweet and crop, each added only when
 * LibraryManager reports that feature enabled or available. getItem maps each title back to a type
 * from 1 to 5 by comparing it with the same string resources, then passes that type to
 * HelpFragment.newInstance.
 */
package jp.co.dalvozo.help;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

public class HelpTabFragment extends Fragment {
    public static final String TAG = "b";

    // =============================================================================================
    // Support Classes
    // =============================================================================================

    //region Support Classes

    /**
     * ページアダプタ
     */
    private class HelpPagerAdapter extends FragmentPagerAdapter {
        /**
         * A title's index in this list is its pager position and tab position; the order is fixed
         * by the constructor.
         */
        private List<String> sectionTitles = new ArrayList<>();

        /**
         * コンストラクタ
         * @param fm FragmentManager
         */
        public HelpPagerAdapter(FragmentManager fm) {
            // getString belongs to the enclosing fragment, so the adapter must be built while the
            // fragment is attached, as it is in onCreateView.
            super(fm);

            // 基本操作は必須
            sectionTitles.add(getString(R.string.mrsw_help_section_basic));

                LibraryManager libraryManager = LibraryManager.getInstance();

                // 編集
                if (libraryManager.isAnnotationEnabled()) {
                    sectionTitles.add(getString(R.string.mrsw_help_section_edit));
                }

                // 音声読み上げ
                if (libraryManager.isSpeechEnabled()) {
                    sectionTitles.add(getString(R.string.mrsw_help_section_speech));
                }

                // つぶやき
                if (libraryManager.isTweetAvailable()) {
                    sectionTitles.add(getString(R.string.mrsw_help_section_tweet));
                }


                // 切り抜き
                if (libraryManager.isCropEnabled()) {
                    sectionTitles.add(getString(R.string.mrsw_help_section_crop));
                }
        }

        @Override
        public Fragment getItem(int position) {
            String sectionTitle = sectionTitles.get(position);
            // Type 1 (basic) is the default for any title that matches none of the checks below.
            // If two section strings had the same text, the later check would win.
            int type = 1;

            if (sectionTitle.equals(getString(R.string.mrsw_help_section_edit))) {
                type = 2;
            }
            if (sectionTitle.equals(getString(R.string.mrsw_help_section_speech))) {
                type = 3;
            }
            if (sectionTitle.equals(getString(R.string.mrsw_help_section_tweet))) {
                type = 4;
            }
            if (sectionTitle.equals(getString(R.string.mrsw_help_section_crop))) {
                type = 5;
            }

            return HelpFragment.newInstance(type);
        }

        @Override
        public int getCount() {
            return sectionTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return sectionTitles.get(position);
        }
    }
    // endregion

    // =============================================================================================
    // Support Methods
    // =============================================================================================

    /**
     * インスタンスを生成して返却します。
     *
     * @return オブジェクト
     */
    public static HelpTabFragment newInstance() {
        HelpTabFragment fragment = new HelpTabFragment();
        return fragment;
    }

    // region Overridden Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mrsw_common_tab_pager, container, false);

        // ViewPagerを設定
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.mrsw_view_viewpager);
        viewPager.setAdapter(new HelpPagerAdapter(getChildFragmentManager()));
        // Up to five pages on each side of the current one are kept. That covers all sections the
        // constructor can add, so their fragments stay alive when tabs change.
        viewPager.setOffscreenPageLimit(5);     // ページ数

        // タブを設定
        TabLayout tabLayout = (TabLayout)view.findViewById(R.id.mrsw_widget_tablayout);
        // Raises the tab bar above its sibling views in the same parent so the pager does not draw
        // over it.
        tabLayout.bringToFront();
        // Builds one tab per pager page, labelled by getPageTitle, and keeps tab selection and
        // page selection in step.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    // endregion Overridden Methods

}
