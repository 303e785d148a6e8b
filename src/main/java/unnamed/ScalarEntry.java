package unnamed;

/** One reading of a single-value sensor (or the battery level) with its uptime millis. */
public final class ScalarEntry {
    public long timestamp;
    public float data;

    public ScalarEntry() {}

    @Override
    public String toString() {
        return "[timestamp=" + timestamp + ", data=" + data + "]";
    }
}
