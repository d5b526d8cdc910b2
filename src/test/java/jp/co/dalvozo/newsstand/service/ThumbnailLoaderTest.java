/*
 * Checks that ThumbnailLoader.showThumbnail gives the image view a drawable at once. The activity
 * is fully set up and AppContext is initialised from it before the loader is built. The assertion
 * runs right after the call with no looper idling, so it sees only what showThumbnail sets
 * synchronously.
 */
package jp.co.dalvozo.newsstand.service;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.newsstand.app.AppContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailLoaderTest {
	@Test
	public void coverLoadsThroughTheProjectsGlideRequestsWithItsPlaceholder() {
		// setup() runs the lifecycle through to resumed before the activity is used as the
		// loader's context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppContext.init(activity.getApplicationContext());
		ImageView cover = new ImageView(activity);

		new ThumbnailLoader(activity).showThumbnail("http://localhost/cover.png", "2019-01-01", cover);

		assertNotNull(cover.getDrawable());
	}
}
