package unnamed;

/** One recorded touch sample; eventTime is the sample's time (uptime millis). */
public final class TouchEntry {
    /** Stored motion action code: 1 down, 2 pointer down, 3 move, 4 pointer up, 5 up; 0 empty. */
    public int action;
    public long downTime;
    public long eventTime;
    public float x;
    public float y;
    public float size;
    public float pressure;
    public float rotation;
    public int pointerId;
    /** The event's raw source bitmask. */
    public int category;
    public int toolId;
    public int deviceId;
    /** In a segment's motions, the row of the newer sample of this pointer; -1 for none (QueryUtils.linkMotion). */
    public int link = -1;

    public TouchEntry() {}

    public void copyTo(TouchEntry other) {
        other.action = action;
        other.downTime = downTime;
        other.eventTime = eventTime;
        other.x = x;
        other.y = y;
        other.size = size;
        other.pressure = pressure;
        other.rotation = rotation;
        other.pointerId = pointerId;
        other.category = category;
        other.toolId = toolId;
        other.deviceId = deviceId;
    }

    @Override
    public String toString() {
        return "[action=" + action + ", downTime=" + downTime + ", eventTime=" + eventTime + ", x=" + x + ", y=" + y
                + ", size=" + size + ", pressure=" + pressure + ", rotation=" + rotation + ", pointerId=" + pointerId
                + ", category=" + category + ", toolId=" + toolId + ", deviceId=" + deviceId + "]";
    }
}
