/*
 * Identifies a beacon by UUID, major and minor. Scanner stores it for each started scan and each
 * device reading, and uses it to compare tracked beacons with parsed frames.
 */
package jp.melvilia.ranging;

import java.util.UUID;

/**
 * The identifiers of a tracked beacon. Keys are equal when uuid, major and minor are, whatever
 * subclass holds them.
 */
class BeaconKey {
    final UUID uuid;
    final int major;
    final int minor;

    BeaconKey(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * True when the advertisement came from this beacon.
     */
    boolean matches(Region region) {
        return uuid.equals(region.uuid) && major == region.major && minor == region.minor;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof makes null unequal, and lets a subclass instance equal a BeaconKey with the
        // same three fields.
        if (!(o instanceof BeaconKey)) {
            return false;
        }
        BeaconKey other = (BeaconKey) o;
        return uuid.equals(other.uuid) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal keys hash alike, as the HashSet
        // of keys and the lookups in Scanner need.
        return (uuid.hashCode() * 31 + major) * 31 + minor;
    }

    @Override
    public String toString() {
        return uuid + ":" + major + ":" + minor;
    }
}
