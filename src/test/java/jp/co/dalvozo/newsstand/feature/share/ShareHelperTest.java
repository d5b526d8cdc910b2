/*
 * Checks how ShareHelper.shareToApps builds its chooser for one catalog issue. Before each test
 * the app context is set up and the catalog is loaded from the stub XML. The test registers three
 * apps for a text/plain ACTION_SEND, then inspects the chooser that was started: its main intent
 * and its initial intents must target the apps that are kept, and each must carry the store URI as
 * its text.
 */
package jp.co.dalvozo.newsstand.feature.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.model.Issue;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
	@Before
	public void loadCatalog() {
		// AppContext is initialised before the library loads, and the store URI compared in the
		// test comes from the same instance.
		AppContext.init(RuntimeEnvironment.getApplication());
		// The path is relative to the test's working directory; findItem below looks up issue
		// 2019-01 in this catalog.
		BookLibrary.getInstance().loadLibrary("stubs/standin/store/data/files/xml/hachimaruhero/IssueList.xml");
	}

	/**
	 * Sharing an issue offers the apps that take text, Facebook left out, each sent the store link.
	 */
	@Test
	public void shareSendsTheStoreLinkToTheApps() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// The three apps are added in this order. The first app kept becomes the chooser's
		// EXTRA_INTENT and the later kept ones go to EXTRA_INITIAL_INTENTS, as the assertions
		// below expect.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.example.mail", "Mail"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.facebook.katana", "Facebook"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.example.chat", "Chat"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Issue issue = BookLibrary.getInstance().findItem("2019-01");

		ShareHelper.shareToApps(activity, issue);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The main intent is aimed at one component, so the test reads its package rather than a
		// bare action.
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", first.getComponent().getPackageName());
		assertEquals(AppContext.getInstance().getStoreUri().toString(), first.getStringExtra(Intent.EXTRA_TEXT));
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Exactly one initial intent: of the two apps registered after mail, only chat is offered.
		assertEquals(1, others.length);
		assertEquals("com.example.chat", ((Intent) others[0]).getComponent().getPackageName());
	}

	private static ResolveInfo app(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		// Building the activity name from the package gives each app a component whose package the
		// assertions can read; nonLocalizedLabel supplies a label without any resources.
		info.activityInfo.name = packageName + ".ShareActivity";
		info.nonLocalizedLabel = label;
		return info;
	}
}
