/*
 * Reads the whole downloaded map file into a string, parses it as JSON and builds a MapInfo from
 * three required entries. Any read or parse failure becomes a null result.
 */
package jp.co.dalvozo.newsstand.feature.map.data;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.util.FileUtils;

/**
 * Reads the downloaded map file, {"kml_url": url, "zoom": level, "center": {"lat": .., "lng": ..}}.
 */
public class MapInfoLoader {
    private MapInfoLoader() {
    }

    /**
     * @return the map file's contents, or null when it is missing or unreadable
     */
    public static MapInfo load() {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(AppFilePaths.getMapPath()), "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            // read returns -1 only at end of file, and that ends the loop.
            while ((count = reader.read(buffer)) >= 0) {
                text.append(buffer, 0, count);
            }
            JSONObject json = new JSONObject(text.toString());
            JSONObject center = json.getJSONObject("center");
            // getString, getDouble and getJSONObject throw JSONException when an entry is missing
            // or has the wrong type, so a file lacking any key loads as null; zoom is narrowed
            // from double to float.
            return new MapInfo(json.getString("kml_url"), (float) json.getDouble("zoom"),
                    new LatLng(center.getDouble("lat"), center.getDouble("lng")));
        } catch (IOException | org.json.JSONException e) {
            return null;
        } finally {
            FileUtils.closeQuietly(reader);
        }
    }
}
