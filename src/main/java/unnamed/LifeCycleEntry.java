package unnamed;

/** One lifecycle event of the app with its uptime millis. */
public final class LifeCycleEntry {
    public long timestamp;
    public int event;

    public LifeCycleEntry() {}

    public void copyTo(LifeCycleEntry other) {
        other.timestamp = timestamp;
        other.event = event;
    }

    @Override
    public String toString() {
        return "[timestamp=" + timestamp + ", event=" + event + "]";
    }
}
