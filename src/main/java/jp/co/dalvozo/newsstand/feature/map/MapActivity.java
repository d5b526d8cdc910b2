/*
 * Hosts the map screen: it sets up the toolbar with an up arrow and a title, puts a MapFragment
 * into the container, and asks for permissions with request code 5 each time it starts. When the
 * result for that code comes back, it shows a lasting Snackbar that leads to app settings if the
 * permissions are still missing. If the first result is granted, it turns on the fragment's
 * my-location layer, which needs the fragment added in onCreate to be in the container.
 */
package jp.co.dalvozo.newsstand.feature.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.co.dalvozo.newsstand.base.PermissionUtils;
import jp.ractive.newsstandhachimaruhero.R;

public class MapActivity extends AppCompatActivity {

    @SuppressWarnings("unused")
    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * Explicit intent for this activity; start is the only caller.
     */
    private static Intent createIntent(Context appContext) {
        return new Intent(appContext, MapActivity.class);
    }

    public static void start(Activity activity) {
        Intent intent = createIntent(activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar_snackbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setTitle(R.string.feature_map);
        }

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // another here would stack a second MapFragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_container, MapFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reload item from this menu is handled by MapFragment, which opts in through
        // setHasOptionsMenu.
        getMenuInflater().inflate(R.menu.bar_common_reload, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for code 5, the code passed in onStart, are handled.
        if (requestCode == 5) {
            // The prompt to open app settings appears whenever the permissions are still not
            // granted, denied once or for good. It stays up until acted on.
            if (!PermissionUtils.hasPermissions((Context) this, requestCode)) {
                CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.layout_coordinator);
                if (coordinator != null) {
                    Snackbar s = Snackbar.make(coordinator, R.string.message_map_need_permission, Snackbar.LENGTH_INDEFINITE);
                    s.setAction(R.string.action_setup, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppNavigation.openAppSettings(getApplicationContext());
                        }
                    });
                    s.show();
                }
            }

            // Only the first entry of grantResults is checked. An empty array, which comes from a
            // cancelled request, turns nothing on.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MapFragment frag = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.layout_container);
                frag.enableMyLocation(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the foreground, not only on first creation, so the request and
        // its Snackbar can come back each time the screen is shown.
        PermissionUtils.requestPermissions(this, 5);
    }
}
