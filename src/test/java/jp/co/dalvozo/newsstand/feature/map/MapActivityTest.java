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
	public void tearDown() {
		server.stop();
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
				return texts(map).contains("Harbour Kiosk");
			}
		});
		assertEquals("Station Bookshop|Harbour Kiosk|", texts(map));

		((ViewGroup) map.getChildAt(0)).getChildAt(0).performClick();
		final View panel = activity.findViewById(R.id.layout_marker);
		LocalStore.idleUntil("no place panel", new LocalStore.Condition() {
			@Override
			public boolean holds() {
				return panel.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Station Bookshop", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
	}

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
