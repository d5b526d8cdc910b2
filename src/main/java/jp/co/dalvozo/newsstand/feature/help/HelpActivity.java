/*
 * Hosts the help screens. start() launches this activity, and onCreate installs the toolbar as the
 * action bar and places HelpFragment2 in the container. The help fragments call setActionBarTitle
 * to switch the title as they appear and leave. The store menu item is hidden here, and
 * HelpFragment2 makes it visible again in its own onPrepareOptionsMenu.
 */
package jp.co.dalvozo.newsstand.feature.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.ractive.newsstandhachimaruhero.R;

public class HelpActivity extends AppCompatActivity {
    private static final String TAG = "HelpActivity";

    private static Intent createIntent(Context context) {
        return new Intent(context, HelpActivity.class);
    }

    public static void start(Activity activity) {
        activity.startActivity(createIntent(activity));
    }


    /**
     * Called by the help fragments as their views come and go; does nothing if no support action
     * bar has been set.
     */
    public void setActionBarTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (null != ab) ab.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_actionbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Added only on a fresh start, because after recreation the fragment manager restores the
        // earlier fragments, and adding again would stack a second HelpFragment2 in the container.
        if(savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction().add(R.id.container, HelpFragment2.newInstance())
                .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bar_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //得られたIDから、選択されたメニューの判別
        switch(item.getItemId()) {
            case R.id.action_go_store:
                AppNavigation.openHomepage(getApplicationContext());
                return true;
            // The up arrow acts as back, and break rather than return lets super see the item as
            // well.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_go_store);
        menuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
}
