// Stand-in for the KML layer of android-maps-utils (it needs play-services-maps, Google's Maven
// only; README: stand-ins). It reads the Placemarks of a KML file (name, description, Point
// coordinates "lng,lat[,alt]") and shows each as a marker of the map.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KmlLayer {
	private final GoogleMap map;
	private final List<MarkerOptions> placemarks = new ArrayList<>();

	public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
		this.map = map;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);
			MarkerOptions placemark = null;
			LatLng position = null;
			String text = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					text = "";
					if ("Placemark".equals(parser.getName())) {
						placemark = new MarkerOptions();
						position = null;
					}
				} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
					text = parser.getText();
				} else if (event == XmlPullParser.END_TAG && placemark != null) {
					String name = parser.getName();
					if ("name".equals(name)) {
						placemark.title(text.trim());
					} else if ("description".equals(name)) {
						placemark.snippet(text.trim());
					} else if ("coordinates".equals(name)) {
						String[] values = text.trim().split(",");
						position = new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0]));
					} else if ("Placemark".equals(name)) {
						if (position != null) {
							placemarks.add(placemark.position(position));
						}
						placemark = null;
					}
				}
			}
		} finally {
			stream.close();
		}
	}

	public void addLayerToMap() {
		for (MarkerOptions placemark : placemarks) {
			map.addMarker(placemark);
		}
	}

	public GoogleMap getMap() {
		return map;
	}
}
