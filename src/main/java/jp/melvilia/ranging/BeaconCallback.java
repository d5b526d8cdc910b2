/*
 * Interface through which a BeaconManager hands its results to the app. Every method receives the
 * reporting manager and the beacon concerned, so one implementation can serve several managers and
 * beacons. Ranging results come as a list of ProximityEstimator, and both error calls carry the
 * manager's ErrorResult.
 */
package jp.melvilia.ranging;

import java.util.ArrayList;

/**
 * Receives the results of a {@link BeaconManager}. Calls come on the manager's own thread.
 */
public interface BeaconCallback {
    void onRanged(BeaconManager manager, ArrayList<ProximityEstimator> estimators, Beacon beacon);

    void onRegionState(BeaconManager manager, Beacon.RegionState state, Beacon beacon);

    void onMonitorStarted(BeaconManager manager, Beacon beacon);

    void onMonitorError(BeaconManager manager, Beacon beacon, BeaconManager.ErrorResult error);

    void onFound(BeaconManager manager, Beacon beacon);

    void onLost(BeaconManager manager, Beacon beacon);

    void onRangeError(BeaconManager manager, Beacon beacon, BeaconManager.ErrorResult error);
}
