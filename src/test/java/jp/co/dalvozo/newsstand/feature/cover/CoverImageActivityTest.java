/*
 * Opens the cover screen from an intent whose extra bundle carries the parent screen's name, the
 * issue title, a cover URL and a date. It then checks the action bar texts and the zoom of the
 * cover view. No server is started, so only the view is checked, not the image.
 */
package jp.co.dalvozo.newsstand.feature.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.ractive.newsstandhachimaruhero.R;
import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class CoverImageActivityTest {
	/**
	 * The cover of an issue opens titled by its issue, in a view that zooms.
	 */
	@Test
	public void coverOpensZoomable() {
		Bundle bundle = new Bundle();
		bundle.putString("parentName", "Shelf");
		bundle.putString("issueTitle", "January 2019");
		bundle.putString("url", "http://localhost/files/cover/2019-01.png");
		bundle.putString("date", "2019-01-01T00:00:00+09:00");
		CoverImageActivity activity = Robolectric.buildActivity(CoverImageActivity.class,
				new Intent().putExtra("bundle", bundle)).setup().get();
		// The cover view may be added after setup, so the test waits for it before reading the
		// action bar.
		LocalStore.idleUntil("no cover view", () -> activity.findViewById(R.id.image_cover) != null);

		assertEquals("Shelf", activity.getSupportActionBar().getTitle().toString());
		assertEquals("January 2019", activity.getSupportActionBar().getSubtitle().toString());
		PhotoView cover = (PhotoView) activity.findViewById(R.id.image_cover);
		// Setting scale 2 and reading it back within 0.01 checks that the view itself zooms.
		assertTrue(cover.canZoom());
		cover.setScale(2f);
		assertEquals(2f, cover.getScale(), 0.01f);
	}
}
