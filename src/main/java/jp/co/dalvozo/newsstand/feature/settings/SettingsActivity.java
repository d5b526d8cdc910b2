/*
 * Shows six switches loaded from NotificationSettings and AppPreferences and sends each change as
 * soon as it happens. The two log switches are sent together through updateLogSettings. The beacon
 * switch saves its preference and then starts or stops BeaconService. Any other switch sends all
 * three notification states at once. The restore button ends the screen with RESULT_OK so the
 * activity that called start with a request code can act on it.
 */
package jp.co.dalvozo.newsstand.feature.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.PermissionUtils;
import jp.co.dalvozo.newsstand.feature.beacon.BeaconService;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * The app's settings: notices, logs and beacon notices, each saved as soon as it is switched.
 * Restoring purchases finishes with RESULT_OK, and the caller restores them.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * These are kept as fields so onCheckedChanged can tell which switch fired and can read the
     * current state of the others.
     */
    private SwitchCompat messageSwitch;
    private SwitchCompat newReleaseSwitch;
    private SwitchCompat autoDownloadSwitch;
    private SwitchCompat viewerLogSwitch;
    private SwitchCompat locationLogSwitch;
    private SwitchCompat beaconSwitch;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.drawer_item_settings);
        }

        // The same sections as the first-run setup, hidden by the same flags.
        if (!getResources().getBoolean(R.bool.enabled_notification)) {
            findViewById(R.id.layout_notification).setVisibility(View.GONE);
        }
        if (!getResources().getBoolean(R.bool.enabled_logging)) {
            findViewById(R.id.layout_log).setVisibility(View.GONE);
        }

        NotificationSettings settings = NotificationSettings.getInstance();
        // bind sets the checked state before it attaches the listener, so loading the saved values
        // sends no updates.
        messageSwitch = bind(R.id.switch_message_notification, settings.isMessageNotify());
        newReleaseSwitch = bind(R.id.switch_new_release_notification, settings.isNewReleaseNotify());
        autoDownloadSwitch = bind(R.id.switch_auto_download, settings.isAutoDownload());
        viewerLogSwitch = bind(R.id.switch_viewer_log, settings.isSendLog());
        locationLogSwitch = bind(R.id.switch_location_log, settings.isSendLocation());
        beaconSwitch = bind(R.id.switch_beacon, AppPreferences.getInstance().isBeaconEnabled());

        findViewById(R.id.button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The restore itself is left to the caller, which sees RESULT_OK in
                // onActivityResult; leaving with Back gives the default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Returns the switch with the given id; the id must name a SwitchCompat in activity_settings,
     * or the cast fails.
     */
    private SwitchCompat bind(int id, boolean checked) {
        SwitchCompat view = (SwitchCompat) findViewById(id);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Both log flags are always sent as a pair, so switching one also resends the current
        // state of the other.
        if (button == viewerLogSwitch || button == locationLogSwitch) {
            PushNotifications.updateLogSettings(viewerLogSwitch.isChecked(), locationLogSwitch.isChecked());
            // Only switching the location log on asks for permissions, with request code 4;
            // switching it off asks nothing.
            if (button == locationLogSwitch && isChecked) {
                PermissionUtils.requestPermissions(this, 4);
            }
        } else if (button == beaconSwitch) {
            // The preference is saved before the service is started or stopped.
            AppPreferences.getInstance().setBeaconEnabled(isChecked);
            if (isChecked) {
                BeaconService.start(this);
            } else {
                stopService(new Intent(this, BeaconService.class));
            }
        } else {
            // The remaining switches are message, new release and auto download, and any one of
            // them sends the current state of all three.
            PushNotifications.updateNotificationSettings(messageSwitch.isChecked(), newReleaseSwitch.isChecked(), autoDownloadSwitch.isChecked());
        }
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
