package unnamed;

import org.json.JSONObject;

import java.util.Map;

/** Turns what is sent into JSON text: a Map, or the JSONObject of a SegmentPayload. */
public final class EventQueue {
    public String serialize(Object value) {
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
        return String.valueOf(value);
    }
}
