/*
 * Signs in with a digital ID through StoreServerClient against the local store server, then checks
 * the reported result code and what the sign-in stored. setUp enables subscription accounts in the
 * settings before any sign-in. signIn turns the asynchronous callback into a returned string by
 * waiting until one of the callback's methods has set reported.
 */
package jp.co.dalvozo.newsstand.feature.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.co.dalvozo.newsstand.network.StoreServerClient;
import standin.store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DigitalIdSignInTest {
	private StoreServer server;
	private String reported;

	@Before
	public void setUp() throws Exception {
		server = LocalStore.start();
		AppPreferences.getInstance().setSubscriptionAccountEnabled(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The digital ID of the store's records signs in: its issues join the shelf, the account is
	 * kept, and the result is reported; a wrong password is reported as the server answers it.
	 */
	@Test
	public void signInPostsToTheStoreAndReportsItsResult() {
		assertEquals("0", signIn("member01", "secret"));
		// A successful sign-in puts the account's issue 2019-02 on the shelf with purchase type
		// 64.
		assertEquals(64, ShelfRepository.getPurchaseType("2019-02"));
		assertNotNull(ShelfRepository.getSubscriptionAccount("member01"));

		// 1001 is the result code the server answers for a wrong password. It arrives through
		// onSuccess, since onError would have produced a string starting with "error".
		assertEquals("1001", signIn("member01", "wrong"));
	}

	private String signIn(String account, String password) {
		// Clearing the field first means the wait sees only this call's report, not the previous
		// one.
		reported = null;
		StoreServerClient.registerDigitalId(account, password, new AuthCallback() {
			@Override
			public void onSuccess(String resultCode, List<DigitalIdResponse.IssueEntry> issues, List<DigitalIdResponse.IssueEntry> overdownloaded) {
				reported = resultCode;
			}

			@Override
			public void onError(String errorCode) {
				// The prefix keeps an error code from being mistaken for a result code in the
				// assertions.
				reported = "error " + errorCode;
			}
		});
		LocalStore.idleUntil("no result reported", () -> reported != null);
		return reported;
	}
}
