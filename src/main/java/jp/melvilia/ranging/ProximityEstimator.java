/*
 * Holds the RSSI values that Scanner.collectEstimators gathered for one device, with that device
 * and its measured power. When estimate runs over the whole list, it turns those values into a
 * proximity class and a distance. Until then, or when no samples exist, the getters return Unknown
 * and -1.
 */
package jp.melvilia.ranging;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import jp.a.a.a.proximity.BeaconPathloss;

/**
 * The signal readings of one beacon device during a sweep, and the proximity and distance that
 * {@link #estimate(ArrayList)} works out from them.
 */
public class ProximityEstimator {

    public enum Proximity {
        Unknown, Immediate, Near, Far
    }

    private final BluetoothDevice device;
    private final int calibration;
    private final List<Integer> rssiSamples;
    private Proximity proximity = Proximity.Unknown;
    private double distance = -1;

    /**
     * @param calibration the beacon's measured power at one metre, in dBm
     */
    ProximityEstimator(BluetoothDevice device, int calibration, List<Integer> rssiSamples) {
        this.device = device;
        this.calibration = calibration;
        this.rssiSamples = rssiSamples;
    }

    /**
     * Averages each estimator's readings, takes the proximity from the path-loss table and the
     * distance from the log-distance model (exponent 2).
     */
    static void estimate(ArrayList<ProximityEstimator> estimators) {
        for (ProximityEstimator estimator : estimators) {
            // Skipping an empty list avoids a division by zero, and its estimator keeps Unknown
            // and -1.
            if (estimator.rssiSamples.isEmpty()) {
                continue;
            }
            int sum = 0;
            for (int rssi : estimator.rssiSamples) {
                sum += rssi;
            }
            // The mean is rounded with halves going upward: samples -60 and -61 sum to -121, which
            // gives -60.5 and then -60.
            int rssi = Math.round((float) sum / estimator.rssiSamples.size());
            estimator.proximity = BeaconPathloss.estimateDistance(estimator.device, rssi, estimator.calibration);
            // With calibration -59 and a mean of -65, the exponent is 6 / 20 = 0.3, giving about
            // 2.0 metres; a mean equal to the calibration gives exactly 1 metre.
            estimator.distance = Math.pow(10.0, (estimator.calibration - rssi) / 20.0);
        }
    }

    public Proximity getProximity() {
        return proximity;
    }

    /**
     * Metres, or -1 before estimate.
     */
    public double getDistance() {
        return distance;
    }
}
