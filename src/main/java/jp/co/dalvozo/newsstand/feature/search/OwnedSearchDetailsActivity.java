/*
 * Shows one issue's search hits in two tabs and also runs the search. onCreate builds the page and
 * word fragments from the start bundle; each fragment reports that it is ready through
 * notifyResult, and the second report starts the search in the state holder with this activity as
 * listener. onIssueFound receives the results, groups them by page for the thumbnail tab and
 * passes them whole to the word tab. Leaving the screen stops the search.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * The hits of a search in one downloaded issue, as page thumbnails and as a word list. The search
 * runs once both lists report (60) that their views are ready; a tap (34) opens the viewer there.
 */
public class OwnedSearchDetailsActivity extends MainBaseActivity implements SearchListener {

    private PageSearchFragment pageFragment;
    private WordSearchFragment wordFragment;
    /**
     * Counts the 60 reports; the search starts when the count reaches exactly 2, so a later report
     * does not start it again.
     */
    private int readyCount = 0;

    public static void start(Activity activity, Bundle args) {
        activity.startActivity(new Intent(activity, OwnedSearchDetailsActivity.class).putExtra("bundle", args));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_details);

        // The extras bundle must carry issueId, url, SearchWords and issueTitle; it may carry
        // spine, which is -1 when absent.
        Bundle extras = getIntent().getBundleExtra("bundle");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(extras.getString("issueTitle"));
            actionBar.setSubtitle(extras.getString("SearchWords"));
        }

        Bundle args = new Bundle();
        args.putString("issueId", extras.getString("issueId"));
        args.putInt("spine", extras.getInt("spine", -1));
        // During a restore, super.onCreate reattaches the old fragments and onAttachFragment
        // stores them first, so these null checks keep those instances instead of building
        // duplicates.
        if (pageFragment == null) {
            pageFragment = PageSearchFragment.newInstance(args);
        }
        if (wordFragment == null) {
            wordFragment = WordSearchFragment.newInstance(args);
        }
        SearchDetailsPager.setUp(this, pageFragment, wordFragment);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PageSearchFragment) {
            pageFragment = (PageSearchFragment) fragment;
        } else if (fragment instanceof WordSearchFragment) {
            wordFragment = (WordSearchFragment) fragment;
        }
    }

    @Override
    public void notifyResult(int what, Bundle args) {
        if (what == 60) {
            // Pre-increment: the first report sets the count to 1, and the second sets it to 2 and
            // starts the search using the start bundle's issueId, url and SearchWords.
            if (++readyCount == 2) {
                Bundle extras = getIntent().getBundleExtra("bundle");
                AppApplication.getStateHolder().searchInContent(extras.getString("issueId"), extras.getString("url"),
                        extras.getString("SearchWords"), this);
            }
            return;
        }
        super.notifyResult(what, args);
    }

    @Override
    public void onProgress(int state) {
    }

    /**
     * The word list takes every hit; the thumbnail grid takes one item per page, the hits on a
     * page grouped under its number.
     */
    @Override
    public void onIssueFound(String issueId, ArrayList<SearchResult> results) {
        // A LinkedHashMap keeps pages in the order they first appear: hits on pages 5, 3, 5 become
        // {5: [first, third], 3: [second]}.
        final HashMap<Integer, ArrayList<SearchResult>> pageGroups = new LinkedHashMap<>();
        for (SearchResult result : results) {
            // A hit with no pages is grouped under -1.
            int page = result.pages.isEmpty() ? -1 : result.pages.get(0).getPageNumber();
            if (!pageGroups.containsKey(page)) {
                pageGroups.put(page, new ArrayList<SearchResult>());
            }
            pageGroups.get(page).add(result);
        }
        // runOnUiThread runs the update at once when already on the UI thread and otherwise posts
        // it there, so the grid's views are touched only from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageFragment.addPageGroups(pageGroups);
            }
        });
        wordFragment.addWords(results);
    }

    @Override
    protected void onDestroy() {
        // stopSearch is called before super.onDestroy.
        AppApplication.getStateHolder().stopSearch();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The two tabs of a details screen: thumbnails first, then the list.
     */
    static class SearchDetailsPager {
        /**
         * FragmentPagerAdapter calls getItem only for positions it has not yet instantiated and
         * otherwise reuses the fragment the manager holds, so the instances passed in are used
         * only when the pager first creates them.
         */
        static void setUp(final MainBaseActivity activity, final Fragment thumbnails, final Fragment list) {
            final String[] titles = {activity.getString(R.string.mrsw_search_section_thumbnail_view),
                    activity.getString(R.string.mrsw_search_section_list_view)};
            ViewPager viewPager = (ViewPager) activity.findViewById(R.id.view_viewpager);
            viewPager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? thumbnails : list;
                }

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles[position];
                }
            });
            ((TabLayout) activity.findViewById(R.id.widget_tablayout)).setupWithViewPager(viewPager);
        }
    }
}
