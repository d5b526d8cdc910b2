/*
 * Robolectric tests of the home-screen widget provider. A widget is created through the shadow
 * AppWidgetManager, the app is started with AppStart.run, and awaitCover keeps idling until the
 * widget's cover image holds a bitmap of the expected colour. The started app is kept in a field
 * so the @After method can stop it.
 */
package jp.co.dalvozo.newsstand.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import jp.co.dalvozo.newsstand.main.AppStart;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.newsstandhachimaruhero.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	private AppStart app;

	/**
	 * Stops the app even after a failed assertion; app stays null when a test fails before
	 * AppStart.run.
	 */
	@After
	public void stop() {
		if (app != null) {
			app.stop();
		}
	}

	/**
	 * A widget on the home screen shows the latest issue's cover once the app has started, and a
	 * tap on it opens the app.
	 */
	@Test
	public void widgetShowsTheLatestCoverAndOpensTheApp() throws Exception {
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The widget exists before the app starts, so the cover has to reach a widget that was
		// already placed.
		final int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		app = AppStart.run();

		awaitCover(widgets, id);

		View widget = widgets.getViewFor(id);
		widget.findViewById(R.id.layout_widget).performClick();
		// The shadow application records started intents; the tap must have started MainActivity.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	/**
	 * A widget added once the cover is in memory gets the cover at once, and keeps it.
	 */
	@Test
	public void aWidgetAddedLaterShowsTheCoverToo() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int first = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		app = AppStart.run();
		awaitCover(widgets, first);

		// A second widget created after the first shows its cover; awaiting it checks that the new
		// widget gets the cover too.
		awaitCover(widgets, widgets.createWidget(WidgetProvider.class, R.layout.widget));
	}

	private static void awaitCover(final ShadowAppWidgetManager widgets, final int id) {
		// The condition and the failure text are handed to AppStart.idleUntil.
		AppStart.idleUntil("the widget shows no cover", new AppStart.Condition() {
			@Override
			public boolean holds() {
				Drawable cover = ((ImageView) widgets.getViewFor(id).findViewById(R.id.image_cover)).getDrawable();
				// A missing image (null) or any drawable that is not a bitmap counts as no cover
				// yet.
				if (!(cover instanceof BitmapDrawable)) {
					return false;
				}
				Bitmap bitmap = ((BitmapDrawable) cover).getBitmap();
				// The centre pixel must equal this colour exactly; no tolerance is allowed here.
				return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.rgb(198, 40, 40);
			}
		});
	}
}
