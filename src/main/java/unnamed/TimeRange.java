package unnamed;

/** A segment's span: wall-clock start and end, uptime offsets from the session start, and the init time. */
public final class TimeRange {
    public final long start;
    public final long end;
    public final long startOffset;
    public final long endOffset;
    public final long initTime;

    public TimeRange(long startTime, long endTime, long startOffset, long endOffset, long initTime) {
        this.start = startTime;
        this.end = endTime;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.initTime = initTime;
    }
}
