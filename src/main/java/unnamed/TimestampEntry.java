package unnamed;

/** The uptime millis of an occurrence, such as a detected step. */
public final class TimestampEntry {
    public long timestamp;

    public TimestampEntry() {}

    @Override
    public String toString() {
        return "[timestamp=" + timestamp + "]";
    }
}
