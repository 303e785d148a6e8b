package com.quago.mobile.sdk;

import android.hardware.Sensor;
import android.util.Log;

import java.util.EnumMap;

/**
 * The settings an app hands to QuagoManager.initialize. Values without a setter keep their fixed
 * default.
 */
public class QuagoSettings {

    /** The sensors the library can record; type is the android.hardware.Sensor TYPE_ constant. */
    public enum SensoryType {
        ACCELEROMETER(Sensor.TYPE_ACCELEROMETER),
        MAGNETIC_FIELD(Sensor.TYPE_MAGNETIC_FIELD),
        GYROSCOPE(Sensor.TYPE_GYROSCOPE),
        LIGHT(Sensor.TYPE_LIGHT),
        PRESSURE(Sensor.TYPE_PRESSURE),
        PROXIMITY(Sensor.TYPE_PROXIMITY),
        AMBIENT_TEMPERATURE(Sensor.TYPE_AMBIENT_TEMPERATURE),
        STEP_DETECTOR(Sensor.TYPE_STEP_DETECTOR),
        GEOMAGNETIC_ROTATION_VECTOR(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),
        /** Not a hardware sensor: recorded through the battery-changed broadcast. */
        BATTERY(0);

        public final int type;

        SensoryType(int type) {
            this.type = type;
        }
    }

    /** The data kinds whose segment query has a maximum count. */
    public enum QuagoQueryMaxCount {
        MOTION, KEYS, LIFECYCLE, RESOLUTION, BATTERY, ACCELEROMETER, MAGNETIC_FIELD, GYROSCOPE,
        GEOMAGNETIC_ROTATION_VECTOR, LIGHT, PRESSURE, PROXIMITY, AMBIENT_TEMPERATURE, STEP_DETECTOR
    }

    /** Log levels, by android.util.Log priority. */
    public enum LogLevel {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    /** The record server environment: production, or stage for testing. */
    public enum QuagoFlavor {
        PRODUCTION(1), STAGE(2);

        public final int value;

        QuagoFlavor(int value) {
            this.value = value;
        }
    }

    /** Receives each finished segment as JSON instead of the record server. */
    public interface JsonCallback {
        void onJsonSegment(String header, String payload);
    }

    /** Sensor sampling period in microseconds (50 Hz) for every hardware sensor by default. */
    private static final int DEFAULT_SAMPLE_RATE_MICROS = 20000;

    private String appToken;
    private boolean forceActivateAllSensors;
    private boolean initSegmentDisabled;
    private boolean touchSegmentDisabled;
    private int maxSegments = -1;
    private JsonCallback callback;
    private final EnumMap<SensoryType, Integer> sampleRates = new EnumMap<>(SensoryType.class);
    private final EnumMap<QuagoQueryMaxCount, Integer> queryMaxCounts = new EnumMap<>(QuagoQueryMaxCount.class);

    public QuagoSettings(String appToken) {
        this.appToken = appToken;
        for (SensoryType type : SensoryType.values()) {
            if (type.type != 0) sampleRates.put(type, DEFAULT_SAMPLE_RATE_MICROS);
        }
    }

    public boolean isForceActivateAllSensors() {
        return forceActivateAllSensors;
    }

    public QuagoSettings setForceActivateAllSensors(boolean forceActivateAllSensors) {
        this.forceActivateAllSensors = forceActivateAllSensors;
        return this;
    }

    public boolean isInitSegmentDisabled() {
        return initSegmentDisabled;
    }

    public QuagoSettings setInitSegmentDisabled(boolean initSegmentDisabled) {
        this.initSegmentDisabled = initSegmentDisabled;
        return this;
    }

    public boolean isTouchSegmentDisabled() {
        return touchSegmentDisabled;
    }

    public QuagoSettings setTouchSegmentDisabled(boolean touchSegmentDisabled) {
        this.touchSegmentDisabled = touchSegmentDisabled;
        return this;
    }

    /** The sampling period in microseconds, or -1 where none is set. */
    public int getSampleRate(SensoryType type) {
        Integer rate = sampleRates.get(type);
        return rate == null ? -1 : rate;
    }

    /** A rate of -1 removes the type's rate. */
    public QuagoSettings setSampleRate(SensoryType type, int sampleRateMicros) {
        if (sampleRateMicros == -1) sampleRates.remove(type);
        else sampleRates.put(type, sampleRateMicros);
        return this;
    }

    /** The most entries a segment query takes of this kind; 0 means no limit. */
    public int getQueryMaxCount(QuagoQueryMaxCount kind) {
        Integer count = queryMaxCounts.get(kind);
        return count == null ? 0 : count;
    }

    public QuagoSettings setQueryMaxCount(QuagoQueryMaxCount kind, int maxCount) {
        queryMaxCounts.put(kind, maxCount);
        return this;
    }

    /** The most segments per app token; -1 means no limit. */
    public int getMaxSegments() {
        return maxSegments;
    }

    public QuagoSettings setMaxSegments(int maxSegments) {
        this.maxSegments = maxSegments;
        return this;
    }

    public String getAppToken() {
        return appToken;
    }

    public QuagoSettings setAppToken(String appToken) {
        this.appToken = appToken;
        return this;
    }

    public String getWrapper() {
        return "native";
    }

    public String getWrapperVersion() {
        return null;
    }

    public QuagoFlavor getFlavor() {
        return QuagoFlavor.PRODUCTION;
    }

    /** Whether the sensor's rows cover the whole segment instead of its motion span. */
    public boolean getSegmentQueryFullRange(SensoryType type) {
        return false;
    }

    /** Null sends segments to the record server. */
    public JsonCallback getCallback() {
        return callback;
    }

    public QuagoSettings setCallback(JsonCallback callback) {
        this.callback = callback;
        return this;
    }

    public String getDefaultAdditionalId() {
        return null;
    }

    public long getTouchSegmentDurationMillis() {
        return 10000;
    }

    public long getAutoMaxDurationMillis() {
        return 60000;
    }

    public int getAutoMotionAmount() {
        return 500;
    }

    public long getAutoMotionIntervalMillis() {
        return 5000;
    }
}
