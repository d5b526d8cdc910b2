/*
 * Models the beacon catalog parsed from JSON and turns each entry into the list of Beacon objects
 * that the service monitors. Each entry has an identifier, an optional validity window, a base
 * beacon id and optional proximity beacons. Parsing is lenient: a missing required key or a wrong
 * type ends an entry's parsing silently, keeping whatever fields were set before it. Unparseable
 * uuid, major or minor values simply drop the affected Beacon. The catalog itself only holds the
 * entry list that BeaconLoader fills.
 */
package jp.co.dalvozo.newsstand.feature.beacon.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.melvilia.ranging.Beacon;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its constructor and list accessors are package-private, so only code in this package builds and
 * fills it.
 */
public class BeaconCatalog implements Cloneable {
    private ArrayList<BeaconEntry> entries;


    public static class BeaconEntry {
        private String identifier;
        private String description;
        private boolean enabled = true;
        private DateRange validDate;
        
        private BeaconId beacon;
        private List<Proximity> proximities;
        /**
         * Null unless at least one Beacon was built. In proximity mode each Beacon carries the
         * proximity's identifier; in single mode it carries the entry's own identifier.
         */
        private List<Beacon> regions;
        
        public String getIdentifier() {
            return identifier;
        }
        
        public DateRange getValidDate() {
            return validDate;
        }
        
        public List<Proximity> getProximities() {
            return proximities;
        }
        
        public List<Beacon> getRegions() {
            return regions;
        }
        
        /**
         * 'identifier' and 'beacon' are required; when either is missing, the JSONException leaves
         * every later field null. Example: an entry lacking 'beacon' ends with beacon, proximities
         * and regions all null, and the service skips it.
         */
        public BeaconEntry(JSONObject obj) {
            try {
                // 基本情報
                identifier = obj.getString("identifier");
                if (obj.has("description")) {
                    description = obj.getString("description");
                }
                
                if (obj.has("enabled"))
                    enabled = obj.getBoolean("enabled");
                if (obj.has("valid_date")) {
                    JSONObject validate_obj = obj.getJSONObject("valid_date");
                    validDate = new DateRange(validate_obj);
                }
                
                // ビーコンID
                JSONObject beacon_obj = obj.getJSONObject("beacon");
                beacon = new BeaconId(beacon_obj);
                
                // ビーコンID(近接)
                proximities = new ArrayList<Proximity>();
                if (obj.has("proximities")) {
                    JSONArray prox_array = obj.getJSONArray("proximities");
                    for (int i = 0; i < prox_array.length(); i++) {
                        JSONObject prox_obj = prox_array.getJSONObject(i);
                        proximities.add(new Proximity(prox_obj));
                    }
                }
                
                // UUID / Major の取得
                UUID uuid = null;
                try {
                    // An invalid uuid string is treated as absent, which also blocks parsing major
                    // and therefore every Beacon for this entry.
                    uuid = beacon.uuid != null ? UUID.fromString(beacon.uuid) : null;
                } catch (IllegalArgumentException iae) {
                    uuid = null;
                }
                
                int major = 0;
                boolean is_major = false;
                // major is read only after a valid uuid. is_major records success, so a parsed
                // value of 0 is told apart from the fallback 0.
                if (uuid != null && beacon.major != null) {
                    try {
                        major = Integer.parseInt(beacon.major);
                        is_major = true;
                    } catch (NumberFormatException ne) {
                        major = 0;
                    }
                }
                
                // Beacon情報の挿入
                if (proximities != null && proximities.size() > 0) {
                    // プロキシミティベースのビーコンID
                    for (int i = 0; i < proximities.size(); i++) {
                        // Each proximity contributes a Beacon built from the shared uuid and major
                        // plus its own minor; a missing or non-numeric minor drops just that
                        // proximity. Example: major '10' with proximities p1 (minor '3') and p2
                        // (minor 'x') yields only Beacon(uuid, 10, 3, 'p1').
                        Proximity proximity = proximities.get(i);
                        
                        int minor = 0;
                        boolean is_minor = false;
                        // A null minor makes parseInt throw NumberFormatException and is handled
                        // like a non-numeric one.
                        if (is_major && proximity.beacon != null) {
                            try {
                                minor = Integer.parseInt(proximity.beacon.minor);
                                is_minor = true;
                            } catch (NumberFormatException ne) {
                                minor = 0;
                            }
                        }
                        
                        // Beaconの登録
                        if (is_major && is_minor) {
                            if (regions == null) {
                                regions = new ArrayList<Beacon>();
                            }
                            regions.add(new Beacon(uuid, major, minor, proximity.identifier));
                        }
                    }
                } else {
                    // Beacon ベースのビーコンID
                    if (beacon.minor != null) {
                        // Single mode is used only when the entry has no proximities. It needs
                        // uuid, major and minor all valid; otherwise regions stays null.
                        int minor = 0;
                        boolean is_minor = false;
                        if (is_major) {
                            try {
                                minor = Integer.parseInt(beacon.minor);
                                is_minor = true;
                            } catch (NumberFormatException ne) {
                                minor = 0;
                            }
                        }
                        
                        // Beaconの登録
                        if (is_major && is_minor) {
                            regions = new ArrayList<Beacon>();
                            regions.add(new Beacon(uuid, major, minor, identifier));
                        }
                    }
                }
            } catch (JSONException e) {
                // Nop
            }
        }
    }
    
    
    public static class DateRange {
        private String fromDate;
        private String untilDate;
        
        /**
         * Compares the current time with the parsed from and until bounds through IsoDateUtils,
         * which decides how the bounds and null values are treated.
         */
        public boolean isActive() {
            long currentTime = new Date().getTime();
            return IsoDateUtils.isInRange(currentTime, IsoDateUtils.parseMillis(fromDate), IsoDateUtils.parseMillis(untilDate));
        }
        
        /**
         * Both keys are read with getString, so a missing 'from' leaves both fields null and a
         * missing 'until' leaves only untilDate null.
         */
        DateRange(JSONObject obj) {
            try {
                fromDate = obj.getString("from");
                untilDate = obj.getString("until");
            } catch (JSONException e) {
                // Nop
            }
        }
    }
    
    
    /**
     * BeaconEntry reads only identifier and the beacon's minor from this object; a parse failure
     * leaves the remaining fields at their defaults.
     */
    private static class Proximity {
        private String identifier;
        private String description;
        private boolean enabled = true;
        
        private BeaconId beacon;
        
        Proximity(JSONObject obj) {
            try {
                // 基本情報
                identifier = obj.getString("identifier");
                if (obj.has("description"))
                    description = obj.getString("description");
                if (obj.has("enabled"))
                    enabled = obj.getBoolean("enabled");
                
                // Beacon
                JSONObject beacon_obj = obj.getJSONObject("beacon");
                beacon = new BeaconId(beacon_obj);
            } catch (JSONException e) {
                // Nop
            }
        }
    }
    
    
    /**
     * All three parts are kept as optional strings; BeaconEntry does the UUID and numeric parsing.
     */
    private static class BeaconId {
        private String uuid;
        private String major;
        private String minor;
        
        BeaconId(JSONObject obj) {
            try {
                if (obj.has("uuid")) {
                    uuid = obj.getString("uuid");
                }
                if (obj.has("major")) {
                    major = obj.getString("major");
                }
                if (obj.has("minor")) {
                    minor = obj.getString("minor");
                }
            } catch (JSONException e) {
                // Nop
            }
        }
    }


    /**
     * Starts with an empty list, so a catalog that is never filled still yields an empty list;
     * setEntries later swaps in the caller's list itself.
     */
    BeaconCatalog() {
        clear();
    }
    
    public void clear() {
        entries = new ArrayList<BeaconCatalog.BeaconEntry>();
    }

    void setEntries(ArrayList<BeaconEntry> entries) {
        this.entries = entries;
    }
    
    ArrayList<BeaconEntry> getEntries() {
        return entries;
    }

}
