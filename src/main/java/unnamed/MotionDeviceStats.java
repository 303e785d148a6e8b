package unnamed;

/** The motions of one input device in a segment: its source and tool type, and how many. */
public final class MotionDeviceStats {
    public final int source;
    public final int toolType;
    public int count;

    public MotionDeviceStats(TouchEntry entry) {
        source = entry.category;
        toolType = entry.toolId;
    }
}
