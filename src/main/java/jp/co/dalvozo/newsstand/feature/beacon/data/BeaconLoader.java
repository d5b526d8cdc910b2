/*
 * Loads the beacon catalog from the JSON file at AppFilePaths.getBeaconsPath() into a process-wide
 * singleton and hands its entries to callers such as BeaconService. getBeaconEntries() returns
 * only an empty list until load() has been called. Each load() first discards the previous
 * catalog.
 */
package jp.co.dalvozo.newsstand.feature.beacon.data;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconLoader {
    private static final String TAG = "b";
    
    private BeaconCatalog catalog = null;

    
    private BeaconLoader() {
        ;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and class
     * initialization ensures it is created only once even with concurrent callers.
     */
    private static class Holder {
        static final BeaconLoader INSTANCE = new BeaconLoader();
    }
    
    public static BeaconLoader getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * Returns true only if the file exists and its top-level 'beacons' array was read; a malformed
     * entry does not fail the load, because BeaconEntry swallows its own errors. Any failure, such
     * as a missing file or bad JSON, leaves a fresh empty catalog, so entries from an earlier load
     * are gone.
     */
    public synchronized boolean load() {
        boolean success = false;
        
        String filename = AppFilePaths.getBeaconsPath();
        catalog = new BeaconCatalog();
        if (FileUtils.fileExists(filename)) {
            BufferedInputStream srcStream  = null;
            BufferedReader bufferedReader = null;
            
            try {
                srcStream = new BufferedInputStream(new FileInputStream(filename));
                
                String line = "";
                StringBuilder responseStrBuilder = new StringBuilder();
                
                bufferedReader = new BufferedReader(new InputStreamReader(srcStream, "UTF-8"));
                while ((line = bufferedReader.readLine()) != null)
                    responseStrBuilder.append(line);

                // The file must hold a JSON object with a 'beacons' array; anything else throws
                // and is caught below, returning false.
                JSONObject data = new JSONObject(responseStrBuilder.toString());
                JSONArray beacons = data.getJSONArray("beacons");
                
                ArrayList<BeaconCatalog.BeaconEntry> entries = new ArrayList<BeaconCatalog.BeaconEntry>();
                
                for (int i = 0; i < beacons.length(); i++) {
                    JSONObject entry = beacons.getJSONObject(i);
                    entries.add(new BeaconCatalog.BeaconEntry(entry));
                }
                // Set only after every entry has been built, so a failure partway through the loop
                // leaves the catalog empty.
                catalog.setEntries(entries);
                
                success = true;
            } catch (Exception e) {
                // Nop
            } finally {
                FileUtils.closeQuietly(bufferedReader);
                FileUtils.closeQuietly(srcStream);
            }
        }
        
        return success;
    }
    
    /**
     * Returns the catalog's own list rather than a copy; before any load it returns a new empty
     * list.
     */
    public ArrayList<BeaconCatalog.BeaconEntry> getBeaconEntries() {
        if (catalog != null) {
            return catalog.getEntries();
        }
        return new ArrayList<BeaconCatalog.BeaconEntry>();
    }
}
