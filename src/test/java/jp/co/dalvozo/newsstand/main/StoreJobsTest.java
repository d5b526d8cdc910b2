/*
 * Runs MainActivity's store jobs against a local store server that the class starts once and
 * shares. Before each test a fresh session is set up and the catalog is downloaded and loaded. An
 * activity subclass takes that catalog in place of the one onCreate would load, and it exposes the
 * shelf refresh. One test repeats the start-up order of receipt restore, subscription sync and
 * shelf refresh, then checks the stored purchase types. The other sends an issue purchase through
 * the billing client and checks that the shelf is unchanged. The shelf database is closed after
 * every test.
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.Collections;

import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.network.StoreServerClient;
import jp.co.dalvozo.newsstand.network.StoreServerClientTest;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import standin.store.StoreServer;

/**
 * The main activity's store jobs against the store server and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StoreJobsTest {
	/**
	 * The main activity as its start-up leaves it: the catalog loaded (onCreate's issue repository).
	 */
	static class StartedMainActivity extends MainActivity {
		/**
		 * The field is set directly because the activity is built with get() only, so onCreate
		 * never runs to fill it.
		 */
		void useCatalog(BookLibrary library) {
			issueRepository = library;
		}

		/**
		 * Gives the test access to refreshPurchases; the false argument is passed through
		 * unchanged.
		 */
		void refreshShelf() {
			refreshPurchases(false);
		}
	}

	private static StoreServer server;
	private StartedMainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = LocalStore.startServer();
	}

	@AfterClass
	public static void stopServer() {
		// Clears the store.port property that points the app at this server, so later classes in
		// the same JVM are not sent to a closed port.
		System.clearProperty("store.port");
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		// The session is initialised before loadCatalog, whose downloads go through the
		// application's repository.
		AppApplication.getSession().init(RuntimeEnvironment.getApplication());
		StoreServerClientTest.loadCatalog();
		// get() creates the activity without running its lifecycle, so none of onCreate's start-up
		// jobs run; useCatalog supplies the catalog they would have loaded.
		activity = Robolectric.buildActivity(StartedMainActivity.class).get();
		activity.useCatalog(BookLibrary.getInstance());
		// The restore and sync calls in the first test run under this purchase account.
		AppPreferences.getInstance().setPurchaseAccount("reader@example.com");
	}

	@After
	public void tearDown() {
		// Closing the database after each test makes the next test open it afresh.
		ShelfRepository.closeDatabase();
	}

	@Test
	public void restoreAndSubscriptionSyncPutTheStoresIssuesOnTheShelf() throws Exception {
		// The start-up's order: restore the receipts, sync the subscription, refresh the shelf.
		assertTrue(StoreServerClientTest.await(new StoreServerClientTest.Call() {
			public void run(FlagListener listener) {
				StoreServerClient.restoreReceipt(listener);
			}
		}));
		// Runs only after the restore has answered true, keeping the start-up's order; await
		// throws a NullPointerException if no answer arrives in time.
		assertTrue(StoreServerClientTest.await(new StoreServerClientTest.Call() {
			public void run(FlagListener listener) {
				StoreServerClient.syncSubscription(listener);
			}
		}));
		activity.refreshShelf();

		// After the sync the purchase state reads as initial and the expiration text holds only
		// the plan label.
		assertTrue(AppPreferences.getInstance().isPurchaseStateInitial());
		assertEquals(" (Monthly)", AppPreferences.getInstance().getSubscriptionExpiration());
		// 16 and 32 are the purchase types the shelf refresh stored for these two issues.
		assertEquals(16, ShelfRepository.getPurchaseType("2018-12"));
		assertEquals(32, ShelfRepository.getPurchaseType("2019-02"));
	}

	@Test
	public void buyingAnIssueThroughTheBillingStandInEndsUnpaidAndChangesNothing() throws Exception {
		// As at start-up: the billing client with the activity's purchase listener, and the
		// store's product details (given by the test, as the stand-in store lists none).
		BillingHelper.initialize(activity, activity.purchaseUpdateListener);
		// Only the SKU's ID, type and price are given.
		BillingHelper.cachePurchases(Collections.singletonList(new SkuDetails("{\"productId\":"
				+ "\"jp.ractive.newsstandhachimaruhero.2019_02\",\"type\":\"inapp\",\"price\":\"¥400\"}")));

		// Idling the main looper afterwards lets the billing client's posted callbacks reach
		// purchaseUpdateListener before anything is checked.
		activity.onMessage("2019-02");
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(activity, AppApplication.getDownloadState());
		// No purchase is recorded, no shelf entry appears, and the purchase state is no longer
		// initial.
		assertTrue(BillingHelper.queryInAppPurchases().getPurchasesList().isEmpty());
		assertFalse(ShelfRepository.hasShelfEntry("2019-02"));
		assertFalse(AppPreferences.getInstance().isPurchaseStateInitial());
	}
}
