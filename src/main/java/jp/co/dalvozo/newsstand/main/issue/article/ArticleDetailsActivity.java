/*
 * Hosts ArticleDetailFragment under an action bar titled with the "parentName" passed in. Callers
 * start it for a result through startForResult, which wraps their bundle under the "bundle" extra.
 * onCreate hands that same bundle to the fragment. onClose asks the fragment, found by its tag, to
 * refresh its article data.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class ArticleDetailsActivity extends MainBaseActivity {

    public ArticleDetailsActivity() {
    }

    private static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, ArticleDetailsActivity.class);
        intent.putExtra("bundle", extras);

        return intent;
    }

    public static void startForResult(Activity activity, int requestCode, Bundle extras) {
        // Passing null options starts the activity without a transition animation bundle.
        ActivityCompat.startActivityForResult(activity, createIntent(activity, extras), requestCode, null);
    }

    //--------------------------------------------------------------------------------
    // Callback

    @Override
    public void onClose() {
        Fragment fragment;

        // Notify to reload the article information.
        fragment = getSupportFragmentManager().findFragmentByTag("ArticleDetailsFragment");
        // Found by the tag given in onCreate; the two strings must stay equal or the refresh is
        // skipped silently.
        if (fragment != null && fragment instanceof ArticleDetailFragment) {
            ((ArticleDetailFragment) fragment).refresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager manager;

        setContentView(R.layout.activity_with_actionbar);

        Intent intent = getIntent();
        // Relies on the launcher having supplied the bundle; a missing one fails at getString
        // below.
        Bundle extras = intent.getBundleExtra("bundle");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(extras.getString("parentName"));
            actionBar.setSubtitle(R.string.category_articles);
        }

        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would duplicate it.
        if (savedInstanceState == null) {
            Bundle bundle = extras;

            // Create the article detail fragment and show it in the container.
            manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, ArticleDetailFragment.newInstance(bundle), "ArticleDetailsFragment");
            transaction.commit();
        }
    }
}
