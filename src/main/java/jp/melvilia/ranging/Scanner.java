/*
 * Turns the Bluetooth LE scan into per-device readings and notifications for the agent. The first
 * started key starts the radio scan, the screen and Bluetooth-state receiver and the sweep timer,
 * and stop undoes all three once the last key is gone, clearing every reading. Each scan result is
 * posted to the handler, parsed into a Region, stored under the device's address and passed on
 * with a sweep request. The agent reads the data back through isActive and collectEstimators,
 * which share the keys, the readings and the scanning flag with start, stop and the parser under
 * the scanner's lock.
 */
package jp.melvilia.ranging;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.a.a.a.proximity.BeaconPathloss;

/**
 * Scans Bluetooth LE advertisements for iBeacon frames while at least one key is started. Each
 * frame is kept per device and reported to the agent as a region event; while scanning, the agent
 * is asked for a sweep every second. Runs its work on the agent's handler.
 */
final class Scanner {
    /** Bluetooth is missing or switched off. */
    static final int ERROR_UNAVAILABLE = -2;
    /** The scan was stopped by the system, for example when Bluetooth was switched off; a new start may work. */
    static final int ERROR_INTERRUPTED = -3;

    /**
     * Delay in ms before the first sweep request after the scan starts, and between later ones.
     */
    private static final long SWEEP_INTERVAL = 1000L;
    /** A beacon counts as active while its last frame is at most this old. */
    private static final long ACTIVE_WINDOW = 2000L;
    private static final String logPrefix = Scanner.class.getSimpleName() + ".";

    /**
     * State of one device address: the key it last advertised, its latest measured power, when its
     * last frame arrived, and the RSSI values gathered since the previous collectEstimators.
     */
    private static final class Reading {
        final BluetoothDevice device;
        final BeaconKey key;
        int calibration;
        long lastSeen;
        /**
         * This list is replaced, not cleared, when it is handed to an estimator, so later frames
         * never change a list already given out.
         */
        ArrayList<Integer> samples = new ArrayList<>();

        Reading(BluetoothDevice device, BeaconKey key) {
            this.device = device;
            this.key = key;
        }
    }

    private final Context context;
    private final AgentListener listener;
    private final Handler handler;
    /**
     * Because this is a set, starting the same key twice and stopping it once leaves no entry for
     * it.
     */
    private final Set<BeaconKey> keys = new HashSet<>();
    /**
     * Keyed by device address, so each device has at most one Reading, whichever key it carries.
     */
    private final Map<String, Reading> readings = new HashMap<>();
    /**
     * True from a successful startLeScan until the last key is stopped.
     */
    private boolean scanning = false;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // The result is posted so that parsing and the listener calls run on the agent's
            // handler, whatever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onAdvertisement(device, rssi, scanRecord);
                }
            });
        }
    };

    private final Runnable sweepTick = new Runnable() {
        @Override
        public void run() {
            // stop removes a queued tick; this check also ends the chain if a tick was already
            // running when stop ran.
            if (scanning) {
                listener.requestSweep();
                // The tick reposts itself, and start posts the first one only when scanning turns
                // on, so each scan has one chain of ticks.
                handler.postDelayed(this, SWEEP_INTERVAL);
            }
        }
    };

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                listener.notifyOnDisplay2();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                // Reported with a null key, since losing Bluetooth concerns every started beacon.
                listener.notifyError(null, ERROR_INTERRUPTED);
            }
        }
    };

    Scanner(Context context, AgentListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    /**
     * @return 0 when scanning for the key, else an error code
     */
    synchronized int start(BeaconKey key) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Checked on every call, so no key is added while Bluetooth is off, even when a scan is
        // already marked as running.
        if (adapter == null || !adapter.isEnabled()) {
            return ERROR_UNAVAILABLE;
        }
        if (!scanning) {
            // If startLeScan fails, nothing is registered or posted and the key is not added.
            if (!adapter.startLeScan(scanCallback)) {
                return ERROR_UNAVAILABLE;
            }
            scanning = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered once per scan, matching the single unregister in stop.
            context.registerReceiver(systemReceiver, filter);
            handler.postDelayed(sweepTick, SWEEP_INTERVAL);
        }
        // Added only after the scan runs, so a failed start leaves the keys unchanged.
        keys.add(key);
        return 0;
    }

    /**
     * Stops the radio scan once no key is left.
     */
    synchronized void stop(BeaconKey key) {
        // Removing an unknown key does nothing; the scan ends only when the set is empty.
        keys.remove(key);
        // The scanning check keeps the receiver from being unregistered when stop is called with
        // no scan running.
        if (scanning && keys.isEmpty()) {
            scanning = false;
            handler.removeCallbacks(sweepTick);
            context.unregisterReceiver(systemReceiver);
            // After this, isActive is false for every key and collectEstimators returns an empty
            // list until frames arrive from a new scan.
            readings.clear();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.stopLeScan(scanCallback);
            }
        }
    }

    /**
     * With a key: whether that beacon was heard lately. With null: whether the scan runs, in which
     * case the scanner asks for the sweeps itself.
     */
    synchronized boolean isActive(BeaconKey key) {
        if (key == null) {
            return scanning;
        }
        long now = Clock.now();
        for (Reading reading : readings.values()) {
            // Any device carrying the key counts. With ACTIVE_WINDOW at 2000, a frame at 10000 ms
            // keeps the beacon active for a check at 12000 but not for one at 12001.
            if (key.equals(reading.key) && now - reading.lastSeen <= ACTIVE_WINDOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * One estimator per device of the beacon that was heard since the previous call; the readings
     * are handed over and start afresh.
     */
    synchronized ArrayList<ProximityEstimator> collectEstimators(BeaconKey key) {
        ArrayList<ProximityEstimator> estimators = new ArrayList<>();
        for (Reading reading : readings.values()) {
            // Devices with no new samples since the last call give no estimator, so the list may
            // be empty, and each estimator gets at least one value.
            if (key.equals(reading.key) && !reading.samples.isEmpty()) {
                estimators.add(new ProximityEstimator(reading.device, reading.calibration, reading.samples));
                reading.samples = new ArrayList<>();
            }
        }
        return estimators;
    }

    private void onAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Region region;
        synchronized (this) {
            // Frames posted before stop can still arrive here; dropping them keeps stop's cleared
            // readings from being refilled.
            if (!scanning) {
                return;
            }
            region = parse(device, rssi, scanRecord);
        }
        // The listener is called after the lock is released, so other callers of the synchronized
        // methods are not blocked while the agent handles the event.
        if (region != null) {
            listener.notifyRegionEvent(region);
            // Each parsed frame asks for a sweep, in addition to the timer's requests.
            listener.requestSweep();
        }
    }

    /**
     * Reads the advertising data structures: an iBeacon frame (manufacturer data of company 0x004C,
     * type 0x02, length 0x15) gives the identifiers and the measured power; a TX power level
     * structure is handed to the path-loss table.
     */
    private Region parse(BluetoothDevice device, int rssi, byte[] record) {
        Region region = null;
        int calibration = 0;
        int i = 0;
        // Each advertising structure is a length byte followed by that many bytes, the first of
        // which is the type; the condition i + 1 < record.length ensures that both the length and
        // type bytes exist.
        while (record != null && i + 1 < record.length) {
            int length = record[i] & 0xFF;
            // A zero length ends the data. A structure whose last byte, at i + length, would lie
            // past the record also stops the walk; for example, in a 30-byte record a length of 26
            // at i = 0 ends at index 26 and is read.
            if (length == 0 || i + length >= record.length) {
                break;
            }
            int type = record[i + 1] & 0xFF;
            // Only the first data byte, at i + 2, is handed on.
            if (type == 0x0A && length >= 2) {
                BeaconPathloss.storeRssi(device, record[i + 2]);
            } else if (type == 0xFF && length >= 26 && (record[i + 2] & 0xFF) == 0x4C && record[i + 3] == 0
                    && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                // The check length >= 26 covers the type byte, the four prefix bytes and these 21:
                // 16 for the UUID, 2 for major, 2 for minor and 1 for measured power, read in
                // ByteBuffer's default big-endian order.
                ByteBuffer buffer = ByteBuffer.wrap(record, i + 6, 21);
                UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
                // Masking keeps major and minor unsigned: the bytes FF FF give 65535 rather than
                // -1.
                int major = buffer.getShort() & 0xFFFF;
                int minor = buffer.getShort() & 0xFFFF;
                // Measured power is read as a signed byte, so a byte 0xC5 gives -59. If a record
                // holds a second such frame, it overrides these values.
                calibration = buffer.get();
                region = new Region(uuid, major, minor, Clock.now());
            }
            // Skips the length byte itself plus the bytes it counts.
            i += length + 1;
        }
        if (region == null) {
            return null;
        }

        BeaconKey key = new BeaconKey(region.uuid, region.major, region.minor);
        Reading reading = readings.get(device.getAddress());
        // A new device, or a device that now advertises a different key, gets a fresh Reading, and
        // its old samples are dropped.
        if (reading == null || !reading.key.equals(key)) {
            reading = new Reading(device, key);
            readings.put(device.getAddress(), reading);
        }
        // Calibration and lastSeen always come from the latest frame, while samples accumulate
        // until collectEstimators takes them.
        reading.calibration = calibration;
        reading.lastSeen = region.getTimestamp();
        reading.samples.add(rssi);
        if (DebugConfig.infoEnabled)
            Log.i("BeaconSdk", logPrefix + "parse(" + key + ", " + rssi + ")");
        return region;
    }
}
