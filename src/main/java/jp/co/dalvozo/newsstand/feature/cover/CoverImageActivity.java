/*
 * Shows an issue's cover image full screen. start() puts the caller's bundle into the intent under
 * the "bundle" extra and launches this activity for a result, with a shared-element scene
 * transition when a source view is given. onCreate reads that same bundle back to fill the toolbar
 * title and subtitle, then passes it unchanged to CoverImageFragment as the fragment's arguments.
 */
package jp.co.dalvozo.newsstand.feature.cover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class CoverImageActivity extends MainBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_actionbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The title and subtitle come from the "parentName" and "issueTitle" keys of the
            // launch bundle that start() put in the intent.
            actionBar.setTitle(bundle.getString("parentName"));
            actionBar.setSubtitle(bundle.getString("issueTitle"));
        }

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and replacing it again would rebuild it and restart its
        // image load.
        if (savedInstanceState == null) {
            CoverImageFragment fragment = CoverImageFragment.newInstance(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment, "CoverImageFragment")
                    .commit();
        }
    }

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, CoverImageActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    public static void start(Activity activity, int requestCode, Bundle bundle, View view) {
        Intent intent = createIntent(activity, bundle);

        // When there is no view, options stays null and a null options bundle is passed, so the
        // launch has no shared-element transition.
        ActivityOptionsCompat options = null;
        if (view != null) {
            // The source view is paired with the transition_name_cover_image string.
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, activity.getString(R.string.transition_name_cover_image));
        }

        ActivityCompat.startActivityForResult(activity, intent, requestCode, options != null ? options.toBundle() : null);
    }
}
