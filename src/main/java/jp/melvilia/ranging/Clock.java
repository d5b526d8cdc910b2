/*
 * The single time source that Scanner stamps frames with and measures activity windows against.
 */
package jp.melvilia.ranging;

import android.os.SystemClock;

/**
 * Time base of the ranging code: milliseconds since boot, so that a change of the wall clock
 * moves no expiry.
 */
final class Clock {
    private Clock() {
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }
}
