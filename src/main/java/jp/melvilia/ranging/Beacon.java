/*
 * A value object for one beacon, keyed by uuid, major and minor through getKey. equals also
 * compares the identifier, while hashCode uses only the key, so equal beacons always share a hash.
 * clone copies the fields shallowly, which is enough because every field is final and UUID and
 * String cannot change.
 */
package jp.melvilia.ranging;

import java.util.UUID;

/**
 * A beacon to monitor or range, named by the app's identifier.
 */
public class Beacon implements Cloneable {

    /**
     * Whether the device is within range of the beacon.
     */
    public enum RegionState {
        Unknown, Inside, Outside
    }

    private final UUID uuid;
    private final int major;
    private final int minor;
    private final String identifier;

    public Beacon(UUID uuid, int major, int minor, String identifier) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Names the beacon by uuid, major and minor; one entry per key is tracked.
     */
    public String getKey() {
        // Example: major 1 and minor 2 give the uuid followed by ":1:2"; a null uuid prints as
        // "null".
        return uuid + ":" + major + ":" + minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the same value as getIdentifier.
     */
    public String getId() {
        return identifier;
    }

    /**
     * Found and lost are reported for every beacon.
     */
    public boolean isFoundEnabled() {
        return true;
    }

    public boolean isLostEnabled() {
        return true;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This branch cannot be reached while Beacon implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        // Two beacons with the same key but different identifiers are unequal, though they still
        // hash alike.
        return getKey().equals(other.getKey())
                && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        // A null identifier prints as "null" before the bracketed key.
        return identifier + "[" + getKey() + "]";
    }
}
