package unnamed;

/** One recorded key event; eventTime is its time (uptime millis). */
public final class KeyEntry {
    /** Stored key action code: 1 down, 2 up; 0 empty. */
    public int action;
    public long downTime;
    public long eventTime;
    /** The event's raw source bitmask. */
    public int category;
    public int deviceId;

    public KeyEntry() {}

    public void copyTo(KeyEntry other) {
        other.action = action;
        other.downTime = downTime;
        other.eventTime = eventTime;
        other.category = category;
        other.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "[action=" + action + ", downTime=" + downTime + ", eventTime=" + eventTime + ", category=" + category
                + ", deviceId=" + deviceId + "]";
    }
}
