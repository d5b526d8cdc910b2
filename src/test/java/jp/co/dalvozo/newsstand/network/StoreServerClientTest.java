/*
 * Runs StoreServerClient and the app's HTTP repository against one local store server that the
 * class shares. Each test starts a fresh session, and most first download both catalog lists into
 * the app's files and load them into BookLibrary. A test then runs one asynchronous store call
 * through await, which idles the main looper until the call's listener answers. The shelf database
 * is closed after each test. StoreJobsTest also uses await and loadCatalog.
 */
package jp.co.dalvozo.newsstand.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthCallback;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdResponse;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.co.dalvozo.newsstand.service.HttpClient;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import standin.store.StoreServer;

/**
 * The app against the local store server stand-in (started on a free port, which the run's
 * "store.port" setting hands to the app's info asset reader). TLS is the JDK's own on both sides;
 * the client trusts the server through the run's trust store setting (pom: surefire argLine).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StoreServerClientTest {
	private static StoreServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = LocalStore.startServer();
	}

	@AfterClass
	public static void stopServer() {
		// Clears the port property that points the app at this server before the server stops, so
		// later classes are not sent to a closed port.
		System.clearProperty("store.port");
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		AppApplication.getSession().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		ShelfRepository.closeDatabase();
	}

	@Test
	public void catalogListsDownloadIntoTheAppsFiles() throws Exception {
		loadCatalog();

		BookLibrary library = BookLibrary.getInstance();
		// The archived URL carries this run's port, so catalog entries lead back to the server
		// that served the list.
		assertEquals("http://localhost:" + server.getPort() + "/files/mcm/2019-01.zip",
				library.findItem("2019-01").getArchivedUrl());
	}

	@Test
	public void coversDownloadByteForByte() throws Exception {
		// Saves the cover in the app's files directory and compares it byte for byte with the file
		// under stubs, so any change to the body on the way fails the test.
		File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2018-12-a1.png");
		download("http://localhost:" + server.getPort() + "/files/cover/2018-12-a1.png", cover.getPath());

		assertArrayEquals(Files.readAllBytes(new File("stubs/standin/store/data/files/cover/2018-12-a1.png").toPath()),
				Files.readAllBytes(cover.toPath()));
	}

	@Test
	public void lapsedSubscriptionIsNotActive() throws Exception {
		loadCatalog();
		// Resets the subscription purchase state to 0 and switches the account, so only the sync's
		// answer can change isPurchaseStateInitial.
		AppPreferences.getInstance().setSubscriptionPurchaseState(0);
		AppPreferences.getInstance().setPurchaseAccount("lapsed@example.com");

		// The await result is not asserted here; only the state stored afterwards is checked.
		await(new Call() {
			public void run(FlagListener listener) {
				StoreServerClient.syncSubscription(listener);
			}
		});

		assertFalse(AppPreferences.getInstance().isPurchaseStateInitial());
	}

	@Test
	public void digitalIdSignInAddsTheAccountsIssuesToTheShelf() throws Exception {
		loadCatalog();
		// The status check must answer true before the sign-in is tried.
		assertTrue(await(new Call() {
			public void run(FlagListener listener) {
				StoreServerClient.checkSubscriptionStatus(listener);
			}
		}));

		assertTrue(await(new Call() {
			public void run(final FlagListener listener) {
				// Turns the sign-in result into one flag: true only for result code "0", and false
				// for any other code or an error.
				StoreServerClient.registerDigitalId("member01", "secret", new AuthCallback() {
					@Override
					public void onSuccess(String resultCode, List<DigitalIdResponse.IssueEntry> issues, List<DigitalIdResponse.IssueEntry> overdownloaded) {
						listener.onFlagChanged("0".equals(resultCode));
					}

					@Override
					public void onError(String errorCode) {
						listener.onFlagChanged(false);
					}
				});
			}
		}));

		// After sign-in the issue is on the shelf with purchase type 64, and the password is
		// stored under the member01 account.
		assertEquals(64, ShelfRepository.getPurchaseType("2019-02"));
		assertEquals("secret", ShelfRepository.getSubscriptionAccount("member01").getPassword());
	}

	@Test
	public void purchaseTheStoreCannotVerifyIsNotRegistered() throws Exception {
		loadCatalog();
		AppPreferences.getInstance().setPurchaseAccount("reader@example.com");
		// Built from purchase JSON with an empty signature string; registerPurchase is expected to
		// answer false for it.
		final Purchase unverified = new Purchase("{\"orderId\":\"GPA.9\",\"packageName\":\"jp.ractive.newsstandhachimaruhero\","
				+ "\"productId\":\"jp.ractive.newsstandhachimaruhero.2019_02\",\"purchaseTime\":1,\"purchaseState\":0,"
				+ "\"purchaseToken\":\"made-by-the-test\",\"acknowledged\":true}", "");
		// Caches product details for the same product ID that the purchase names, with its price
		// in micros and its currency.
		BillingHelper.cachePurchases(Collections.singletonList(new SkuDetails("{\"productId\":"
				+ "\"jp.ractive.newsstandhachimaruhero.2019_02\",\"type\":\"inapp\",\"price\":\"¥400\","
				+ "\"price_amount_micros\":400000000,\"price_currency_code\":\"JPY\"}")));

		assertFalse(await(new Call() {
			public void run(FlagListener listener) {
				StoreServerClient.registerPurchase("2019-02", unverified, listener);
			}
		}));
	}

	/**
	 * One asynchronous call, run with the listener that await supplies.
	 */
	public interface Call {
		void run(FlagListener listener);
	}

	/**
	 * Runs the call and the main looper until the listener answers.
	 */
	public static boolean await(Call call) throws InterruptedException {
		// An array so that the anonymous listener can write the answer; null means no answer yet.
		final Boolean[] result = new Boolean[1];
		call.run(new FlagListener() {
			@Override
			public void onFlagChanged(boolean value) {
				result[0] = value;
			}
		});
		// At most 200 rounds of idling plus 50 ms of sleep, about 10 seconds; idling runs the
		// callbacks the client posts to the main thread, and sleeping gives background work time.
		for (int i = 0; i < 200 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// If no answer came, result[0] is null and unboxing it here throws a NullPointerException
		// instead of returning false.
		return result[0];
	}

	/**
	 * Both catalog lists, downloaded and loaded as the start-up does.
	 */
	public static void loadCatalog() throws Exception {
		// Both lists are downloaded first, then the issue list is loaded and the back-issue list
		// is added to it, in that order.
		download(AppFilePaths.getRemoteIssueListPath(), AppFilePaths.getIssueListPath());
		download(AppFilePaths.getRemoteBackIssueListPath(), AppFilePaths.getBackIssueListPath());
		assertTrue(BookLibrary.getInstance().loadLibrary(AppFilePaths.getIssueListPath()));
		assertTrue(BookLibrary.getInstance().loadFromFile(AppFilePaths.getBackIssueListPath(), true));
	}

	/**
	 * The same download as the start-up's: the repository's GET, copied into the local path.
	 */
	static void download(String url, final String path) throws InterruptedException {
		// The latch lets the test thread wait for the repository's callback; the array carries a
		// failure back to it.
		final CountDownLatch done = new CountDownLatch(1);
		final Exception[] failure = new Exception[1];
		AppApplication.getRepository().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onSuccess(InputStream input) {
				// The file is copied before the latch is counted down, so it is complete when the
				// wait returns.
				FileUtils.copyStreamToFile(input, path);
				done.countDown();
			}

			@Override
			public void onFailure(Exception e) {
				failure[0] = e;
				done.countDown();
			}
		});
		// Fails if neither callback ran within 10 seconds, then fails if the failure callback was
		// the one that ran.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNull(failure[0]);
	}
}
