/*
 * Holds one segment's identity and metadata. The three-argument constructor makes an INIT segment
 * with no user, and begin stamps the wall-clock and uptime start times.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * A named span of the session whose recorded data is sent when it ends. type is its unique id.
 */
public final class Segment {
    public String name;
    public String userId;
    public String additionalId;
    public int index;
    public DeviceInfo deviceInfo;
    public DisplayInfo resolution;
    public final LinkedHashMap<String, String> keyValues = new LinkedHashMap<>();
    /**
     * Holds the id passed to the constructors, not a kind name.
     */
    public String type;
    public long startTimeMillis;
    public long endTimeMillis;
    public long startUptimeMillis;
    public long endUptimeMillis;

    public Segment(String name, String userId, String id, DeviceInfo deviceInfo, DisplayInfo displayInfo) {
        this.name = name;
        this.userId = userId;
        this.type = id;
        this.deviceInfo = deviceInfo;
        this.resolution = displayInfo;
    }

    /** An INIT segment. */
    public Segment(String id, DeviceInfo deviceInfo, DisplayInfo displayInfo) {
        // For example, Segment("s1", info, display) gives name "INIT", a null userId and type
        // "s1".
        this("INIT", null, id, deviceInfo, displayInfo);
    }

    public void begin(long timeMillis, long uptimeMillis) {
        startTimeMillis = timeMillis;
        startUptimeMillis = uptimeMillis;
    }

    public void putKeyValue(String key, String value) {
        // Insertion order is kept; putting an existing key replaces its value but leaves it in its
        // first position.
        keyValues.put(key, value);
    }

    public String getName() {
        return name;
    }
}
