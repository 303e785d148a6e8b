package unnamed;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads a segment's data out of the ring buffers. Each walk starts at the newest slot and goes back
 * over every slot once, copying each slot while holding its lock; rows are number arrays, time first.
 */
public final class QueryUtils {
    public static final Logger logger = LoggerFactory.getLogger("QueryUtils");

    private QueryUtils() {}

    /** The key entries from from to to, newest first, at most max (0 = no limit). */
    public static LinkedList<KeyEntry> queryKeys(RingBuffer<KeyEntry> buffer, long from, long to, int max) {
        final LinkedList<KeyEntry> keys = new LinkedList<>();
        int index = buffer.position;
        for (int remaining = buffer.data.length; index != -1 && remaining > 0; remaining--) {
            final KeyEntry key = new KeyEntry();
            synchronized (buffer.data[index]) {
                buffer.data[index].copyTo(key);
            }
            // an empty slot ends the recorded data
            if (key.action == 0 || (max != 0 && keys.size() >= max)) break;
            if (key.eventTime >= from && key.eventTime <= to) keys.add(key);
            index = previous(buffer, index);
        }
        return keys;
    }

    /**
     * Adds a row for each entry of buffer from from to to, newest first, at most max (0 = no limit).
     * A null buffer, a sensor the device lacks, adds none.
     */
    public static void querySensor(RingBuffer<?> buffer, List<double[]> rows, long from, long to, int max) {
        if (buffer == null) return;
        int count = 0;
        int index = buffer.position;
        for (int remaining = buffer.data.length; index != -1 && remaining > 0 && (max == 0 || count < max); remaining--) {
            final Object slot = buffer.data[index];
            final double[] row;
            synchronized (slot) {
                row = sensorRow(slot);
            }
            if (row[0] >= from && row[0] <= to) {
                rows.add(row);
                count++;
            }
            index = previous(buffer, index);
        }
    }

    private static double[] sensorRow(Object entry) {
        if (entry instanceof VectorEntry) {
            final VectorEntry e = (VectorEntry) entry;
            return new double[] { e.timestamp, e.x, e.y, e.z };
        }
        if (entry instanceof ScalarEntry) {
            final ScalarEntry e = (ScalarEntry) entry;
            return new double[] { e.timestamp, e.data };
        }
        if (entry instanceof DisplayInfo) {
            final DisplayInfo e = (DisplayInfo) entry;
            return new double[] { e.timestamp, e.actualWidth, e.actualHeight, e.width, e.height, e.xdpi, e.ydpi,
                e.density, e.densityDpi };
        }
        if (entry instanceof LifeCycleEntry) {
            final LifeCycleEntry e = (LifeCycleEntry) entry;
            return new double[] { e.timestamp, e.event };
        }
        return new double[] { ((TimestampEntry) entry).timestamp };
    }

    /** Adds a row for each motion or key entry, in the entries' order. */
    public static void toRows(List<?> entries, List<double[]> rows) {
        for (Object entry : entries) {
            if (entry instanceof TouchEntry) {
                final TouchEntry e = (TouchEntry) entry;
                rows.add(new double[] { e.eventTime, e.downTime, e.action, e.pointerId, e.x, e.y, e.size, e.pressure,
                    e.rotation, e.category, e.toolId, e.deviceId, e.link });
            } else {
                final KeyEntry e = (KeyEntry) entry;
                rows.add(new double[] { e.eventTime, e.downTime, e.action, e.category, e.deviceId });
            }
        }
    }

    /** Makes the event and down times of input rows relative to start. */
    public static void offsetInputRows(long start, List<double[]> rows) {
        for (double[] row : rows) {
            row[0] -= start;
            row[1] -= start;
        }
    }

    /** Makes the times of sensor rows relative to start. */
    public static void offsetSensorRows(long start, List<double[]> rows) {
        for (double[] row : rows) {
            row[0] -= start;
        }
    }

    /** How many motion entries lie from from to to; counting stops at max. */
    public static int countInRange(RingBuffer<TouchEntry> buffer, long from, long to, int max) {
        int count = 0;
        int index = buffer.position;
        final TouchEntry sample = new TouchEntry();
        for (int remaining = buffer.data.length; index != -1 && remaining > 0 && count < max; remaining--) {
            synchronized (buffer.data[index]) {
                buffer.data[index].copyTo(sample);
            }
            if (sample.action == 0) break;
            if (sample.eventTime >= from && sample.eventTime <= to) count++;
            index = previous(buffer, index);
        }
        return count;
    }

    /**
     * Links sample to the newer sample of its pointer, the one met before it in the newest-first
     * walk: its link is the row of that sample, or -1. previous keeps the newer sample of each
     * pointer and pointers its row, which is the sample's own row once sendSegment adds it to
     * motions. Returns the count, which linking leaves as it is.
     */
    public static int linkMotion(Map<Integer, TouchEntry> previous, Map<Integer, Integer> pointers, TouchEntry sample,
                                 List<TouchEntry> motions, int count, boolean isMove) {
        if (previous.containsKey(sample.pointerId)) {
            sample.link = pointers.get(sample.pointerId);
        }
        previous.put(sample.pointerId, sample);
        pointers.put(sample.pointerId, motions.size());
        return count;
    }

    private static int previous(RingBuffer<?> buffer, int index) {
        return index == 0 ? buffer.data.length - 1 : index - 1;
    }
}
