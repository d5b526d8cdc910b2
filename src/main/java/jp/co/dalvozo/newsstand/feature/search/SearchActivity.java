/*
 * Hosts a search box over two tabs, shelf and store, each a SearchFragmentBase. Submitting a query
 * resets the fragment of the current tab and calls its search, and the fragment calls
 * onSearchStarted to drop the keyboard. The fragments array is the only route from the search box
 * to the tabs.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import jp.ractive.newsstandhachimaruhero.R;

/**
 * Searches the issues on the shelf (their downloaded text) and in the store (through the
 * server); the query goes to the fragment of the tab shown.
 */
public class SearchActivity extends AppCompatActivity {

    private SearchView searchView;
    private ViewPager viewPager;
    /**
     * The index matches the tab position: 0 is the shelf and 1 is the store.
     */
    private final SearchFragmentBase[] fragments = new SearchFragmentBase[2];

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }

    /**
     * Called by the fragments when their search begins: the keyboard goes away.
     */
    public void onSearchStarted() {
        // Needs onCreate to have run, because searchView is set there.
        searchView.clearFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_item_search);
        }

        // Fresh instances for a first start; after a restore, the pager hands back the fragments
        // the manager kept, and instantiateItem below writes those over these.
        fragments[0] = SearchFragment.newInstance();
        fragments[1] = SearchFragment2.newInstance();
        final String[] titles = {getString(R.string.search_tab_shelf), getString(R.string.search_tab_store)};
        viewPager = (ViewPager) findViewById(R.id.view_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // super.instantiateItem returns the existing fragment with the pager's tag when
                // there is one, so storing it here makes the array point at the fragment on screen
                // rather than the unattached one from onCreate.
                SearchFragmentBase fragment = (SearchFragmentBase) super.instantiateItem(container, position);
                fragments[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.widget_tablayout)).setupWithViewPager(viewPager);

        searchView = (SearchView) findViewById(R.id.widget_searchview);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // resetState is called before search on the same fragment, and only the current
                // tab's fragment receives the query; the other tab keeps its state.
                SearchFragmentBase fragment = fragments[viewPager.getCurrentItem()];
                fragment.resetState();
                fragment.search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // false leaves typing to the SearchView's default handling; nothing is searched
                // until the query is submitted.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
