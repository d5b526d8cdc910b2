package jp.co.dalvozo.newsstand.feature.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * The pages of a store issue where the last store search found the words, as thumbnails and as a
 * list of the places; a tap opens the details (3, or 5 for articles).
 */
public class UnownedSearchDetailsActivity extends MainBaseActivity {

    public static void start(Activity activity, Bundle args) {
        activity.startActivity(new Intent(activity, UnownedSearchDetailsActivity.class).putExtra("bundle", args));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_details);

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
        OwnedSearchDetailsActivity.SearchDetailsPager.setUp(this,
                SearchPagesFragment.newInstance(args), SearchResultFragment.newInstance(args));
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
