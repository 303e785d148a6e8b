package unnamed;

import java.lang.reflect.Array;

/**
 * A fixed ring of entries. Every slot holds its own entry from the start, since writers and
 * readers lock the slot; position is the newest slot, -1 while nothing is recorded.
 */
public final class RingBuffer<T> {
    public final String tag;
    public final T[] data;
    public volatile int position = -1;

    @SuppressWarnings("unchecked")
    public RingBuffer(String tag, Class<T> type, int capacity) {
        this.tag = tag;
        data = (T[]) Array.newInstance(type, capacity);
        try {
            for (int i = 0; i < capacity; i++) {
                data[i] = type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a public no-arg constructor", e);
        }
    }
}
