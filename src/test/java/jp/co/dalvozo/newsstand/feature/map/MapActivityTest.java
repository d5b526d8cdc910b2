/*
 * Opens the map screen with the local store running, waits until the placemarks of the downloaded
 * KML file are drawn as views inside the map layout, and taps the first one to open its panel.
 * texts flattens every TextView in a view tree into one string, which serves both as the wait
 * condition and as the check of the names and their order. The second test runs a first map to get
 * the files onto disk, replaces the KML, then opens a second map that reads it. tearDown clears a
 * static saved camera position so it cannot carry into the next test.
 */
package jp.co.dalvozo.newsstand.feature.map;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.ractive.newsstandhachimaruhero.R;
import standin.store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private StoreServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalStore.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// The saved camera is static and would send the next map of this sandbox to the cached files.
		Field saved = MapFragment.class.getDeclaredField("savedCameraPosition");
		saved.setAccessible(true);
		// The field is static, so set with a null target clears it.
		saved.set(null, null);
	}

	/**
	 * The map file and its KML come from the server; each placemark shows on the map, and a tap
	 * on one opens its panel.
	 */
	@Test
	public void mapShowsThePlacesOfTheKmlFile() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		final ViewGroup map = (ViewGroup) activity.findViewById(R.id.layout_map);
		LocalStore.idleUntil("no places shown", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				// The test waits for the second placemark's name and checks the full string only
				// after it appears.
				return texts(map).contains("Harbour Kiosk");
			}
		});
		// The TextViews' depth-first order gives the placemarks in this order, each followed by a
		// bar. The click that follows takes the first child of the map layout's first child as the
		// first placemark's view.
		assertEquals("Station Bookshop|Harbour Kiosk|", texts(map));

		((ViewGroup) map.getChildAt(0)).getChildAt(0).performClick();
		// The panel counts as open once its visibility is VISIBLE.
		final View panel = activity.findViewById(R.id.layout_marker);
		LocalStore.idleUntil("no place panel", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				return panel.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Station Bookshop", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
	}

	/**
	 * A placemark without a description opens its panel with an empty snippet. The second map
	 * takes the cached path and reads the KML file already on disk.
	 */
	@Test
	public void placeWithoutDescriptionOpensItsPanel() throws Exception {
		ActivityController<MapActivity> first = Robolectric.buildActivity(MapActivity.class).setup();
		final ViewGroup firstMap = (ViewGroup) first.get().findViewById(R.id.layout_map);
		LocalStore.idleUntil("no places shown", () -> texts(firstMap).contains("Harbour Kiosk"));
		// The first activity ends only after its places are shown, so the map files are on disk by
		// the time the KML is overwritten.
		first.pause().stop().destroy();
		// The new KML holds a single placemark with a name and a point but no description element.
		Files.write(Paths.get(AppFilePaths.getMapKmlPath()), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Park Stand</name>"
				+ "<Point><coordinates>139.7700,35.6700,0</coordinates></Point></Placemark></Document></kml>")
				.getBytes(StandardCharsets.UTF_8));

		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		final ViewGroup map = (ViewGroup) activity.findViewById(R.id.layout_map);
		// Waiting for the new name shows that the second map read the replaced file.
		LocalStore.idleUntil("no places shown", () -> texts(map).contains("Park Stand"));
		((ViewGroup) map.getChildAt(0)).getChildAt(0).performClick();
		final View panel = activity.findViewById(R.id.layout_marker);
		LocalStore.idleUntil("no place panel", () -> panel.getVisibility() == View.VISIBLE);
		assertEquals("Park Stand", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
		// A placemark with no description gives an empty snippet, not null text or a failure.
		assertEquals("", ((TextView) activity.findViewById(R.id.text_snippet)).getText().toString());
	}

	/**
	 * A TextView gives its text followed by a bar, a group joins its children's results in order,
	 * and any other view gives nothing. For example, a group holding TextViews "A" and "B" and an
	 * image gives "A|B|".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
