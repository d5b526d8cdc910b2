/*
 * An immutable value with a package-private constructor, so it is made inside this package, as
 * MapInfoLoader does; it holds the KML address, the initial zoom and the camera centre.
 */
package jp.co.dalvozo.newsstand.feature.map.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * What the map file tells: where the KML overlay is and how the camera first shows the area.
 */
public class MapInfo {
    private final String kmlUrl;
    private final float zoom;
    private final LatLng center;

    MapInfo(String kmlUrl, float zoom, LatLng center) {
        this.kmlUrl = kmlUrl;
        this.zoom = zoom;
        this.center = center;
    }

    public String getKmlUrl() {
        return kmlUrl;
    }

    public float getZoom() {
        return zoom;
    }

    public LatLng getCenter() {
        return center;
    }
}
