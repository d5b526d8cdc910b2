/*
 * Runs TweetApi against a local TweetServer created before each test with port 0 and reached
 * through the port it reports. The server's admin folder holds book1's info. API calls are
 * asynchronous and their listeners are reached through the main looper, so Reply and the admin
 * test poll by idling it. The tests post a tweet and read it back, check that an unknown sign-in
 * is refused, and check the admin info's page list. The server is stopped after each test.
 */
package jp.co.dalvozo.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import jp.co.dalvozo.api.response.SimpleResponse;
import jp.co.dalvozo.api.response.Tweet;
import jp.co.dalvozo.api.response.TweetSearchResponse;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.model.IssueLink;
import mortweet.TweetServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TweetApiTest {
	private TweetServer server;

	/** Collects the body that an API call hands its listener on the main thread. */
	private static class Reply implements TextListener {
		/**
		 * Null until the listener is called.
		 */
		String body;
		/**
		 * Kept apart from body, so a null body still counts as an answer.
		 */
		boolean done;

		@Override
		public void onTextChanged(String text) {
			body = text;
			done = true;
		}

		String await() throws InterruptedException {
			// At most 500 rounds of 10 ms, about 5 seconds, each idling the main looper.
			for (int i = 0; i < 500 && !done; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Fails with "no reply" rather than returning null.
			assertTrue("no reply", done);
			return body;
		}
	}

	@Before
	public void startServer() throws Exception {
		// A fresh temporary directory for each test, so one test's admin files never reach
		// another.
		File admin = Files.createTempDirectory("admin").toFile();
		// The acl lists page1, with account "a" and a 0,0 to 10,10 rect; page2 has no entry.
		Files.write(new File(admin, "book1.json").toPath(),
				"{\"issue_info\":{\"issue_id\":\"book1\",\"acl\":{\"page1\":[{\"accounts\":[\"a\"],\"rect\":[0,0,10,10]}]}},\"publisher_info\":{}}".getBytes("UTF-8"));
		server = new TweetServer(0, admin);
		server.start();
		// Points TweetApi at book1 on this server's port over http.
		TweetApi.configure(new IssueLink("book1", "http", "localhost:" + server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void postedTweetIsReadBackFromTheTimeline() throws Exception {
		Reply posted = new Reply();
		// The area "0.25x0.5" comes back below as X 0.25 and Y 0.5; the value from signIn is
		// passed as the credential.
		TweetApi.postTweet("page1", "0.25x0.5", "hello", server.signIn("alice"), posted);
		SimpleResponse postResponse = new SimpleResponse();
		postResponse.parse(posted.await());
		assertTrue(postResponse.getSelected());

		Reply listed = new Reply();
		// A comma-separated page list; only page1 has a tweet, so the count is 1.
		TweetApi.fetchTweetList("page1,page2", listed);
		TweetSearchResponse timeline = new TweetSearchResponse();
		timeline.parse(listed.await());

		assertEquals(1, timeline.getTweetCount());
		Tweet tweet = timeline.getTweet(0);
		assertEquals("alice", tweet.getScreenName());
		assertEquals("hello", tweet.getMessage());
		assertEquals("book1", tweet.getBookCode());
		assertEquals("page1", tweet.getPageNo());
		assertEquals("0.25", tweet.getAreaX());
		assertEquals("0.5", tweet.getAreaY());
	}

	@Test
	public void postWithoutSignInFails() throws Exception {
		Reply posted = new Reply();
		// "unknown" was never returned by signIn, and the reply's getSelected must be false.
		TweetApi.postTweet("page1", "0x0", "hello", "unknown", posted);
		SimpleResponse response = new SimpleResponse();
		response.parse(posted.await());
		assertFalse(response.getSelected());
	}

	@Test
	public void adminInfoAllowsOnlyListedPages() throws Exception {
		// Slot 0 records that the listener ran and slot 1 holds its flag, so a false answer still
		// ends the wait.
		final boolean[] loaded = new boolean[2];
		TweetApi.loadAdminInfo(new jp.co.dalvozo.common.listener.FlagListener() {
			@Override
			public void onFlagChanged(boolean flag) {
				loaded[0] = true;
				loaded[1] = flag;
			}
		});
		for (int i = 0; i < 500 && !loaded[0]; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(loaded[1]);
		// page1 is listed in the acl and page2 is not.
		assertTrue(TweetApi.isAllowed("page1"));
		assertFalse(TweetApi.isAllowed("page2"));
	}
}
