// Stand-in for the Google Maps SDK (play-services-maps, Google's Maven only; README: stand-ins).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
