/*
 * Hosts ArticleListFragment under an action bar titled with the "parentName" passed in. The static
 * start method wraps the caller's bundle under the "bundle" extra and launches the screen without
 * expecting a result. onCreate forwards that same bundle to the fragment.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class ArticleListActivity extends MainBaseActivity {
    private static final String TAG = ArticleListActivity.class.getSimpleName();

    public ArticleListActivity() {
    }

    private static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, ArticleListActivity.class);
        intent.putExtra("bundle", extras);

        return intent;
    }

    public static void start(Activity activity, Bundle extras) {
        activity.startActivity(createIntent(activity, extras));
    }

    //--------------------------------------------------------------------------------
    // Callback

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager manager;

        setContentView(R.layout.activity_with_actionbar);

        Intent intent = getIntent();
        // The bundle must have been supplied through start or createIntent; without it, reading
        // the title fails.
        Bundle extras = intent.getBundleExtra("bundle");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(extras.getString("parentName"));
            actionBar.setSubtitle(R.string.title_articles);
        }

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Bundle bundle = extras;

            // Create the article list fragment and show it in the container.
            manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.container, ArticleListFragment.newInstance(bundle), "ArticleListFragment");
            transaction.commit();
        }
    }
}
