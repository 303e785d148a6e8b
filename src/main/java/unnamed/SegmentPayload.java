/*
 * Turns a finished segment's fields into one JSON object for sending. toJson writes the scalar
 * fields first, then the optional time range, resolution and device block, then each data series
 * as an array of number arrays; deviceJson, value, rows and intRows are its helpers. String fields
 * go through value, so a null still appears as a JSON null, and null lists become empty arrays. A
 * reader therefore finds the same keys every time, apart from the three optional blocks.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * What a finished segment sends: its data rows (number arrays, time first, relative to the segment
 * start) and what it tells of the app, the session, the segment and the device.
 */
public final class SegmentPayload {
    /**
     * Each list holds rows of numbers with the time first; a null list is sent as an empty array.
     */
    public List<double[]> lifecycleEvents, motionEvents, keyEvents, accelerometer, magneticField, gyroscope,
        rotationVector, proximity, light, pressure, ambientTemperature, stepDetector, resolutions, battery;
    public DeviceInfo deviceInfo;
    public String appToken, sessionId, packageName, appVersion, versionCode, sdkVersion, wrapper, wrapperVersion;
    public int segmentReason, mode, flavor, segmentCount, densityDpi;
    public long sensorTypes, sensorAvailability;
    public String segmentName, segmentType, userId, additionalId;
    public List<String[]> keyValues;
    public TimeRange timeRange;
    public Resolution resolution;
    public float density, xdpi, ydpi;
    public boolean isNew;

    /**
     * Throws JSONException when a float or a row value is NaN or infinite, because org.json
     * rejects non-finite numbers.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("app_token", value(appToken));
        json.put("session_id", value(sessionId));
        json.put("package_name", value(packageName));
        json.put("app_version", value(appVersion));
        json.put("version_code", value(versionCode));
        json.put("sdk_version", value(sdkVersion));
        json.put("wrapper", value(wrapper));
        json.put("wrapper_version", value(wrapperVersion));
        json.put("segment_reason", segmentReason);
        json.put("mode", mode);
        json.put("flavor", flavor);
        json.put("sensor_types", sensorTypes);
        json.put("sensor_availability", sensorAvailability);
        json.put("segment_name", value(segmentName));
        json.put("segment_type", value(segmentType));
        json.put("user_id", value(userId));
        json.put("additional_id", value(additionalId));
        json.put("segment_count", segmentCount);
        final JSONArray pairs = new JSONArray();
        if (keyValues != null) {
            // Each pair becomes a two-element array, kept in the list's order: {"a","b"} gives
            // ["a","b"], and a null value gives ["a",null].
            for (String[] pair : keyValues) pairs.put(new JSONArray().put(pair[0]).put(value(pair[1])));
        }
        json.put("key_values", pairs);
        // time_range, resolution and device_info are left out entirely when null, unlike every
        // other key.
        if (timeRange != null) {
            json.put("time_range", new JSONObject().put("start", timeRange.start).put("end", timeRange.end)
                .put("start_offset", timeRange.startOffset).put("end_offset", timeRange.endOffset)
                .put("init_time", timeRange.initTime));
        }
        if (resolution != null) {
            json.put("resolution", new JSONObject().put("width", resolution.width).put("height", resolution.height));
        }
        json.put("density", density);
        json.put("density_dpi", densityDpi);
        json.put("xdpi", xdpi);
        json.put("ydpi", ydpi);
        json.put("is_new", isNew);
        if (deviceInfo != null) json.put("device_info", deviceJson());
        json.put("motion_events", rows(motionEvents));
        json.put("key_events", rows(keyEvents));
        json.put("lifecycle_events", rows(lifecycleEvents));
        json.put("accelerometer", rows(accelerometer));
        json.put("magnetic_field", rows(magneticField));
        json.put("gyroscope", rows(gyroscope));
        json.put("rotation_vector", rows(rotationVector));
        json.put("proximity", rows(proximity));
        json.put("light", rows(light));
        json.put("pressure", rows(pressure));
        json.put("ambient_temperature", rows(ambientTemperature));
        json.put("step_detector", rows(stepDetector));
        json.put("resolutions", rows(resolutions));
        json.put("battery", rows(battery));
        return json;
    }

    /**
     * Expects deviceInfo.device and deviceInfo.hardware to be set; toJson only calls it when
     * deviceInfo itself is non-null.
     */
    private JSONObject deviceJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("device_id", value(deviceInfo.device.deviceId));
        json.put("rooted", deviceInfo.device.rooted);
        json.put("emulator", deviceInfo.device.emulator);
        json.put("model", value(deviceInfo.hardware.model));
        final JSONArray devices = new JSONArray();
        if (deviceInfo.devices != null) {
            for (InputDeviceInfo device : deviceInfo.devices) {
                devices.put(new JSONObject().put("device_id", device.deviceId).put("name", value(device.name))
                    .put("source_flags", device.sourceFlags).put("keyboard_type", device.keyboardType)
                    .put("external", value(device.external)).put("virtual", value(device.virtual))
                    .put("vendor_id", device.vendorId).put("product_id", device.productId)
                    .put("controller_number", device.controllerNumber));
            }
        }
        json.put("devices", devices);
        json.put("motion_device_rows", intRows(deviceInfo.motionDeviceRows));
        json.put("key_device_rows", intRows(deviceInfo.keyDeviceRows));
        return json;
    }

    /**
     * JSONObject.put with a null value removes the key instead of storing it, so nulls are mapped
     * to JSONObject.NULL to keep the key; a null userId gives "user_id":null.
     */
    private static Object value(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Keeps the order and length of each row: a list of two rows of two numbers becomes an array
     * of two two-element arrays.
     */
    private static JSONArray rows(List<double[]> rows) throws JSONException {
        final JSONArray array = new JSONArray();
        if (rows == null) return array;
        for (double[] row : rows) {
            final JSONArray values = new JSONArray();
            for (double v : row) values.put(v);
            array.put(values);
        }
        return array;
    }

    /**
     * Unlike rows it needs no throws clause, since JSONArray.put(Object) declares no
     * JSONException.
     */
    private static JSONArray intRows(List<Integer[]> rows) {
        final JSONArray array = new JSONArray();
        if (rows == null) return array;
        for (Integer[] row : rows) {
            final JSONArray values = new JSONArray();
            for (Integer v : row) values.put(v);
            array.put(values);
        }
        return array;
    }
}
