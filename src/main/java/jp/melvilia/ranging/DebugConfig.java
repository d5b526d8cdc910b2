/*
 * Static switches the ranging code reads before it logs; setEnabled turns info and error logging
 * on or off together.
 */
package jp.melvilia.ranging;

/**
 * Log switches of the ranging code, set through {@link BeaconManager.DebugSwitch}.
 */
final class DebugConfig {
    static boolean infoEnabled = false;
    static boolean errorEnabled = false;

    private DebugConfig() {
    }

    static void setEnabled(boolean enabled) {
        infoEnabled = enabled;
        errorEnabled = enabled;
    }
}
