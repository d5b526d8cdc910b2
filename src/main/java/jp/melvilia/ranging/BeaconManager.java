/*
 * Lets many manager instances share one agent that monitors beacon regions, ranges beacons for
 * signal estimates and answers one-off state requests, reporting results through each manager's
 * BeaconCallback. Public methods copy the caller's beacon and call synchronized agent methods,
 * which update the monitor and range pools and post messages to an AgentHandler. The handler then
 * starts or stops scanner work and fans results out to managers on its looper thread. Managers are
 * held only through weak references registered with reference queues, and a finalized manager
 * posts a drain of those queues. Scanner events come back through AgentCallback, and each sweep
 * turns scan activity and expiry times into found, lost and region-state notifications and ranged
 * signal lists.
 */
package jp.melvilia.ranging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Manages monitoring/ranging for beacon regions and dispatches updates to a {@link BeaconCallback}.
 */
@SuppressWarnings("JavadocReference")
public final class BeaconManager {
    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////// for enable Looger //////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Debug toggles for internal logging.
     */
    public static class DebugSwitch {

        /**
         * Enable or disable SDK debug logging.
         *
         * @param isDebug true to enable debug logs
         */
        public static void setDebugEnabled(boolean isDebug) {
            // Logging elsewhere in this class is guarded by DebugConfig.infoEnabled and
            // DebugConfig.errorEnabled checks before each Log call.
            DebugConfig.setEnabled(isDebug);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// errorResult ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Error wrapper passed to {@link BeaconCallback} on scan or registration failures.
     */
    public static class ErrorResult {

        /**
         * Holds a nonzero result from the scanner's start call, -1 when starting a scan threw, or
         * the code the scanner passed to notifyError.
         */
        private final int errorCode;

        /**
         * @param errorCode error code
         */
        ErrorResult(int errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * @return error code
         */
        public int getErrorCode() {
            return errorCode;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////// settings /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private Agent agent;
    /**
     * A manager gets monitor, region and error broadcasts only while this is non-null, because
     * setCallback registers or unregisters it with the agent's listener list on that basis; ranged
     * results and range errors go to the owning manager alone.
     */
    private BeaconCallback callback;
    /**
     * Assigned only by getAgent, so every manager in the process talks to the same agent, and its
     * pools and scanner are shared by all of them.
     */
    private static Agent sharedAgent;
    /**
     * Field initializers run per instance after the static counter exists, so the first manager
     * gets 1, the second 2, and so on.
     */
    private final int instanceId = ++instanceCount;
    private static int instanceCount = 0;
    /**
     * Used as the log prefix by notifyCallback and deliverRanges, for example "BeaconManager.1."
     * for the first instance.
     */
    private final String instanceTag = BeaconManager.class.getSimpleName() + "." + instanceId + ".";
    private final String identity = super.toString() + "[" + instanceId + "]";
    private static final String logPrefix = BeaconManager.class.getSimpleName() + ".-.";

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////// agent interface //////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private static final class Agent {

        /**
         * Forwards scanner events to the agent handler.
         */
        private class AgentCallback implements AgentListener {

            private final String logPrefix = AgentCallback.class.getSimpleName() + ".";

            /**
             * {@inheritDoc}
             */
            @Override
            public void requestSweep() {
                // Runs the sweep directly on whichever thread the scanner calls from, unlike the
                // other events here, which are posted as messages to the handler.
                handler.sweepOnHandler2();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void notifyError(Beacon beacon, int errorCode) {
                // The error code rides in arg1 and the beacon in obj; the handler reacts by
                // stopping every monitor and range and reporting the error.
                handler.sendMessageWithArg(MSG_NOTIFY_ERROR, beacon, errorCode);
            }

            @Override
            public void notifyRegionEvent(Region region) {
                // Region events are matched against both the monitor pool and pending state
                // requests by handleRegionEvent on the handler thread.
                handler.sendMessage(handler.obtainMessage(MSG_REGION_EVENT, region));
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void notifyOnDisplay2() {
                if (DebugConfig.infoEnabled)
                    Log.i("BeaconSdk", logPrefix + "notifyOnDisplay()");

                // A display event asks for a sweep only when something is monitored; ranging alone
                // does not trigger one here.
                if (!monitorPool.isEmpty())
                    handler.sendEmptyMessage(MSG_REQUEST_SWEEP);
            }
        }

        /**
         * Maps each manager's weak reference to that manager's beacon-key map of ranges. Refs are
         * registered with refQueue, so after a manager is collected drainReferenceQueues can find
         * its entry and stop all of its ranges.
         */
        private class RangeInfoPool extends HashMap<ManagerRef, RangeInfos> {
            final ReferenceQueue<BeaconManager> refQueue = new ReferenceQueue<BeaconManager>();

            /**
             * Returns a one-element array with the new entry, or two elements (new, then replaced)
             * when the manager already ranged a beacon with the same key.
             */
            synchronized RangeInfo[] addRange(BeaconManager manager, Beacon beacon) {
                // A new ManagerRef is made on each call, but only the one from a manager's first
                // range becomes the map key; the later refs are also queued on refQueue, and
                // removeAllRangedRegion simply returns null for them because it matches keys by
                // identity.
                RangeInfo rangeInfo = new RangeInfo(new ManagerRef(manager, refQueue), beacon);
                RangeInfos beaconMap = getRangeInfos(manager);
                RangeInfo previous = null;
                RangeInfo[] result = null;
                if (null != beaconMap) {
                    // Entries are keyed by beacon.getKey(), so ranging the same key again replaces
                    // the old entry instead of adding a second one.
                    previous = beaconMap.put(beacon.getKey(), rangeInfo);
                } else {
                    beaconMap = new RangeInfos();
                    beaconMap.put(beacon.getKey(), rangeInfo);
                    put(rangeInfo.managerRef, beaconMap);
                }
                if (null != previous)
                    result = new RangeInfo[]{rangeInfo, previous};
                else
                    result = new RangeInfo[]{rangeInfo};
                return result;
            }

            /**
             * Finds the manager's ref by its referent first; returns null when the manager has no
             * map or no entry for the key.
             */
            synchronized RangeInfo removeRange(BeaconManager manager, String key) {
                ManagerRef managerRef = getManagerRef(manager);
                RangeInfo info = null;
                if (null != managerRef) {
                    RangeInfos beaconMap = (RangeInfos) get(managerRef);
                    if (null != beaconMap)
                        info = beaconMap.remove(key);
                }
                return info;
            }

            /**
             * Matches by reference identity rather than by referent, which still works after the
             * collector has cleared the ref, so it accepts refs polled from refQueue.
             */
            synchronized RangeInfos removeAllRangedRegion(ManagerRef managerRef) {
                if (null == managerRef)
                    return null;

                RangeInfos infos = null;
                try {
                    Iterator<ManagerRef> itr = keySet().iterator();
                    while (itr.hasNext()) {
                        ManagerRef storedRef = itr.next();
                        // When the manager is found, its whole beacon map is returned and the
                        // iterator removes the entry, which keeps the map consistent during the
                        // loop.
                        if (storedRef == managerRef) {
                            infos = (RangeInfos) get(storedRef);
                            itr.remove();
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "RangeInfoPool.removeAllRangedRegion(" + managerRef + "): " + e);
                }
                return infos;
            }


            /**
             * Linear scan comparing referents; a cleared ref holds null and so never matches a
             * live manager.
             */
            synchronized ManagerRef getManagerRef(BeaconManager manager) {
                ManagerRef managerRef = null;
                try {
                    for (ManagerRef key : keySet()) {
                        if (key.get() == manager) {
                            managerRef = key;
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "RangeInfoPool.getManagerRef(" + manager + "): " + e);
                }
                return managerRef;
            }

            /**
             * Same referent scan as getManagerRef but returns the manager's beacon map, or null if
             * the manager ranges nothing.
             */
            synchronized RangeInfos getRangeInfos(BeaconManager manager) {
                RangeInfos infos = null;
                try {
                    for (ManagerRef key : keySet()) {
                        if (key.get() == manager) {
                            infos = (RangeInfos) get(key);
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "RangeInfoPool.getRangeInfos(" + manager + "): " + e);
                }
                return infos;
            }

            /**
             * False when the range is null or its manager is gone. The check is by beacon key, so
             * it tells startRangeOnHandler whether the range was stopped before its start message
             * ran.
             */
            synchronized boolean hasRange(RangeInfo range) {
                if (null == range || null == range.managerRef.get())
                    return false;

                RangeInfos infos = getRangeInfos(range.managerRef.get());
                return null != infos && infos.containsKey(range.beacon.getKey());
            }

            /**
             * Asks the scanner for fresh estimators for every range of every manager and returns
             * the ranges worth reporting, or null when there are none.
             */
            synchronized ArrayList<RangeInfo> collectRangeUpdates(long nowTime) {
                ArrayList<RangeInfo> rangeUpdates = null;

                if (!isEmpty()) {
                    for (RangeInfos manager : values()) {
                        for (RangeInfo range : manager.values()) {
                            final ArrayList<ProximityEstimator> estimators =
                                    scanner.collectEstimators(range);

                            // if no estimators remaining and no previously active estimators, skip it
                            if (null != range.signalSamples && !range.signalSamples.isEmpty() || !estimators.isEmpty()) {
                                // Estimates are computed on the new list before it is stored, so
                                // the same list object is what the sweep later hands to onRanged.
                                ProximityEstimator.estimate(estimators);
                                range.signalSamples = estimators;

                                if (null == rangeUpdates)
                                    rangeUpdates = new ArrayList<>();

                                rangeUpdates.add(range);
                            }
                        }
                    }
                }
                return rangeUpdates;
            }

            /**
             * Returns a snapshot list of the per-manager maps so notifyErrorOnHandler can iterate
             * while stopRange2 removes entries from the pool.
             */
            synchronized List<RangeInfos> getAllRangeInfos() {
                return new ArrayList<>(values());
            }
        }

        /**
         * Beacon key to RangeInfo for a single manager.
         */
        private class RangeInfos extends HashMap<String, RangeInfo> {
        }

        /**
         * Beacon key to MonitorInfo for all managers together; monitoring is shared, so stopping a
         * key from any manager removes it for every listener.
         */
        private class MonitorInfoPool extends HashMap<String, MonitorInfo> {
            /**
             * Earliest expiry later than the time of the last collect call, or Long.MAX_VALUE when
             * none was later; both collect methods assign it only when the pool is non-empty, so
             * it keeps its last value when the pool is empty.
             */
            private long nextExpiry = Long.MAX_VALUE;

            /**
             * Feeds each monitor the scanner's activity flag and collects the ones whose state
             * changed, returning null when nothing changed.
             */
            synchronized ArrayList<MonitorInfo> collectMonitorUpdates(long now) {
                ArrayList<MonitorInfo> monitorUpdate = null;
                if (!isEmpty()) {
                    long nextChange = Long.MAX_VALUE;
                    for (MonitorInfo monitor : values()) {
                        boolean active = scanner.isActive(monitor);
                        if (monitor.updateFromScan(now, active)) {
                            if (null == monitorUpdate)
                                monitorUpdate = new ArrayList<>();
                            monitorUpdate.add(monitor);
                        }

                        // Only expiries strictly after now count: with now 1000 and expiries 900,
                        // 4000 and 12000, nextChange ends at 4000.
                        if (now < monitor.expiry && monitor.expiry < nextChange) {
                            nextChange = monitor.expiry;
                        }
                    }

                    nextExpiry = nextChange;
                }
                return monitorUpdate;
            }

            /**
             * Like collectMonitorUpdates but driven by a region event; it reads Clock.now() itself
             * for the expiry scan because the event carries its own timestamp.
             */
            synchronized ArrayList<MonitorInfo> collectRegionMatches(Region region) {
                ArrayList<MonitorInfo> regionUpdates = null;
                if (!isEmpty()) {
                    long nowTime = Clock.now();
                    long nextChange = Long.MAX_VALUE;
                    for (MonitorInfo monitor : values()) {
                        if (monitor.updateFromRegion(region)) {
                            if (null == regionUpdates)
                                regionUpdates = new ArrayList<>();
                            regionUpdates.add(monitor);
                        }

                        if (nowTime < monitor.expiry && monitor.expiry < nextChange) {
                            nextChange = monitor.expiry;
                        }
                    }

                    nextExpiry = nextChange;
                }
                return regionUpdates;
            }

            synchronized boolean hasMonitor(String key) {
                return containsKey(key);
            }

            /**
             * monitorPool here is the agent's single pool, the same map this method is
             * synchronized on. Returns the new entry, plus the replaced one when the key was
             * already monitored.
             */
            synchronized MonitorInfo[] putMonitor(Beacon beaconToMonitor) {
                MonitorInfo monitorInfo = new MonitorInfo(beaconToMonitor);
                MonitorInfo previous = monitorPool.put(beaconToMonitor.getKey(), monitorInfo);

                MonitorInfo[] result = null;

                if (null != previous)
                    result = new MonitorInfo[]{monitorInfo, previous};
                else
                    result = new MonitorInfo[]{monitorInfo};

                return result;
            }

            /**
             * Returns null when the key is not monitored.
             */
            synchronized MonitorInfo removeMonitor(String key) {
                return (MonitorInfo) remove(key);
            }

            synchronized MonitorInfo getMonitor(String key) {
                return (MonitorInfo) get(key);
            }

            /**
             * Snapshot copy, so callers can iterate while entries are removed.
             */
            synchronized List<MonitorInfo> getAllMonitors() {
                return new ArrayList<>(values());
            }
        }

        /**
         * Managers that currently have a callback; broadcasts (started, found, lost, region state,
         * monitor error) go to each live entry. Refs are queued on refQueue so collected managers
         * can be unregistered.
         */
        private class ListeningManagerList extends ArrayList<ManagerRef> {
            final ReferenceQueue<BeaconManager> refQueue = new ReferenceQueue<BeaconManager>();

            public ListeningManagerList(int initialCapacity) {
                super(initialCapacity);
            }

            /**
             * Null slots are skipped; a collected manager's ref returns null and can only match a
             * null argument, which addManager rules out.
             */
            private boolean containsManager(BeaconManager manager) {
                boolean result = false;
                try {
                    for (ManagerRef managerRef : this) {
                        if (managerRef == null)
                            continue;

                        if (managerRef.get() == manager) {
                            result = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "ListeningManagerList.containsManager(" + manager + "): " + e);
                }
                return result;
            }

            /**
             * Ignores null and duplicates, so calling setCallback repeatedly with a non-null
             * callback registers the manager once.
             */
            boolean addManager(BeaconManager manager) {
                if (null != manager && !containsManager(manager)) {
                    add(new ManagerRef(manager, refQueue));
                    return true;
                }
                return false;
            }

            /**
             * Returns right after the removal, so the for-each never continues over the modified
             * list.
             */
            boolean removeManager(BeaconManager manager) {
                if (null != manager) {
                    try {
                        for (ManagerRef managerRef : this) {
                            if (null == managerRef)
                                continue;

                            if (managerRef.get() == manager) {
                                remove(managerRef);
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        if (DebugConfig.errorEnabled)
                            Log.w("BeaconSdk", logPrefix + "ListeningManagerList.removeManager(" + manager + "): " + e);
                    }
                }
                return false;
            }

            /**
             * Matches by identity for refs polled from refQueue, whose referent is already
             * cleared.
             */
            boolean removeManagerRef(ManagerRef managerRef) {
                try {
                    for (ManagerRef ref : this) {
                        if (ref == managerRef) {
                            remove(ref);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "ListeningManagerList.removeManager(" + managerRef + "): " + e);
                }
                return false;
            }
        }

        /**
         * A ranged beacon tied to the manager that asked for it; its BeaconKey part is built from
         * the beacon's uuid, major and minor.
         */
        private static class RangeInfo extends BeaconKey {
            /**
             * Estimators delivered on the last update; null until the first one, and the
             * previous-value half of the reporting test in collectRangeUpdates.
             */
            ArrayList<ProximityEstimator> signalSamples;
            final Beacon beacon;
            final ManagerRef managerRef;

            /**
             * @param managerPtr reference to the manager receiving events
             * @param beacon     beacon to track for ranging
             */
            RangeInfo(ManagerRef managerPtr, Beacon beacon) {
                super(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());

                this.beacon = beacon;
                this.managerRef = managerPtr;
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        private static class ManagerRef extends WeakReference<BeaconManager> {

            /**
             * @param managerToRef the {@link BeaconManager} to wrap in a {@code WeakReference}
             * @param queue        reference queue for SDK cleanup
             */
            public ManagerRef(BeaconManager managerToRef, ReferenceQueue<BeaconManager> queue) {
                super(managerToRef, queue);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * Monitored beacon with its region state, kept in {@link MonitorInfoPool}.
         */
        private static class MonitorInfo extends BeaconKey {
            /**
             * Starts Unknown; a scan or region match moves it to Inside, and expiry or the 3000 ms
             * state check moves it to Outside.
             */
            Beacon.RegionState state = Beacon.RegionState.Unknown;
            /**
             * Set by updateFromScan or updateFromRegion to say what the sweep or region handler
             * must report, then reset by clearAction after reporting.
             */
            int pendingAction = MonitorInfo.None;
            final Beacon beacon;
            /**
             * Time after which an inactive scan result makes the state Outside.
             */
            private long expiry;

            static final int None = 0;
            static final int RequestSweep = 2;
            static final int NotifyFound = 3;
            static final int NotifyLost = 4;

            /**
             * Describes a monitored beacon and its region state.
             */
            public MonitorInfo(Beacon beacon) {
                super(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
                this.beacon = beacon;
                // A new monitor gets a 3000 ms grace period, so a sweep cannot mark it Outside
                // before the delayed state check runs.
                this.expiry = Clock.now() + 3000L;
            }

            /**
             * Returns true when the state changed and pendingAction says what to report. Example:
             * active at 5000 sets expiry to at least 15000; an inactive sweep at 14000 changes
             * nothing, but one at 15000 moves Inside to Outside with NotifyLost if lost events are
             * enabled.
             */
            boolean updateFromScan(long nowTime, boolean active) {
                Beacon.RegionState newState;
                if (active) {
                    // Each active scan pushes expiry to at least now plus 10000 ms, never pulling
                    // it earlier.
                    expiry = Math.max(expiry, nowTime + 10000L);
                    if (state == Beacon.RegionState.Inside) {
                        return false;
                    }

                    // Found is reported only for a true Outside to Inside move; leaving Unknown
                    // just reports the region state.
                    if (state == Beacon.RegionState.Outside && beacon.isFoundEnabled())
                        pendingAction = NotifyFound;
                    else
                        pendingAction = RequestSweep;

                    newState = Beacon.RegionState.Inside;
                } else {
                    // While expiry is in the future, or the state is already Outside, an inactive
                    // scan is ignored.
                    if (expiry > nowTime || state == Beacon.RegionState.Outside) {
                        return false;
                    }

                    if (state == Beacon.RegionState.Inside && beacon.isLostEnabled())
                        pendingAction = NotifyLost;
                    else
                        pendingAction = RequestSweep;

                    newState = Beacon.RegionState.Outside;
                }

                state = newState;
                return true;
            }

            /**
             * Only moves a monitor toward Inside, so region events never produce NotifyLost.
             * Returns true when a non-Inside monitor matches the region.
             */
            boolean updateFromRegion(Region region) {
                if (state != Beacon.RegionState.Inside && matches(region)) {
                    pendingAction = (state == Beacon.RegionState.Outside && beacon.isFoundEnabled())
                            ? NotifyFound
                            : RequestSweep;

                    state = Beacon.RegionState.Inside;
                    // Expiry is measured from the event's timestamp, not from now: a timestamp of
                    // 20000 keeps the monitor Inside until at least 30000.
                    long regionExpiry = region.getTimestamp() + 10000L;
                    expiry = Math.max(expiry, regionExpiry);
                    return true;
                }
                return false;
            }

            void clearAction() {
                pendingAction = None;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String toString() {
                return super.toString();
            }
        }

        /**
         * State requests waiting for an answer; these monitors are not in the pool and leave this
         * list when a region matches or the state check times out.
         */
        private class PendingMonitorList extends ArrayList<MonitorInfo> {
            /**
             * Collects matching requests first and removes them after the loop, since removing
             * inside the for-each would break the iteration.
             */
            synchronized ArrayList<MonitorInfo> drainMatches(Region region) {
                ArrayList<MonitorInfo> regionUpdates = null;
                if (!isEmpty()) {
                    for (MonitorInfo pending : this) {
                        if (pending.updateFromRegion(region)) {
                            if (null == regionUpdates) {
                                regionUpdates = new ArrayList<MonitorInfo>();
                            }
                            regionUpdates.add(pending);
                        }
                    }

                    if (null != regionUpdates) {
                        removeAll(regionUpdates);
                    }
                }
                return regionUpdates;
            }

            synchronized boolean addMonitor(MonitorInfo monitor) {
                return add(monitor);
            }

            synchronized boolean removeMonitor(MonitorInfo monitor) {
                return remove(monitor);
            }
        }

        private static final String logPrefix = Agent.class.getSimpleName() + ".";
        /**
         * Usually holds few managers, hence the initial capacity of 1. Mutated only through
         * handler messages, and its add, remove and dispatch code asserts the handler thread.
         */
        private final ListeningManagerList listeners = new ListeningManagerList(1);
        private final Scanner scanner;
        private final AgentHandler handler;
        /**
         * Requests from requestState2, kept apart from monitorPool so they never produce found or
         * lost events.
         */
        private final PendingMonitorList pendingMonitors = new PendingMonitorList();
        private final MonitorInfoPool monitorPool = new MonitorInfoPool();
        private final RangeInfoPool rangePool = new RangeInfoPool();

        /**
         * Waits up to 500 ms for a background looper; if none is ready, the handler runs on the
         * main looper, and every scan start and callback then runs on the main thread.
         */
        Agent(Context context) {
            Looper looper = LooperThread.startLooper(500);

            if (null == looper)
                looper = Looper.getMainLooper();

            this.handler = new AgentHandler(looper);
            // The scanner reports back through AgentCallback and is also handed the handler.
            this.scanner = new Scanner(context, new AgentCallback(), this.handler);
        }

        /**
         * Called from a manager's finalize; the drain itself runs later on the handler thread.
         */
        synchronized void requestStopAll() {
            handler.sendEmptyMessage(MSG_REMOVE_REFERENCE); // remove gced manager and stop monitor if no manager registered
        }

        /**
         * Called with refs polled from rangePool.refQueue; drops the collected manager's whole map
         * and posts a stop for each of its ranges.
         */
        synchronized void stopRangingAll2(ManagerRef managerRef) {
            RangeInfos infos = rangePool.removeAllRangedRegion(managerRef);

            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix + "stopRangingAll(" +
                        managerRef +
                        "): " +
                        infos
                );

            if (null != infos) {
                for (final RangeInfo rangeInfo : infos.values())
                    handler.sendMessage(handler.obtainMessage(MSG_STOP_RANGE, rangeInfo));
            }
        }

        /**
         * The pool is updated at once on the caller's thread; the scan start is posted, so
         * hasRange in startRangeOnHandler can still see a stop that comes in between.
         */
        synchronized void startRange2(BeaconManager manager, Beacon beaconToRange) {
            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix + "startRange(" + manager + "," + beaconToRange.getKey() + ")");

            RangeInfo[] rangeInfos = rangePool.addRange(manager, beaconToRange);

            RangeInfo rangeInfo = rangeInfos[0];

            if (1 < rangeInfos.length) {
                RangeInfo previous = rangeInfos[1];

                // Only a replaced entry that is not equal to the new one gets a stop message, and
                // it is posted before the new start message.
                if (!rangeInfo.equals(previous))
                    handler.sendMessage(handler.obtainMessage(MSG_STOP_RANGE, previous));
            }

            handler.sendMessage(handler.obtainMessage(MSG_START_RANGE, rangeInfo));
        }

        /**
         * Posts register or unregister rather than changing listeners directly, which keeps the
         * listener list on the handler thread.
         */
        synchronized void updateManager(BeaconManager manager, boolean listening) {
            if (null == manager)
                return;

            if (listening)
                handler.sendMessage(handler.obtainMessage(MSG_REGISTER_MANAGER, 0, 0, manager));
            else
                handler.sendMessage(handler.obtainMessage(MSG_UNREGISTER_MANAGER, 0, 0, manager));
        }

        private void unregisterRef(ManagerRef ref) {
            assert isOnHandlerThread();

            // When the last listener goes, all monitoring stops, since nobody is left to hear
            // monitor events.
            if (listeners.removeManagerRef(ref) && listeners.size() <= 0) {
                stopMonitoringAll2();
            }
        }

        private void registerManager(BeaconManager manager) {
            assert isOnHandlerThread();

            this.listeners.addManager(manager);
        }

        private void unregisterManager(BeaconManager manager) {
            assert isOnHandlerThread();

            // Same rule as unregisterRef: clearing the last callback stops every monitor, not only
            // ones this manager started.
            if (this.listeners.removeManager(manager) && listeners.size() <= 0) {
                stopMonitoringAll2();
            }
        }

        synchronized void startMonitor2(Beacon beaconToMonitor) {
            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix + "startMonitor(" + beaconToMonitor.getKey() + ")");

            // Same replace-then-stop pattern as startRange2, but in the shared monitor pool, so
            // any manager can replace another's monitor for the same key.
            MonitorInfo[] monitorInfos = monitorPool.putMonitor(beaconToMonitor);

            MonitorInfo monitorInfo = monitorInfos[0];

            if (1 < monitorInfos.length) {
                MonitorInfo previous = monitorInfos[1];

                if (!monitorInfo.equals(previous)) {
                    handler.sendMessage(handler.obtainMessage(MSG_STOP_MONITOR, previous));
                }
            }

            handler.sendMessage(handler.obtainMessage(MSG_START_MONITOR, monitorInfo));
        }

        /**
         * Stops monitoring all beacons. Runs on the agent handler thread.
         */
        synchronized void stopMonitoringAll2() {
            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix + "stopMonitoringAll()");

            synchronized (monitorPool) {
                if (null != monitorPool && monitorPool.size() > 0) {
                    Set<String> keys = null;
                    Iterator<String> itr = null;
                    MonitorInfo monitorInfo = null;

                    try {
                        keys = monitorPool.keySet();
                        itr = keys.iterator();
                        String key;
                        while (itr.hasNext()) {
                            key = itr.next();
                            // A null key is removed without posting a stop.
                            if (null == key) {
                                itr.remove();
                                continue;
                            }

                            monitorInfo = monitorPool.get(key);
                            // Each entry is removed through the iterator before its stop is
                            // posted, so stopScan's isBeaconTracked check no longer finds it in
                            // the pool.
                            itr.remove();
                            if (null != monitorInfo)
                                handler.sendMessage(handler.obtainMessage(MSG_STOP_MONITOR, monitorInfo));
                        }
                    } catch (Exception e) {
                        if (DebugConfig.errorEnabled)
                            Log.w("BeaconSdk", logPrefix + "stopMonitoringAll(): " + e);
                    }
                }
            }
        }

        synchronized void stopRange2(BeaconManager manager, Beacon beaconToRange) {

            // Looks up by the given beacon's key, so the caller need not pass the instance it
            // started with; no message is posted when nothing was ranged.
            RangeInfo rangeInfo = rangePool.removeRange(manager, beaconToRange.getKey());

            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix +
                        "stopRange(" + manager + "," +
                        beaconToRange.getKey() + "): " +
                        rangeInfo
                );

            if (null != rangeInfo)
                handler.sendMessage(handler.obtainMessage(MSG_STOP_RANGE, rangeInfo));
        }

        synchronized void stopMonitor2(Beacon beaconToMonitor) {
            // Removes by key from the shared pool; the stop message is posted only when an entry
            // existed.
            final MonitorInfo monitorInfo = monitorPool.removeMonitor(beaconToMonitor.getKey());

            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix +
                        "stopMonitor(" +
                        beaconToMonitor.getKey() + "): " +
                        monitorInfo
                );

            if (null != monitorInfo)
                handler.sendMessage(handler.obtainMessage(MSG_STOP_MONITOR, monitorInfo));
        }

        /**
         * Beacons are cloned while holding the pool lock, so callers get copies they can change
         * without touching stored state.
         */
        synchronized HashSet<Beacon> getMonitoredBeacons() {
            HashSet<Beacon> copy = null;

            synchronized (monitorPool) {
                copy = new HashSet<>();

                for (final MonitorInfo monitor : monitorPool.values())
                    copy.add((Beacon) monitor.beacon.clone());
            }
            return copy;
        }

        /**
         * Returns an empty set, not null, when the manager ranges nothing.
         */
        synchronized HashSet<Beacon> getRangedBeaconsFor(BeaconManager manager) {
            HashSet<Beacon> copy = null;
            synchronized (rangePool) {
                copy = new HashSet<>();

                RangeInfos rangeInfos = rangePool.getRangeInfos(manager);

                if (null != rangeInfos)
                    for (final RangeInfo range : rangeInfos.values())
                        copy.add((Beacon) range.beacon.clone());
            }
            return copy;
        }

        /**
         * The manager is used only for logging; the answer is broadcast through
         * dispatchRegionState to every listener.
         */
        synchronized void requestState3(BeaconManager manager, Beacon beaconToDetect) {
            if (DebugConfig.infoEnabled)
                Log.i("BeaconSdk", logPrefix + "requestState(" + manager + "," + beaconToDetect.getKey() + ")");

            handler.sendMessage(handler.obtainMessage(MSG_REQ_STATE, beaconToDetect));
        }

        /**
         * Used by the asserts guarding listener changes.
         */
        boolean isOnHandlerThread() {
            return Thread.currentThread().equals(handler.getLooper().getThread());
        }

        /**
         * The scanner is shared, so stopScan stops a key only when no monitor, pending request or
         * any manager's range still refers to it; the checks rely on how stored entries compare to
         * the given BeaconKey.
         */
        private boolean isBeaconTracked(BeaconKey key) {

            synchronized (monitorPool) {
                if (monitorPool.containsValue(key))
                    return true;
            }

            synchronized (pendingMonitors) {
                if (pendingMonitors.contains(key))
                    return true;
            }

            synchronized (rangePool) {
                for (final RangeInfos infos :rangePool.values()) {
                    if (infos.containsValue(key)) {
                        return true;
                    }
                }
            }


            return false;
        }

        /**
         * Adds a pending monitor for a state request, or returns null if one is already pending
         * for the beacon.
         */
        private synchronized MonitorInfo createMonitor(Beacon beaconToMonitor) {

            // A second request for an equal beacon returns null, and reqStateOnHandler then starts
            // nothing and reports nothing; the broadcast for the first request reaches all
            // listeners.
            for (MonitorInfo pending : pendingMonitors) {
                if (beaconToMonitor.equals(pending.beacon))
                    return null;
            }

            MonitorInfo monitor = new MonitorInfo(beaconToMonitor);
            pendingMonitors.addMonitor(monitor);
            return monitor;
        }

        /**
         * msg.what codes handled by AgentHandler.handleMessage; obj carries the MonitorInfo,
         * RangeInfo, Beacon, Region or BeaconManager that each case casts to.
         */
        private final static int MSG_START_MONITOR = 1;
        private final static int MSG_STOP_MONITOR = 3;
        private final static int MSG_START_RANGE = 4;
        private final static int MSG_STOP_RANGE = 5;
        private final static int MSG_REQ_STATE = 6;
        private final static int MSG_CHECK_STATE = 7;
        private final static int MSG_REGION_EVENT = 9;
        private final static int MSG_SWEEP = 10;
        private final static int MSG_REQUEST_SWEEP = 13;
        private final static int MSG_NOTIFY_ERROR = 14;
        private final static int MSG_REGISTER_MANAGER = 15;
        private final static int MSG_UNREGISTER_MANAGER = 16;
        private final static int MSG_REMOVE_REFERENCE = 17;

        private class AgentHandler extends Handler {

            /**
             * @param looper handler looper
             */
            AgentHandler(Looper looper) {
                super(looper);
            }

            /**
             * Drains range mappings and listeners whose {@link BeaconManager} was garbage collected.
             */
            private void drainReferenceQueues() {
                // Polls until the queue is empty, stopping all ranges for each collected manager.
                while (true) {
                    ManagerRef ref = (ManagerRef) rangePool.refQueue.poll();
                    if (null != ref)
                        stopRangingAll2(ref);
                    else
                        break;
                }

                // Then unregisters collected listeners, which stops all monitoring if none remain.
                while (true) {
                    ManagerRef ref = (ManagerRef) listeners.refQueue.poll();
                    if (null != ref)
                        unregisterRef(ref);
                    else
                        break;
                }
            }

            /**
             * On failure this also posts MSG_NOTIFY_ERROR with a null beacon, which stops every
             * monitor and range of every manager, in addition to the caller's own error handling.
             */
            private int startScan(BeaconKey beacon) {
                int res = scanner.start(beacon);
                // 0 means the scan started; anything else is reported as an error
                if (0 != res)
                    sendMessageWithArg(MSG_NOTIFY_ERROR, null, res);
                return res;
            }

            private void stopScan(BeaconKey beacon) {
                if (DebugConfig.infoEnabled)
                    Log.i("BeaconSdk", logPrefix + "AgentHandler.stopScan(" + beacon + ")");

                // Stopping is skipped while another monitor, request or range still uses the key.
                if (!isBeaconTracked(beacon)) {
                    scanner.stop(beacon);
                }
            }

            /**
             * Starts scanning for a monitored beacon and schedules a state check. Runs on the agent
             * thread.
             *
             * @param monitor monitor entry to start
             */
            private void startMonitorOnHandler(MonitorInfo monitor) {
                if (null == monitor)
                    return;

                // The monitor may have been stopped or replaced under the same key before this
                // message ran; a stopped key is ignored.
                if (!monitorPool.hasMonitor(monitor.beacon.getKey()))
                    return;

                int errorCode;
                try {
                    errorCode = startScan(monitor);
                    if (0 == errorCode) {
                        notifyMonitorStarted(monitor.beacon);
                        // If no state has been reported after 3000 ms, checkStateOnHandler marks
                        // the monitor Outside.
                        sendMessageDelayed(
                                handler.obtainMessage(MSG_CHECK_STATE, monitor),
                                3000L
                        );
                        return;
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.startMonitorOnHandler - faile.1d", e);

                    // -1 marks a start that threw rather than one that returned an error code.
                    errorCode = -1;
                }

                try {
                    // Listeners hear the error first, then the failed monitor leaves the pool so
                    // later sweeps do not report it.
                    dispatchErrorResult(monitor.beacon, new ErrorResult(errorCode));
                    monitorPool.removeMonitor(monitor.beacon.getKey());
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.startMonitorOnHandler - failed.2", e);
                }
            }

            /**
             * Starts ranging samples for a tracked beacon. Runs on the agent thread.
             *
             * @param rangeInfo range mapping to activate
             */
            private void startRangeOnHandler(RangeInfo rangeInfo) {
                // Ignores null and stale entries, such as a range stopped or its manager collected
                // before the message ran.
                if (null == rangeInfo || null == rangeInfo.beacon)
                    return;
                if (!rangePool.hasRange(rangeInfo))
                    return;

                int errorCode;

                try {
                    errorCode = startScan(rangeInfo);
                    if (0 == errorCode)
                        return;
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.startRangeOnHandler - faile.1", e);

                    errorCode = -1;
                }

                try {
                    // Range errors go only to the owning manager, and only while it is alive;
                    // otherwise the entry stays until the reference drain removes it.
                    BeaconManager manager = rangeInfo.managerRef.get();
                    if (null != manager) {
                        manager.notifyCallback(rangeInfo.beacon, new ErrorResult(errorCode));
                        rangePool.removeRange(manager, rangeInfo.beacon.getKey());
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.startRangeOnHandler - failed.2", e);
                }
            }

            /**
             * Marks the monitor as outside if no region state has been reported for it yet. Runs
             * on the agent thread.
             *
             * @param monitor monitor entry to check
             */
            private void checkStateOnHandler(MonitorInfo monitor) {
                // Acts only while the state is still Unknown: a pending request is answered
                // Outside and its scan stopped; a pool monitor is marked Outside but keeps
                // scanning.
                try {
                    if (Beacon.RegionState.Unknown == monitor.state) {
                        if (pendingMonitors.removeMonitor(monitor)) {
                            dispatchRegionState(monitor.beacon, Beacon.RegionState.Outside);
                            stopScan(monitor);
                        } else if (monitorPool.hasMonitor(monitor.beacon.getKey())) {
                            MonitorInfo current = monitorPool.getMonitor(monitor.beacon.getKey());
                            // If the key now maps to a newer monitor that already has a state,
                            // nothing is reported; a newer one still Unknown is marked Outside
                            // instead of the stale one.
                            if (current != monitor && Beacon.RegionState.Unknown != current.state)
                                return;
                            monitor = current;

                            monitor.state = Beacon.RegionState.Outside;
                            dispatchRegionState(monitor.beacon, Beacon.RegionState.Outside);
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.checkStateOnHandler - failed", e);
                }
            }

            /**
             * Collects monitor and range updates, schedules the next sweep when the scanner is
             * not active and notifies the callbacks. Runs on the agent thread.
             */
            void sweepOnHandler2() {
                // Monitor updates are computed before ranges, and both before any callback runs,
                // so a callback that changes the pools affects only the next sweep.
                long nowTime = Clock.now();
                ArrayList<MonitorInfo> monitorUpdates = monitorPool.collectMonitorUpdates(nowTime);
                ArrayList<RangeInfo> rangeUpdates = rangePool.collectRangeUpdates(nowTime);

                long nextWait = Long.MAX_VALUE;
                boolean hasMonitorUpdates = null != monitorUpdates;
                boolean hasRangeUpdates = null != rangeUpdates;

                // Effectively schedules from nextExpiry whenever it is finite: with now 10000 and
                // nextExpiry 14000, nextWait is 4000; a nextExpiry at or before now gives no
                // timer.
                if ((hasMonitorUpdates || hasRangeUpdates || monitorPool.nextExpiry != Long.MAX_VALUE) &&
                        monitorPool.nextExpiry < Long.MAX_VALUE) {
                    nextWait = monitorPool.nextExpiry - nowTime;
                    if (0 >= nextWait) {
                        nextWait = Long.MAX_VALUE;
                    }
                }

                // Timed sweeps are posted only while scanner.isActive(null) is false; otherwise
                // the next sweep must come from a scanner request or display event.
                if (!scanner.isActive(null) && nextWait < Long.MAX_VALUE) {
                    sendEmptyMessageDelayed(MSG_SWEEP, nextWait);
                }

                MonitorInfo monitor = null;
                if (hasMonitorUpdates) {
                    if (DebugConfig.infoEnabled)
                        Log.i("BeaconSdk", logPrefix + "sweepOnHandler() - updated " + monitorUpdates.size());

                    for (int i = 0; i < monitorUpdates.size(); i++) {
                        monitor = monitorUpdates.get(i);

                        // Every state change reports the region state; found or lost is reported
                        // first when that monitor's beacon enables it.
                        switch (monitor.pendingAction) {
                            case MonitorInfo.None:
                                break;
                            case MonitorInfo.RequestSweep:
                                dispatchRegionState(monitor.beacon, monitor.state);
                                break;
                            case MonitorInfo.NotifyFound:
                                notifyFound(monitor.beacon);
                                dispatchRegionState(monitor.beacon, monitor.state);
                                break;
                            case MonitorInfo.NotifyLost:
                                notifyLost(monitor.beacon);
                                dispatchRegionState(monitor.beacon, monitor.state);
                                break;
                        }
                        // Clearing after each report keeps a later sweep from repeating an action
                        // for an unchanged monitor.
                        monitor.clearAction();
                    }
                }

                RangeInfo range = null;
                if (hasRangeUpdates) {
                    if (DebugConfig.infoEnabled)
                        Log.i("BeaconSdk", logPrefix + "sweepOnHandler() - ranged " + rangeUpdates.size());

                    for (int i = 0; i < rangeUpdates.size(); i++) {
                        range = rangeUpdates.get(i);

                        // Ranged results go only to the owning manager and are skipped for a
                        // collected one or one without a callback.
                        BeaconManager manager = range.managerRef.get();
                        if (null == manager)
                            continue;

                        BeaconCallback callback = manager.callback;
                        if (null != callback)
                            manager.deliverRanges(callback, range.signalSamples, range.beacon);
                    }
                }
            }

            /**
             * Puts the integer in arg1 and the beacon in obj, which is where MSG_NOTIFY_ERROR
             * handling reads them.
             */
            void sendMessageWithArg(int what, Beacon beacon, int arg) {
                sendMessage(obtainMessage(what, arg, 0, beacon));
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void handleMessage(Message msg) {
                // Unknown codes are ignored.
                switch (msg.what) {
                    case MSG_START_MONITOR:
                        startMonitorOnHandler((MonitorInfo) msg.obj);
                        break;

                    case MSG_CHECK_STATE:
                        checkStateOnHandler((MonitorInfo) msg.obj);
                        break;

                    case MSG_STOP_MONITOR:
                        stopScan((MonitorInfo) msg.obj);
                        break;

                    case MSG_START_RANGE:
                        startRangeOnHandler((RangeInfo) msg.obj);
                        break;

                    case MSG_STOP_RANGE:
                        stopScan((RangeInfo) msg.obj);
                        break;

                    case MSG_REQ_STATE:
                        reqStateOnHandler((Beacon) msg.obj);
                        break;

                    // Scanner requests and timer messages run the same sweep.
                    case MSG_REQUEST_SWEEP:
                    case MSG_SWEEP:
                        sweepOnHandler2();
                        break;


                    case MSG_REGION_EVENT:
                        handleRegionEvent((Region) msg.obj);
                        break;

                    case MSG_NOTIFY_ERROR:
                        notifyErrorOnHandler(msg.obj != null ?
                                (Beacon) msg.obj : null, msg.arg1);
                        break;

                    case MSG_REGISTER_MANAGER:
                        registerManager((BeaconManager) msg.obj);
                        break;
                    case MSG_UNREGISTER_MANAGER:
                        unregisterManager((BeaconManager) msg.obj);
                        break;

                    case MSG_REMOVE_REFERENCE:
                        drainReferenceQueues();
                        break;
                }
            }

            /**
             * Creates a pending monitor and starts its scan, then schedules the 3000 ms check; if
             * the start failed or threw, listeners hear Unknown and the request is withdrawn.
             */
            private void reqStateOnHandler(Beacon beaconToDetect) {

                MonitorInfo monitor = null;
                try {
                    monitor = createMonitor(beaconToDetect);

                    if (null != monitor && 0 == startScan(monitor)) {
                        sendMessageDelayed(handler.obtainMessage(MSG_CHECK_STATE, monitor), 3000L);
                        return;
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.reqStateOnHandler - failed.1", e);
                }

                try {
                    if (null != monitor) {
                        // Reported only when this call created the request; a duplicate request
                        // gets no immediate answer.
                        dispatchRegionState(beaconToDetect, Beacon.RegionState.Unknown);
                        if (pendingMonitors.removeMonitor(monitor)) {
                            stopScan(monitor);
                        }
                    }
                } catch (Exception e) {
                    if (DebugConfig.errorEnabled)
                        Log.w("BeaconSdk", logPrefix + "AgentHandler.reqStateOnHandler - failed.2", e);
                }
            }

            /**
             * The target beacon is used only for logging: any error stops and reports every
             * monitor and every manager's ranges.
             */
            private void notifyErrorOnHandler(Beacon target, int errorCode) {
                if (DebugConfig.infoEnabled)
                    Log.i("BeaconSdk", logPrefix + "AgentHandler.notifyErrorOnHandler(" +
                            target + ", " + errorCode + ")");

                ErrorResult result = new ErrorResult(errorCode);

                List<MonitorInfo> monitorList = monitorPool.getAllMonitors();
                // Iterates over a copy because stopMonitor2 removes entries from the pool during
                // the loop.
                monitorList = new ArrayList<>(monitorList);

                for (MonitorInfo monitor : monitorList) {
                    // stopMonitor2 removes the entry at once but only posts the scan stop, which
                    // runs after this handler call returns.
                    stopMonitor2(monitor.beacon);
                    dispatchErrorResult(monitor.beacon, result);
                }

                List<RangeInfos> rangeInfosList = rangePool.getAllRangeInfos();
                // Ranges are flattened into one list first, since stopRange2 removes from the
                // per-manager maps being read.
                List<RangeInfo> rangeInfoList = new ArrayList<>();

                for (RangeInfos rangeInfos : rangeInfosList)
                    rangeInfoList.addAll(rangeInfos.values());

                for (RangeInfo rangeInfo : rangeInfoList) {
                    if (null == rangeInfo)
                        continue;

                    BeaconManager manager = rangeInfo.managerRef.get();
                    if (null != manager) {
                        Beacon rangedBeacon = rangeInfo.beacon;
                        stopRange2(manager, rangedBeacon);
                        // Range errors go to the owning manager; monitor errors above go to all
                        // listeners.
                        manager.notifyCallback(rangeInfo.beacon, result);
                    }
                }
            }

            /**
             * Callback exceptions are caught per listener so one failing callback does not block
             * the rest.
             */
            private void dispatchErrorResult(Beacon monitoredBeacon, ErrorResult result) {
                for (ManagerRef ref : listeners) {
                    BeaconManager manager = ref.get();

                    if (null == manager)
                        continue;

                    BeaconCallback callback = manager.callback;
                    if (null != callback) {
                        try {
                            callback.onMonitorError(manager, monitoredBeacon, result);
                        } catch (Exception e) {
                            if (DebugConfig.errorEnabled)
                                Log.e("BeaconSdk", logPrefix + "- caught " + e, e);
                        }
                    }
                }
            }

            private void dispatchRegionState(Beacon beaconToDetect, Beacon.RegionState state) {
                for (ManagerRef ref : listeners) {
                    BeaconManager manager = ref.get();

                    if (null == manager)
                        continue;

                    BeaconCallback callback = manager.callback;
                    if (null != callback) {
                        try {
                            callback.onRegionState(manager, state, beaconToDetect);
                        } catch (Exception e) {
                            if (DebugConfig.errorEnabled)
                                Log.e("BeaconSdk", logPrefix + "- caught " + e, e);
                        }
                    }
                }
            }

            /**
             * Pool monitors get the same reporting as a sweep minus NotifyLost, which
             * updateFromRegion never sets; matched pending requests are answered Inside and their
             * scans stopped.
             */
            private void handleRegionEvent(Region regionEvent) {
                ArrayList<MonitorInfo> monitorUpdates = monitorPool.collectRegionMatches(regionEvent);
                if (null != monitorUpdates && !monitorUpdates.isEmpty()) {
                    for (MonitorInfo monitor : monitorUpdates) {
                        switch (monitor.pendingAction) {
                            case MonitorInfo.None:
                                break;
                            case MonitorInfo.RequestSweep:
                                dispatchRegionState(monitor.beacon, monitor.state);
                                break;
                            case MonitorInfo.NotifyFound:
                                notifyFound(monitor.beacon);
                                dispatchRegionState(monitor.beacon, monitor.state);
                                break;
                        }

                        monitor.clearAction();
                    }
                }

                ArrayList<MonitorInfo> pendingUpdates = pendingMonitors.drainMatches(regionEvent);
                if (null != pendingUpdates && !pendingUpdates.isEmpty()) {
                    for (MonitorInfo pending : pendingUpdates) {
                        // drainMatches has already removed the request, so stopScan can stop the
                        // key unless a monitor or range still uses it.
                        stopScan(pending);
                        dispatchRegionState(pending.beacon, Beacon.RegionState.Inside);
                    }
                }
            }


            /**
             * Broadcast to each live listener after a monitor's scan has started.
             */
            private void notifyMonitorStarted(Beacon beaconToMonitor) {
                for (ManagerRef ref : listeners) {
                    BeaconManager manager = ref.get();

                    if (null == manager)
                        continue;

                    BeaconCallback callback = manager.callback;
                    if (null != callback) {
                        try {
                            callback.onMonitorStarted(manager, beaconToMonitor);
                        } catch (Exception e) {
                            if (DebugConfig.errorEnabled)
                                Log.e("BeaconSdk", logPrefix + "- caught " + e, e);
                        }
                    }
                }
            }

            /**
             * Sent before the Inside region state for the same change.
             */
            private void notifyFound(Beacon beaconToDetect) {
                for (ManagerRef ref : listeners) {
                    BeaconManager manager = ref.get();

                    if (null == manager)
                        continue;

                    BeaconCallback callback = manager.callback;
                    if (null != callback) {
                        try {
                            callback.onFound(manager, beaconToDetect);
                        } catch (Exception e) {
                            if (DebugConfig.errorEnabled)
                                Log.e("BeaconSdk", logPrefix + "- caught " + e, e);
                        }
                    }
                }
            }

            /**
             * Sent before the Outside region state for the same change.
             */
            private void notifyLost(Beacon beaconToDetect) {
                for (ManagerRef ref : listeners) {
                    BeaconManager manager = ref.get();

                    if (null == manager)
                        continue;

                    BeaconCallback callback = manager.callback;
                    if (null != callback) {
                        try {
                            callback.onLost(manager, beaconToDetect);
                        } catch (Exception e) {
                            if (DebugConfig.errorEnabled)
                                Log.e("BeaconSdk", logPrefix + "- caught " + e, e);
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////// looper thread class /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private static final class LooperThread extends Thread {

        /**
         * Background thread that owns the agent's looper; it runs until the looper is quit.
         */
        private static final String logPrefix = LooperThread.class.getSimpleName() + ".";
        private Looper looper;

        /**
         * Starts a background thread and waits until its {@link Looper} is ready.
         *
         * @param timeoutMillis max time to wait for the looper
         * @return initialized looper or null on timeout
         */
        static Looper startLooper(long timeoutMillis) {
            LooperThread thread = new LooperThread();
            thread.start();
            // Gives the new thread a chance to publish its looper before awaitLooper has to wait.
            Thread.yield();

            return thread.awaitLooper(timeoutMillis);
        }

        /**
         * Waits for the looper thread to publish its {@link Looper}.
         *
         * @param timeoutMillis max time to wait
         * @return looper instance or null
         */
        synchronized private Looper awaitLooper(long timeoutMillis) {

            // Waits once, up to the timeout; a timeout or interrupt returns whatever looper is
            // set, possibly null, and the agent then uses the main looper.
            try {
                if (null == this.looper) {
                    wait(timeoutMillis);
                }
            } catch (InterruptedException e) {
            }

            return this.looper;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("JavaDoc")
        @Override
        public void run() {
            Looper.prepare();

            // Publishing under the lock and calling notifyAll wakes awaitLooper; if run got here
            // first, awaitLooper sees the looper and skips the wait.
            synchronized (this) {
                looper = Looper.myLooper();
                notifyAll();
            }

            // Blocks processing messages for the life of the thread.
            Looper.loop();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// Beacon Mangager public methods /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a proximity manager instance for scanning beacon signals.
     *
     * @throws RuntimeException when Bluetooth LE is unavailable
     */
    public BeaconManager(Context beaconManager) {
        // Checked before touching the shared agent, so a device without Bluetooth LE never creates
        // one.
        if (!hasBluetoothLe(beaconManager))
            throw new RuntimeException("Bluetooth LE not available");

        // The application context is passed so the shared agent and its scanner do not keep the
        // caller's context alive.
        this.agent = getAgent(beaconManager.getApplicationContext());
    }

    /**
     * Beacon detection callbacks
     *
     * @param callback
     */
    public void setCallback(BeaconCallback callback) {

        // Passing null unregisters the manager; if it was the last listener, all monitoring stops
        // for every manager.
        this.callback = callback;
        agent.updateManager(this, this.callback != null);
    }


    /**
     * Starts monitoring
     *
     * @param beaconToMonitor
     */
    public void startMonitoring(Beacon beaconToMonitor) {
        // Stores a clone so later changes to the caller's beacon cannot alter the monitored entry.
        Beacon copy = (Beacon) beaconToMonitor.clone();
        agent.startMonitor2(copy);
    }

    /**
     * Stops monitoring on the specified beacon.
     *
     * @param beaconToMonitor key identifying the beacon to stop tracking
     */
    public void stopMonitoring(Beacon beaconToMonitor) {
        // No clone is needed because only the beacon's key is used to find the entry.
        agent.stopMonitor2(beaconToMonitor);
    }

    /**
     * Returns a copy of the currently monitored beacons.
     *
     * @return copied beacon set
     */
    public Set<Beacon> getMonitoredBeacons() {
        // Returns beacons monitored by any manager, since the monitor pool is shared.
        return agent.getMonitoredBeacons();
    }


    /**
     * Starts ranging the specified beacon.
     *
     * @param beaconToRange key identifying the beacon to range
     */
    public void startRanging(Beacon beaconToRange) {
        // Cloned for the same reason as startMonitoring; ranges are stored per manager.
        Beacon copy = (Beacon) beaconToRange.clone();
        agent.startRange2(this, copy);
    }


    /**
     * Stops ranging the specified beacon.
     *
     * @param beaconToRange key identifying the beacon to stop ranging
     */
    public void stopRanging(Beacon beaconToRange) {
        // Stops only this manager's range for the key; the scan continues while anything else
        // still tracks the key.
        agent.stopRange2(this, beaconToRange);
    }

    /**
     * Returns a copy of the currently ranged beacons.
     *
     * @return copied beacon set
     */
    public Set<Beacon> getRangedBeacons() {
        // Only this manager's ranged beacons, as copies.
        return agent.getRangedBeaconsFor(this);
    }

    /**
     * Starts beacon state request. Results will be returned to {@link BeaconCallback#onRegionState(BeaconManager, Beacon.RegionState, Beacon)}.
     *
     * @param beaconToDetect key identifying the beacon to request state for
     */
    public void requestState2(Beacon beaconToDetect) {
        // The answer comes through onRegionState to every manager with a callback, not only this
        // one.
        Beacon copy = (Beacon) beaconToDetect.clone();
        agent.requestState3(this, copy);
    }

    /**
     * Clears the callback and asks the agent to drop collected managers.
     *
     * @throws Throwable if {@code finalize} throws
     */
    @Override
    protected void finalize() throws Throwable {
        // Clearing the callback here means broadcasts that still reach this object do nothing.
        callback = null;

        if (agent != null) {
            // Posts a drain of the reference queues; refs already enqueued when the message runs
            // are cleaned up, whichever managers they belong to.
            agent.requestStopAll();
            agent = null;
        }

        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return super.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// private methods for Beacon Mangager /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Notifies {@link BeaconCallback#onRangeError(BeaconManager, Beacon, BeaconManager.ErrorResult)}.
     *
     * @param beacon beacon associated with the failure
     * @param error  error wrapper to send
     */
    private void notifyCallback(Beacon beacon, BeaconManager.ErrorResult error) {
        // Reads the field once so a concurrent setCallback(null) cannot leave a null between the
        // check and the call.
        BeaconCallback callback = this.callback;
        if (null != callback) {
            try {
                callback.onRangeError(this, beacon, error);
            } catch (Exception e) {
                if (DebugConfig.errorEnabled)
                    Log.e("BeaconSdk", instanceTag + "- caught " + e, e);
            }
        }
    }

    /**
     * Returns false when the callback threw; the sweep does not use the result.
     */
    private boolean deliverRanges(BeaconCallback callback, ArrayList<ProximityEstimator> rangedSignals, Beacon beaconToRange) {
        try {
            callback.onRanged(this, rangedSignals, beaconToRange);
            return true;
        } catch (Exception e) {
            if (DebugConfig.errorEnabled)
                Log.e("BeaconSdk", instanceTag + "- caught " + e, e);
            return false;
        }
    }

    /**
     * @param context context to query package features
     * @return true if Bluetooth LE is available
     */
    private static boolean hasBluetoothLe(Context context) {
        // Reports whether the device declares the Bluetooth LE system feature.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @param context application context used to build the agent
     * @return shared {@link BeaconManager.Agent} instance
     */
    synchronized private static Agent getAgent(Context context) {
        // The method is static and synchronized, so managers built at the same time on different
        // threads still get one agent.
        if (null == sharedAgent) {
            sharedAgent = new Agent(context);
        }
        return sharedAgent;
    }
}
