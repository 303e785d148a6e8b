package unnamed;

import java.util.UUID;

/** Hands out unique ids for the session and its segments. */
public final class DataQueue {
    public String next() {
        return UUID.randomUUID().toString();
    }
}
