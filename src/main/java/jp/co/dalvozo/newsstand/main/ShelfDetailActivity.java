/*
 * Hosts an IssueDetailFragment for a shelf item under a toolbar that shows the app name, the shelf
 * tab name and an up button. Callers start it through start4, which puts the arguments in the
 * intent under "bundle". onCreate hands that bundle to the fragment, and onReady finds the
 * fragment again by its tag to set up its sub button.
 */
package jp.co.dalvozo.newsstand.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * 本棚の詳細Activity
 */
public class ShelfDetailActivity extends MainBaseActivity  {

    private static Intent createIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, ShelfDetailActivity.class);
        intent.putExtra("bundle", args);
        return intent;
    }


    /**
     * The result returns to the caller's onActivityResult with requestCode; no transition options
     * are passed.
     */
    public static void start4(Activity activity, int requestCode, Bundle args) {
        ActivityCompat.startActivityForResult(activity, createIntent(activity, args), requestCode, null);
    }


    @Override
    public void onReady() {
        // Must match the tag used in onCreate, or the fragment is not found and the sub button is
        // never set up.
        String tag = "ShelfDetailFragment";

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if(fragment instanceof IssueDetailFragment) {
            ((IssueDetailFragment) fragment).setupSubButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar (toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.tab_name_shelf);
        }

        // 初回生成時のみFragmentを追加する。
        if (savedInstanceState == null) {

            String tag = "ShelfDetailFragment";

            Fragment fragment = IssueDetailFragment.newInstance(bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, tag)
                    .commit();

        }
    }
}
