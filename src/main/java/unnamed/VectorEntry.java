package unnamed;

/** One three-axis sensor reading with its uptime millis. */
public final class VectorEntry {
    public long timestamp;
    public float x;
    public float y;
    public float z;

    public VectorEntry() {}

    @Override
    public String toString() {
        return "[timestamp=" + timestamp + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
