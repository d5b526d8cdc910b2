/*
 * Carries the identifiers and arrival time of one parsed advertisement from Scanner.parse to the
 * agent's region event. The same timestamp becomes the device reading's lastSeen.
 */
package jp.melvilia.ranging;

import java.util.UUID;

/**
 * One received beacon advertisement: the identifiers it carried and when it arrived, on the
 * {@link Clock} time base.
 */
final class Region {
    final UUID uuid;
    final int major;
    final int minor;
    private final long timestamp;

    Region(UUID uuid, int major, int minor, long timestamp) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.timestamp = timestamp;
    }

    long getTimestamp() {
        return timestamp;
    }
}
