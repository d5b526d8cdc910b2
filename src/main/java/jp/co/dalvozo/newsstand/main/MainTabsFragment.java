/*
 * Builds and drives the main screen's tabbed pager: a shelf tab, a latest or featured tab, then
 * one tab for each subscribed category that has issues. reloadTabs rebuilds the shared tabItems
 * list from the library. It compares each category's issue ids with those TabIssueCache saved at
 * the previous reload, pins categories that have unseen issues, saves the new ids and rebuilds the
 * custom tab views. The adapter reads tabItems for page count, titles, fragments and tab views,
 * and selecting a page restyles the tabs and unpins the selected category. onCreate and
 * onViewCreated must both run before reloadTabs, which uses the list, the adapter and the tab
 * layout they create.
 */
package jp.co.dalvozo.newsstand.main;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.util.DrawableUtils;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.ractive.newsstandhachimaruhero.R;

public class MainTabsFragment extends Fragment {

    /**
     * One entry of tabItems; category is set only for BackNumber tabs and stays null for the Shelf
     * and Latest tabs.
     */
    private class TabItem {
        public AppTypes.Tab type;
        public String title;
        public Catalog.Categories.Category category;

        TabItem(String title, AppTypes.Tab type) {
            this.title = title;
            this.type = type;
        }

        TabItem(String title, AppTypes.Tab type, Catalog.Categories.Category category) {
            this.title = title;
            this.type = type;
            this.category = category;
        }
    }

    /**
     * Pages, titles and fragments all follow tabItems by position, so notifyDataSetChanged must
     * follow any change to that list.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TabItem item = tabItems.get(position);
            switch (item.type) {
                case Shelf:
                    return ShelfFragment.newInstance();
                case Latest:
                    return LatestIssueFragment.newInstance();
                case BackNumber:
                    // Category pages learn which category to show only through the "categoryId"
                    // argument.
                    Bundle args = new Bundle();
                    args.putString("categoryId",
                            item.category.getId());
                    return BackIssueFragment.newInstance(args);
            }
            return null;
        }

        /**
         * Calls instantiateItem directly to reach a page's fragment: it returns the fragment the
         * adapter already holds for that position, or builds one through getItem when none is
         * held.
         */
        Fragment getFragment(ViewPager vp, int position) {
            return (Fragment) super.instantiateItem((ViewGroup) vp, position);
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).title;
        }

        /**
         * Builds the custom view for one tab. The title may wrap to two lines before it is cut
         * with an ellipsis. Badge and icon start hidden. The shelf tab shows its icon, and shows a
         * "new" badge when TabIssueCache reports unread issues. A category tab shows the badge
         * only while its category is pinned. The Latest tab gets neither.
         */
        View createTabView(int position) {
            Context context = MainTabsFragment.this.getContext();
            View tabItemView = View.inflate(context, R.layout.components_tab_with_icon, null);
            TextView tabText = (TextView) tabItemView.findViewById(R.id.text_title);
            tabText.setText(getPageTitle(position));
            tabText.setMaxLines(2);
            tabText.setEllipsize(TextUtils.TruncateAt.END);

            ImageView tabBadge = (ImageView) tabItemView.findViewById(R.id.image_badge);
            tabBadge.setVisibility(View.GONE);

            ImageView tabIcon = (ImageView) tabItemView.findViewById(R.id.image_icon);
            tabIcon.setVisibility(View.GONE);

            if (tabItems.get(position).type.isShelf()) {
                tabIcon.setVisibility(View.VISIBLE);
                tabIcon.setImageResource(R.drawable.ic_shelf);

                tabBadge.setImageResource(R.drawable.badge_new);
                tabBadge.setVisibility(TabIssueCache.hasUnreadIssues() ? View.VISIBLE : View.GONE);
            } else if (tabItems.get(position).type.isBackNumber()) {
                tabBadge.setImageResource(R.drawable.badge_new);
                tabBadge.setVisibility(
                        AppApplication.isPinned(
                                tabItems.get(position).category.getId()) ? View.VISIBLE : View.GONE
                );
            }
            return tabItemView;
        }
    }

    public static MainTabsFragment newInstance() {
        return new MainTabsFragment();
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private TabsPagerAdapter pagerAdapter;
    /**
     * Shared by this fragment and the adapter; created empty in onCreate and refilled in
     * reloadTabs.
     */
    private List<TabItem> tabItems;
    // Index of the first category (back number) tab
    private int backNumberStart;

    /**
     * Colors the selected tab's title with the selected accent and every other title with the
     * unselected one. For a selected shelf tab it recomputes the unread badge. For a selected
     * category tab it hides the badge and unpins the category, so the badge stays off when the
     * tabs are rebuilt. Example: selecting position 3, a category tab, accents tab 3, hides its
     * badge and unpins its category, while tab 0 gets unselected text and an unselected shelf icon
     * tint. Only the shelf tab's icon is visible, because createTabView hides the others.
     */
    private void updateTabStyles(int position) {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View customView = tab.getCustomView();
                    if (customView != null) {
                        if (position == i) {
                            ((TextView) customView.findViewById(R.id.text_title))
                                    .setTextColor(
                                            ContextCompat.getColor(
                                                    AppContext.getInstance().getContext(),
                                                    R.color.tab_accent_selected));
                            if (tabItems.get(position).type.isShelf()) {
                                View tabBadge = customView.findViewById(R.id.image_badge);
                                tabBadge.setVisibility(
                                        TabIssueCache.hasUnreadIssues()
                                                ? View.VISIBLE : View.GONE);
                            } else if (tabItems.get(position).type.isBackNumber()) {
                                View tabBadge = customView.findViewById(R.id.image_badge);
                                tabBadge.setVisibility(View.GONE);
                                AppApplication.unpin(tabItems.get(position).category.getId());
                            }
                        } else {
                            ((TextView) customView.findViewById(R.id.text_title))
                                    .setTextColor(
                                            ContextCompat.getColor(
                                                    AppContext.getInstance().getContext(),
                                                    R.color.tab_accent_unselected));
                        }
                        ((ImageView) customView.findViewById(R.id.image_icon))
                                .setImageDrawable(position == i && tabItems.get(i).type.isShelf() ?
                                        DrawableUtils.getTintedDrawable(getContext(),
                                                R.drawable.ic_shelf,
                                                R.color.tab_accent_selected)
                                        :
                                        DrawableUtils.getTintedDrawable(getContext(),
                                                R.drawable.ic_shelf,
                                                R.color.tab_accent_unselected));
                    }
                }
            }
        }
    }

    /**
     * Shelf and Latest go to their fixed index from type.getIndex(), scrolling smoothly unless
     * args holds "smoothScroll" as false. BackNumber moves to the first tab whose category id
     * equals args' "categoryId", and leaves the page unchanged when none matches. Does nothing
     * before onViewCreated has set the pager, and needs a non-null args for every type.
     */
    public void selectTab(AppTypes.Tab type, Bundle args) {
        if (viewPager != null) {
            switch (type) {
                case Shelf:
                case Latest:
                    boolean smoothScroll = args.getBoolean("smoothScroll", true);
                    viewPager.setCurrentItem(type.getIndex(), smoothScroll);
                    break;
                case BackNumber:
                    String categoryId = args.getString("categoryId");
                    // Starting at backNumberStart skips the Shelf and Latest tabs, whose category
                    // is null.
                    for (int i = backNumberStart; i < tabItems.size(); i++) {
                        if (tabItems.get(i).category.getId().equals(categoryId)) {
                            viewPager.setCurrentItem(i, true);
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the tabs and decides which categories to pin. With no saved data at all (no file,
     * or an empty or unreadable one), every category with issues is pinned. When saved data
     * exists, a category is pinned only if it has a saved, non-empty id list and some current
     * issue id is missing from it. A category with no saved list is not pinned. Example: saved
     * {"A":["1","2"]}, now A has 1, 2 and 3 and new category B has 5: A is pinned, and B is not.
     */
    public void reloadTabs() {
        HashMap<String, List<String>> currentIssues = new HashMap<>();
        HashMap<String, List<String>> pastIssues = TabIssueCache.loadIssueData();

        tabItems.clear();
        tabItems.add(new TabItem(getString(R.string.tab_name_shelf), AppTypes.Tab.Shelf));
        // backNumberStart counts the fixed tabs added before the categories and ends at 2, the
        // index of the first category tab.
        backNumberStart = 1;
        // Both titles give a Latest-type tab: "latest" when the library is offline, "featured"
        // otherwise.
        tabItems.add(BookLibrary.getInstance().isOffline()
                ?
                new TabItem(getString(R.string.tab_name_latest),
                        AppTypes.Tab.Latest)
                :
                new TabItem(getString(R.string.tab_name_featured),
                        AppTypes.Tab.Latest));
        backNumberStart++;
        LinkedHashMap<String, Catalog.Categories.Category> categories =
                BookLibrary.getInstance().getSubscriptions();
        if (categories != null && categories.size() > 0) {
            List<Catalog.Shelf.ShelfSlot> newFreeIssues = new ArrayList<>();
            for (Catalog.Categories.Category category : categories.values()) {
                ArrayList<Catalog.Shelf.ShelfSlot> issues =
                        BookLibrary.getInstance().getAllArticles(category.getId());
                // A category without issues gets no tab and no saved entry, so at the next reload
                // it counts as having no saved list.
                if (!issues.isEmpty()) {
                    TabItem tabItem = new TabItem(category.getName(),
                            AppTypes.Tab.BackNumber, category);
                    tabItems.add(tabItem);
                    List<String> tabIssues = new ArrayList<>(issues.size());
                    for (Catalog.Shelf.ShelfSlot issue : issues) {
                        if (pastIssues != null && pastIssues.size() > 0) {
                            List<String> issuesPreviouslySeen = pastIssues.get(category.getId());
                            if (issuesPreviouslySeen != null && issuesPreviouslySeen.size() > 0) {
                                if (!issuesPreviouslySeen.contains(issue.getId())) {
                                    AppApplication.pin(category.getId());
                                    // An unseen issue is also collected for the analytics event
                                    // when it is free or of a free product type and is available.
                                    if (issue.isFree() || issue.isFreeProductType()) {
                                        if (issue.isAvailable()) {
                                            newFreeIssues.add(issue);
                                        }
                                    }
                                }
                            }
                        } else {
                            AppApplication.pin(category.getId());
                        }
                        // Every current issue id is recorded whether or not it pinned anything, so
                        // the saved set becomes the baseline for the next reload.
                        tabIssues.add(issue.getId());
                    }
                    currentIssues.put(category.getId(), tabIssues);
                }
            }
            // The event text is the title followed by one line per collected issue, " id[category
            // name]", with the bracket part left out when the category is not found. It is sent
            // only when the host activity is a MainActivity.
            if (!newFreeIssues.isEmpty()) {
                String analyticsTitle = getString(R.string.message_add_contents_free);
                StringBuilder analyticsDescription
                        = new StringBuilder(analyticsTitle);
                for (Catalog.Shelf.ShelfSlot slot : newFreeIssues) {
                    analyticsDescription.append(System.getProperty("line.separator"));
                    analyticsDescription.append(" ").append(slot.getId());
                    Catalog.Categories.Category category = categories.get(slot.getCategoryId());
                    if (category != null) {
                        analyticsDescription.append("[").append(category.getName()).append("]");
                    }
                }
                if ((getActivity() != null) && (getActivity() instanceof MainActivity)) {
                    ((MainActivity) getActivity()).sendAnalyticsEvent(
                            analyticsTitle, analyticsDescription.toString(), 998);
                }
            }
        }

        // Replaces the saved data entirely, so categories absent from this reload drop out of the
        // file.
        TabIssueCache.saveIssueData(currentIssues);

        // Recreate ViewPager tabs
        pagerAdapter.notifyDataSetChanged();
        // The tab layout, linked to the pager in onViewCreated, repopulates its tabs from the
        // adapter's titles on notifyDataSetChanged, so each tab's custom view must be set again
        // here.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) tab.setCustomView(pagerAdapter.createTabView(i));
        }
        // Restyles the tabs with the index stored on the last page change, then reloads the
        // visible page.
        updateTabStyles(AppApplication.getTabIndex());
        refreshCurrentPage();
    }

    /**
     * Updates only the shelf tab's unread badge, and does nothing until tabs exist; onResume calls
     * it so the badge reflects reading done elsewhere.
     */
    public void updateShelfBadge() {
        if (tabLayout != null && tabLayout.getTabCount() > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(AppTypes.Tab.Shelf.getIndex());
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    View tabBadge = tabView.findViewById(R.id.image_badge);
                    tabBadge.setVisibility(TabIssueCache.hasUnreadIssues() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Every page fragment is cast to ContentFragment. Returns early while there are no tabs, the
     * fragment is not added, or the view has not been created.
     */
    public void refreshCurrentPage() {
        if (tabItems == null || tabItems.size() == 0) {
            return;
        }

        if (!isAdded() || (viewPager == null)) {
            return;
        }

        int currentItem = viewPager.getCurrentItem();
        ContentFragment fragment =
                (ContentFragment) pagerAdapter.getFragment(viewPager, currentItem);
        if (fragment != null) {
            fragment.reloadContent();
        }
    }

    /**
     * Walks every position; where the adapter holds no fragment, getFragment builds one through
     * getItem.
     */
    public void refreshAllPages() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ContentFragment fragment =
                    (ContentFragment) pagerAdapter.getFragment(viewPager, i);
            fragment.reloadContent();
        }
    }

    /**
     * Reloads the shelf page, and the Latest page when backNumberStart is above 1, which happens
     * only after reloadTabs has added that tab; before the first reload it is 0.
     */
    public void refreshShelfAndLatest() {
        if (tabItems == null || tabItems.size() == 0) {
            return;
        }

        if (!isAdded() || (viewPager == null)) {
            return;
        }

        ShelfFragment shelfFragment =
                (ShelfFragment) pagerAdapter.getFragment(viewPager, AppTypes.Tab.Shelf.getIndex());
        if (shelfFragment != null) {
            shelfFragment.reloadContent();
        }
        if (1 < backNumberStart) {
            LatestIssueFragment latestFragment =
                    (LatestIssueFragment) pagerAdapter.getFragment(viewPager,
                            AppTypes.Tab.Latest.getIndex());
            if (latestFragment != null) {
                latestFragment.reloadContent();
            }
        }
    }

    /**
     * Tells the shelf page that shelf data has loaded, instead of asking it to reload.
     */
    public void refreshShelf() {
        ShelfFragment shelfFragment =
                (ShelfFragment) pagerAdapter.getFragment(viewPager,
                        AppTypes.Tab.Shelf.getIndex());
        if (shelfFragment != null) {
            shelfFragment.onShelfLoaded();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the adapter reports zero pages until reloadTabs fills the list.
        tabItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity_main, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateShelfBadge();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Page fragments are managed by the activity's fragment manager, not a child manager of
        // this fragment.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        viewPager = (ViewPager) view.findViewById(R.id.view_viewpager);
        pagerAdapter = new TabsPagerAdapter(fragmentManager);

        // Removes the page fragments the adapter reaches for the current tab list before the
        // adapter is attached, so the pager creates its pages afresh; with an empty list nothing
        // is removed.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            transaction.remove(pagerAdapter.getFragment(viewPager, i));
        }
        transaction.commit();

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int position) { }

            @Override
            public void onPageSelected(int position) {
                // The stored index is what reloadTabs later uses to restyle the tabs.
                AppApplication.setTabIndex(position);
                updateTabStyles(position);
            }
        });

        tabLayout = (TabLayout) view.findViewById(R.id.widget_tablayout);
        // Tabs built here carry plain titles only; custom views are attached in reloadTabs.
        tabLayout.setupWithViewPager(viewPager);
    }

}
