/*
 * Sorts a Bluetooth device's distance into Immediate, Near, Far or Unknown from a signal strength.
 * storeRssi records a reference byte for each address, under two forms of the address, and
 * estimateDistance looks it up by the device address. Without a stored value it compares rssi with
 * the caller's calibration alone. With one, it takes the drop from the stored value to rssi,
 * shifts the phone model's three thresholds by a calibration offset, and picks the first band the
 * drop fits.
 */
package jp.a.a.a.proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.melvilia.ranging.ProximityEstimator;

public class BeaconPathloss {
    /**
     * JSON text of the model table, built once when the class loads; each entry maps "a:<model>"
     * to I, N and F, which estimateDistance reads as the upper bounds of the Immediate, Near and
     * Far bands.
     */
    private static final String MODEL_TABLE_JSON = "{\"Table\":["
            + formatModelEntry("302HW", 48, 68, 94)
            + formatModelEntry("304SH", 47, 67, 93)
            + formatModelEntry("305SH", 57, 77, 103)
            + formatModelEntry("401SO", 59, 74, 100)
            + formatModelEntry("402SH", 50, 77, 103)
            + formatModelEntry("6050F", 64, 83, 109)
            + formatModelEntry("AST21", 54, 74, 100)
            + formatModelEntry("CP-F50ak", 70, 90, 116)
            + formatModelEntry("F-02G", 60, 77, 103)
            + formatModelEntry("F-03G", 60, 75, 101)
            + formatModelEntry("F-05F", 52, 72, 98)
            + formatModelEntry("F-06F", 54, 74, 100)
            + formatModelEntry("FT142D", 53, 73, 99)
            + formatModelEntry("GT-I9505G", 50, 70, 96)
            + formatModelEntry("HTL23", 51, 71, 97)
            + formatModelEntry("HUAWEI G6-L22", 63, 83, 109)
            + formatModelEntry("HUAWEI P7-L10", 54, 74, 100)
            + formatModelEntry("K00Y", 57, 78, 104)
            + formatModelEntry("K010", 49, 69, 95)
            + formatModelEntry("K011", 45, 65, 91)
            + formatModelEntry("K014", 50, 70, 96)
            + formatModelEntry("KYY23", 52, 72, 98)
            + formatModelEntry("KYY24", 53, 73, 99)
            + formatModelEntry("Lenovo B8080-F", 56, 76, 101)
            + formatModelEntry("LG-D620", 54, 74, 100)
            + formatModelEntry("Nexus 9", 48, 69, 95)
            + formatModelEntry("SC-01F", 58, 78, 104)
            + formatModelEntry("SC-01G", 58, 76, 102)
            + formatModelEntry("SC-02F", 45, 65, 91)
            + formatModelEntry("SC-02G", 63, 84, 110)
            + formatModelEntry("SC-03G", 50, 73, 99)
            + formatModelEntry("SC-04E", 51, 71, 97)
            + formatModelEntry("SC-04F", 61, 81, 107)
            + formatModelEntry("SCL22", 54, 74, 100)
            + formatModelEntry("SCL23", 60, 80, 106)
            + formatModelEntry("SCL24", 54, 74, 100)
            + formatModelEntry("SCT21", 60, 84, 110)
            + formatModelEntry("SH-01G", 65, 77, 103)
            + formatModelEntry("SH-02G", 66, 76, 102)
            + formatModelEntry("SH-04F", 48, 68, 94)
            + formatModelEntry("SH-06F", 55, 75, 101)
            + formatModelEntry("SHIELD Tablet", 47, 72, 98)
            + formatModelEntry("SHL25", 53, 73, 99)
            + formatModelEntry("SM-T700", 63, 83, 109)
            + formatModelEntry("SM-T800", 51, 71, 97)
            + formatModelEntry("SO-01G", 51, 67, 93)
            + formatModelEntry("SO-03F", 58, 78, 104)
            + formatModelEntry("SO-04F", 58, 78, 104)
            + formatModelEntry("SO-05F", 54, 74, 100)
            + formatModelEntry("SOL25", 57, 77, 103)
            + formatModelEntry("SOL26", 58, 72, 98)
            + formatModelEntry("SOT21", 52, 72, 98)
            + formatModelEntry("Venue 8 3840", 49, 69, 95)
            + formatModelEntry("ZTE Blade Vec 4G", 59, 77, 103)
            + formatModelEntry("SHV-E300K", 52, 72, 98)
            + formatModelEntry("GT-I9500", 48, 68, 94)
            + formatModelEntry("SC-02E", 52, 75, 101)
            + formatModelEntry("LGL24", 54, 73, 99)
            + formatModelEntry("HUAWEI MT7-J1", 58, 78, 104)
            + formatModelEntry("Q5002", 59, 75, 101)
            + formatModelEntry("PC-TS508T1W", 53, 73, 99)
            + formatModelEntry("YOGA Tablet 2-830F", 50, 72, 98)
            + formatModelEntry("KYV31", 56, 72, 98)
            + formatModelEntry("SHV31", 47, 68, 94)
            + formatModelEntry("KYL23", 47, 67, 93)
            + formatModelEntry("403SC", 52, 70, 96)
            + formatModelEntry("401SH", 52, 79, 105)
            + formatModelEntry("KCP01K", 47, 70, 96)
            + formatModelEntry("M01", 52, 72, 98)
            + formatModelEntry("KYV32", 54, 71, 97)
            + formatModelEntry("KYV33", 60, 82, 108)
            + formatModelEntry("SHF31", 60, 80, 106)
            + formatModelEntry("ASUS_T00P", 52, 71, 97)
            + formatModelEntry("Nexus 6", 68, 94, 120)
            + formatModelEntry("403HW", 50, 69, 95)
            + formatModelEntry("Nexus 4", 52, 73, 99)
            + formatModelEntry("Nexus 5", 52, 75, 101)
            + formatModelEntry("Nexus 7", 56, 78, 104)
            + formatModelEntry("302KC", 48, 69, 95)
            + formatModelEntry("SO-02G", 44, 65, 91)
            + "]}";
    /**
     * Shared by all callers of the static methods; keys are upper-case addresses so that lookups
     * in estimateDistance match what storeRssi wrote, and entries stay until overwritten.
     */
    private static Map<String, Byte> rssiByAddress = new ConcurrentHashMap<>();

    /**
     * Scans the rows in ascending order of the first column and uses the first row whose bound is
     * at least rssi, returning that row's value minus calibration; a value above 2 matches no row
     * and gives 0. Example: rssi -8 passes -18, -14 and -10, stops at -6, and with calibration -72
     * returns -69 + 72 = 3.
     */
    private static int calibrationOffset(byte rssi, int calibration) {
        int[][] rssiCalibrations = {
                {-18, -77},
                {-14, -75},
                {-10, -74},
                {-6, -69},
                {-2, -65},
                {2, -63},
        };

        for (int[] rssiCalibration : rssiCalibrations) {
            if (rssi <= rssiCalibration[0]) {
                return rssiCalibration[1] - calibration;
            }
        }
        return 0;
    }

    /**
     * Each entry ends with its own comma so entries can be joined by plain concatenation; the
     * model name goes in as is, without JSON escaping.
     */
    private static String formatModelEntry(String model, int inner, int near, int far) {
        return String.format("{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},", new Object[]{model, Integer.valueOf(inner), Integer.valueOf(near), Integer.valueOf(far)});
    }

    public static ProximityEstimator.Proximity estimateDistance(BluetoothDevice btDevice, int rssi, int calibration) {
        Byte modelRssi = rssiByAddress.get(btDevice.getAddress().toUpperCase());
        // With no stored reference, the class comes from rssi minus calibration alone: 10 or more
        // is Immediate, -10 to 9 is Near, below -10 is Far; rssi -60 with calibration -65 gives 5,
        // so Near.
        if (modelRssi == null) {
            int diff = rssi - calibration;
            if (10 <= diff) {
                return ProximityEstimator.Proximity.Immediate;
            }
            if (-10 <= diff) {
                return ProximityEstimator.Proximity.Near;
            }
            return ProximityEstimator.Proximity.Far;
        }
        // The difference grows as the signal weakens. Example: stored -8, rssi -80 and calibration
        // -72 give diff 72 and offset 3; with thresholds 53, 73 and 99 the bands end at 56, 76 and
        // 102, so 72 is Near.
        int diff = modelRssi - rssi;
        // The offset is picked by the stored value, not by the current rssi.
        int offset = calibrationOffset(modelRssi, calibration);
        JSONObject model = findModelPathloss();
        int[] pathloss = parsePathloss(model);
        if (pathloss != null) {
            if (diff <= (pathloss[0] + offset)) {
                return ProximityEstimator.Proximity.Immediate;
            }
            if (diff <= (pathloss[1] + offset)) {
                return ProximityEstimator.Proximity.Near;
            }
            if (diff <= (pathloss[2] + offset)) {
                return ProximityEstimator.Proximity.Far;
            }
        }
        // Reached when the thresholds cannot be read or when the drop is above the shifted Far
        // bound.
        return ProximityEstimator.Proximity.Unknown;
    }

    /**
     * Parses the table string again on every call and searches it in order, matching the
     * "a:"-prefixed Build.MODEL without regard to case; the first match wins.
     */
    private static JSONObject findModelPathloss() {
        String central = String.format("a:%s", new Object[]{Build.MODEL});
        try {
            JSONObject root = new JSONObject(MODEL_TABLE_JSON);
            JSONArray array = root.getJSONArray("Table");
            int count = array.length();

            for (int i = 0; i < count; ++i) {
                JSONObject entity = array.getJSONObject(i);
                if (central.equalsIgnoreCase(entity.getString("central"))) {
                    return entity.getJSONObject("pathloss");
                }
            }
        } catch (JSONException e) {
        }

        // Used when no row matches the model or the table cannot be read; null only if this
        // literal itself fails to parse.
        try {
            JSONObject root = new JSONObject("{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}");
            return root.getJSONObject("pathloss");
        } catch (JSONException e2) {
            return null;
        }
    }

    /**
     * When the first octet already has both top bits set, the two keys are equal and the second
     * put just repeats the first.
     */
    public static void storeRssi(BluetoothDevice btDevice, byte rssi) {
        String orgAddress = btDevice.getAddress().toUpperCase();
        // Also store the value under the address whose first octet has its two top bits set
        byte firstOctet = (byte) (Integer.parseInt(orgAddress.split(":")[0], 16) | 0xC0);
        // The & 0xFF undoes the sign extension of the byte, and since the value is at least 0xC0,
        // toHexString always gives two lowercase digits, hence the second toUpperCase. Example:
        // "12:34:56:78:9A:BC" gives 0x12 | 0xC0 = 0xD2, so the key "D2:34:56:78:9A:BC".
        String randomAddress = orgAddress.replaceFirst("[0-9A-F]{2}", Integer.toHexString(firstOctet & 0xFF)).toUpperCase();
        rssiByAddress.put(orgAddress, Byte.valueOf(rssi));
        rssiByAddress.put(randomAddress, Byte.valueOf(rssi));
    }

    /**
     * Fills indices 0 to 2 with I, N and F and leaves index 3 at -128; returns null for a null
     * object or when any of the three keys is missing or not an integer, which estimateDistance
     * turns into Unknown.
     */
    private static int[] parsePathloss(JSONObject pathlossObj) {
        if (pathlossObj == null) return null;

        int[] pathloss = { -128, -128, -128, -128 };
        try {
            pathloss[0] = pathlossObj.getInt("I");
            pathloss[1] = pathlossObj.getInt("N");
            pathloss[2] = pathlossObj.getInt("F");
            return pathloss;
        } catch (JSONException e) {
            return null;
        }
    }
}
