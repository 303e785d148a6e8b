package unnamed;

/**
 * One reading of the display: its real size, the app's size and the dpi, at an uptime timestamp.
 */
public final class DisplayInfo {
    public long timestamp;
    public int actualWidth;
    public int actualHeight;
    public int width;
    public int height;
    public float xdpi;
    public float ydpi;
    public float density;
    public int densityDpi;

    public DisplayInfo() {}

    /** A copy of other; an empty reading for null. */
    public DisplayInfo(DisplayInfo other) {
        if (other != null) other.copyTo(this);
    }

    public DisplayInfo(long timestamp, int actualWidth, int actualHeight, int width, int height, float xdpi, float ydpi) {
        this.timestamp = timestamp;
        this.actualWidth = actualWidth;
        this.actualHeight = actualHeight;
        this.width = width;
        this.height = height;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }

    /** The same display, whatever the time of the reading; false for null. */
    public boolean isSameAs(DisplayInfo other) {
        return other != null && actualWidth == other.actualWidth && actualHeight == other.actualHeight
                && width == other.width && height == other.height && xdpi == other.xdpi && ydpi == other.ydpi
                && density == other.density && densityDpi == other.densityDpi;
    }

    public void copyTo(DisplayInfo other) {
        other.timestamp = timestamp;
        other.actualWidth = actualWidth;
        other.actualHeight = actualHeight;
        other.width = width;
        other.height = height;
        other.xdpi = xdpi;
        other.ydpi = ydpi;
        other.density = density;
        other.densityDpi = densityDpi;
    }

    @Override
    public String toString() {
        return "[timestamp=" + timestamp + ", actual=" + actualWidth + "x" + actualHeight + ", size=" + width + "x"
                + height + ", xdpi=" + xdpi + ", ydpi=" + ydpi + "]";
    }
}
