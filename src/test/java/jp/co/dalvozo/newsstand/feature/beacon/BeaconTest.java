/*
 * Drives the beacon screen and the beacon service with advertisements that the test builds and
 * delivers to every LE scan callback registered on Robolectric's Bluetooth adapter. setUp starts
 * the local store, clears the process-wide agent of BeaconManager, turns on Bluetooth LE and the
 * adapter, and puts the server's beacon file and the beacon settings where the app reads them.
 * Each test waits until the app has registered a scan before it advertises, because advertise
 * reaches only callbacks that are already registered. The service test adds a second
 * BeaconManager, the probe, which records the regions reported as left.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.network.UrlFactory;
import jp.melvilia.ranging.Beacon;
import jp.melvilia.ranging.BeaconCallback;
import jp.melvilia.ranging.BeaconManager;
import jp.melvilia.ranging.ProximityEstimator;
import jp.ractive.newsstandhachimaruhero.R;
import standin.store.StoreServer;

/**
 * The beacons of the server's beacon file (shop: entrance and counter; kiosk: one beacon) are
 * played by the test: it hands iBeacon advertisements to the scans registered with Robolectric's
 * Bluetooth adapter, the device of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
	/**
	 * This proximity UUID goes into every frame the test builds, the same for all beacons played.
	 * The beacons are told apart by major and minor.
	 */
	private static final UUID BEACONS = UUID.fromString("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");

	private StoreServer server;
	private BluetoothAdapter adapter;
	private BeaconManager probe;

	@Before
	public void setUp() throws Exception {
		server = LocalStore.start();
		// One agent serves every manager of a process; each test starts from none.
		Field agent = BeaconManager.class.getDeclaredField("sharedAgent");
		agent.setAccessible(true);
		agent.set(null, null);

		Context context = RuntimeEnvironment.getApplication();
		// The LE feature and the enabled adapter are in place before any test builds the activity
		// or the service.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);

		// What MainActivity keeps of the beacon download.
		File beacons = new File(AppFilePaths.getBeaconsPath());
		beacons.getParentFile().mkdirs();
		Files.copy(new File("stubs/standin/store/data/files/map/hachimaruhero/beacon/beacon.json").toPath(), beacons.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Base URL, file name and the enabled switch are the settings the beacon download would
		// have left. The kiosk page expected in the first test is built from the same
		// UrlFactory.buildUrl(3) base.
		AppPreferences.getInstance().setBeaconBaseUrl(UrlFactory.buildUrl(3));
		AppPreferences.getInstance().setBeaconFileName(AppFilePaths.getBeaconsPath());
		AppPreferences.getInstance().setBeaconEnabled(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The single beacon of the kiosk is watched as well, and being nearer than the shop's entrance
	 * its page is shown.
	 */
	@Test
	public void screenShowsThePageOfTheNearestBeacon() {
		BeaconActivity activity = Robolectric.buildActivity(BeaconActivity.class).setup().get();
		LocalStore.idleUntil("no scan started", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				// The condition turns true once any scan callback is registered. Advertising
				// earlier would reach nothing, since advertise walks only the registered
				// callbacks.
				return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
			}
		});

		advertise(1, 1, -60, "00:11:22:33:44:01");
		// Beacon 2 is heard at -45 dBm, stronger than beacon 1 at -60 dBm, so it counts as the
		// nearer one. Both frames carry the same measured power of -59 dBm.
		advertise(2, 1, -45, "00:11:22:33:44:02");

		final WebView web = (WebView) activity.findViewById(R.id.view_web);
		final String kioskPage = UrlFactory.buildUrl(3) + "/kiosk/notification/proximity/immediate";
		// The web view's last loaded URL must become the kiosk's immediate-proximity page. Any
		// other page keeps the wait going until the 30 s deadline.
		LocalStore.idleUntil("the kiosk's page not shown", () -> kioskPage.equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void serviceShowsTheNoticeOfAnEnteredRegion() {
		NotificationSettings.getInstance().setMessageNotify(true);
		// A second listener of the monitors hears when the regions count as left.
		final Set<String> left = Collections.synchronizedSet(new HashSet<String>());
		probe = new BeaconManager(RuntimeEnvironment.getApplication());
		probe.setCallback(new StateListener() {
			@Override
			public void onRegionState(BeaconManager manager, Beacon.RegionState state, Beacon beacon) {
				// Only Outside states are kept, recorded by beacon identifier.
				if (state == Beacon.RegionState.Outside) {
					left.add(beacon.getIdentifier());
				}
			}
		});
		BeaconService.start(RuntimeEnvironment.getApplication());
		// BeaconService.start only requests the service. Robolectric records the intent instead of
		// running it, so the test takes the intent back and builds the service from it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
		// create followed by startCommand, with flags 0 and start id 1, runs the service's start
		// the way the system would.
		Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);
		LocalStore.idleUntil("no scan started", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
			}
		});
		// Unseen for three seconds, the regions count as left; then the entrance is found.
		LocalStore.idleUntil("regions not left", () -> left.contains("shop-entrance"));

		// The entrance beacon keeps sending while the visitor stays.
		final NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		LocalStore.idleUntil("no region notice", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				// Advertising inside the condition repeats the frame on every round of idleUntil,
				// about every 200 ms of fake time, until the region's notice appears.
				advertise(1, 1, -60, "00:11:22:33:44:01");
				return !shadowOf(notices).getAllNotifications().isEmpty();
			}
		});
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		// The first notification's text is the message of the entered region.
		assertEquals("Welcome to the Station Bookshop: this month's issue is on the counter.",
				notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * One advertisement of a beacon of the file (its measured power -59 dBm) at the given signal.
	 */
	private void advertise(int major, int minor, int rssi, String address) {
		// The frame is 30 bytes: a 9-byte fixed prefix, 16 bytes of UUID, 2 bytes each for major
		// and minor, and 1 byte for the measured power.
		ByteBuffer frame = ByteBuffer.allocate(30);
		frame.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
		frame.putLong(BEACONS.getMostSignificantBits()).putLong(BEACONS.getLeastSignificantBits());
		// The casts keep only the low 16 bits of major and minor, and ByteBuffer writes them
		// big-endian, its default order.
		frame.putShort((short) major).putShort((short) minor).put((byte) -59);
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
			// The same frame and signal go to every registered scan, the screen's or service's and
			// the probe's alike, each time from the given device address.
			scan.onLeScan(adapter.getRemoteDevice(address), rssi, frame.array());
		}
	}

	/**
	 * Hears the region states only.
	 */
	private abstract static class StateListener implements BeaconCallback {
		/**
		 * The empty bodies leave ranging, found, lost and error reports unheard. A monitor error
		 * therefore shows only as a timed-out wait, not as a failure of its own.
		 */
		@Override
		public void onRanged(BeaconManager manager, ArrayList<ProximityEstimator> estimators, Beacon beacon) {
		}

		@Override
		public void onMonitorStarted(BeaconManager manager, Beacon beacon) {
		}

		@Override
		public void onMonitorError(BeaconManager manager, Beacon beacon, BeaconManager.ErrorResult error) {
		}

		@Override
		public void onFound(BeaconManager manager, Beacon beacon) {
		}

		@Override
		public void onLost(BeaconManager manager, Beacon beacon) {
		}

		@Override
		public void onRangeError(BeaconManager manager, Beacon beacon, BeaconManager.ErrorResult error) {
		}
	}
}
