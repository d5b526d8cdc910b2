/*
 * Builds the help tab fragment inside the viewer's host activity with empty content, then checks
 * what it shows: one tab, a first page loaded from the app's bundled assets, and four list
 * entries. The fragment is added with commitNow, and the main looper is idled afterwards so the
 * fragment's posted loads have run before any view is read.
 */
package jp.co.dalvozo.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dalvozo.dialog.Viewer;
import jp.co.dalvozo.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelpTest {

	@Test
	public void helpOpensOnTheBasicSectionAndShowsItsFirstPage() throws Exception {
		// Viewer.open runs before host() is fetched, so a host activity exists for the fragment to
		// be added to.
		Viewer.open("");
		AppCompatActivity activity = Viewer.host();
		HelpTabFragment help = HelpTabFragment.newInstance();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, help).commitNow();
		// One second of main-looper time lets the fragment's posted steps, such as the page load
		// into the web view, run before the assertions.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		// Only the basic section: the content has no editing, speech, tweets or crop.
		assertEquals(1, ((TabLayout) help.getView().findViewById(R.id.mrsw_widget_tablayout)).getTabCount());
		WebView page = (WebView) activity.findViewById(R.id.mrsw_widget_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals(activity.getString(jp.ractive.newsstandhachimaruhero.R.string.mrsw_help_url_basic00), url);
		// The page is one of the app's assets, and it is there.
		assertTrue(url, url.startsWith("file:///android_asset/"));
		activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
		// Without text in the content, the last basic title is left out.
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.mrsw_widget_recyclerview)).getAdapter().getItemCount());
	}
}
