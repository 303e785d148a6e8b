package unnamed;

/** The keys of one input device in a segment: its source, and how many. */
public final class KeyDeviceStats {
    public final int source;
    public int count;

    public KeyDeviceStats(KeyEntry entry) {
        source = entry.category;
    }
}
