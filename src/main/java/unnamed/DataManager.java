/*
 * Stores touch, key, lifecycle, display, battery and sensor samples in fixed-size ring buffers.
 * Each record method takes the slot after position, modulo the buffer length, locks that slot
 * object and overwrites its fields in place. Only then does it move position to that slot, so the
 * newest entry is at position and the oldest is overwritten when the buffer wraps. The five input
 * buffers are always built. Each sensor buffer is built only when the sensor manager's list holds
 * that type, and otherwise stays null. Capacities come from the settings' query max counts.
 */
package unnamed;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quago.mobile.sdk.QuagoSettings;

public final class DataManager {
    public final Logger logger = LoggerFactory.getLogger("DataManager");
    public final QuagoSettings settings;
    public final InputDeviceListener inputDevices;
    public final RingBuffer<LifeCycleEntry> lifeCycleBuffer;
    public final RingBuffer<DisplayInfo> resolutionBuffer;
    public final RingBuffer<TouchEntry> motionBuffer;
    public final RingBuffer<KeyEntry> keysBuffer;
    public final RingBuffer<ScalarEntry> batteryBuffer;

    // sensor buffers exist only for sensors present on the device
    public RingBuffer<VectorEntry> accelerometerBuffer;
    public RingBuffer<VectorEntry> magneticFieldBuffer;
    public RingBuffer<ScalarEntry> proximityBuffer;
    public RingBuffer<ScalarEntry> ambientTemperatureBuffer;
    public RingBuffer<TimestampEntry> stepDetectorBuffer;
    public RingBuffer<VectorEntry> geomagneticBuffer;
    public RingBuffer<VectorEntry> gyroscopeBuffer;
    public RingBuffer<ScalarEntry> lightBuffer;
    public RingBuffer<ScalarEntry> pressureBuffer;

    /**
     * The sensor manager must already be initialized for its sensor list to be read. With a null
     * manager or an empty list, only the five input buffers exist.
     */
    public DataManager(final BiometricSensorsManager biometricsMgr, final InputDeviceListener inputDeviceListener, final QuagoSettings querySettings) {
        inputDevices = inputDeviceListener;
        settings = querySettings;
        // each capacity is twice the query max count, with a fixed minimum
        lifeCycleBuffer = new RingBuffer<>("LifeCycle", LifeCycleEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.LIFECYCLE) * 2));
        resolutionBuffer = new RingBuffer<>("Resolution", DisplayInfo.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.RESOLUTION) * 2));
        // Example: a motion max count of 15000 gives 30000 slots, but 5000 gives max(20000, 10000)
        // = 20000.
        motionBuffer = new RingBuffer<>("Motion", TouchEntry.class, Math.max(20000, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.MOTION) * 2));
        keysBuffer = new RingBuffer<>("Keys", KeyEntry.class, Math.max(10000, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.KEYS) * 2));
        batteryBuffer = new RingBuffer<>("BatteryChange", ScalarEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.BATTERY) * 2));
        if (biometricsMgr == null || biometricsMgr.sensors == null || biometricsMgr.sensors.isEmpty()) {
            return;
        }
        // A type listed twice replaces its buffer with a fresh, empty one of the same size; types
        // without a case get no buffer.
        for (final Sensor sensor : biometricsMgr.sensors) {
            switch (sensor.getType()) {
                default:
                    continue;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerBuffer = new RingBuffer<>("Accelerometer", VectorEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.ACCELEROMETER) * 2));
                    continue;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticFieldBuffer = new RingBuffer<>("MagneticField", VectorEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.MAGNETIC_FIELD) * 2));
                    continue;
                case Sensor.TYPE_PROXIMITY:
                    proximityBuffer = new RingBuffer<>("Proximity", ScalarEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.PROXIMITY) * 2));
                    continue;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    ambientTemperatureBuffer = new RingBuffer<>("AmbientTemperature", ScalarEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.AMBIENT_TEMPERATURE) * 2));
                    continue;
                case Sensor.TYPE_STEP_DETECTOR:
                    stepDetectorBuffer = new RingBuffer<>("StepDetector", TimestampEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.STEP_DETECTOR) * 2));
                    continue;
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    geomagneticBuffer = new RingBuffer<>("GeomagneticRotationVector", VectorEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR) * 2));
                    continue;
                case Sensor.TYPE_GYROSCOPE:
                    gyroscopeBuffer = new RingBuffer<>("Gyroscope", VectorEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.GYROSCOPE) * 2));
                    continue;
                case Sensor.TYPE_LIGHT:
                    lightBuffer = new RingBuffer<>("Light", ScalarEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.LIGHT) * 2));
                    continue;
                case Sensor.TYPE_PRESSURE:
                    pressureBuffer = new RingBuffer<>("Pressure", ScalarEntry.class, Math.max(100, settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.PRESSURE) * 2));
                    continue;
            }
        }
    }

    /**
     * Records presses and releases only. A null event, or any other action such as
     * ACTION_MULTIPLE, returns without touching the buffer.
     */
    public final void recordKeyEvent(final KeyEvent event) {
        if (event == null) {
            return;
        }
        // stored key action codes: 1 = down, 2 = up
        final int keyAction;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                keyAction = 1;
                break;
            case KeyEvent.ACTION_UP:
                keyAction = 2;
                break;
            default:
                return;
        }
        // The raw source bitmask goes into category; it is not passed through sourceToCategory.
        final int source = event.getSource();
        final int deviceId = event.getDeviceId();
        // Example: with 10000 slots and position 9999, index is 0, so the oldest key entry is
        // overwritten.
        int index = (keysBuffer.position + 1) % keysBuffer.data.length;
        // All fields are written and position is advanced while holding the slot's monitor, so
        // code that locks the same slot sees either the old entry or the complete new one.
        synchronized (keysBuffer.data[index]) {
            keysBuffer.data[index].action = keyAction;
            keysBuffer.data[index].downTime = event.getDownTime();
            keysBuffer.data[index].eventTime = event.getEventTime();
            keysBuffer.data[index].category = source;
            keysBuffer.data[index].deviceId = deviceId;
            keysBuffer.position = index;
            // The loggability check avoids building the entry's string when verbose logging is
            // off.
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("dispatchKey", "%s%s(%s)", keysBuffer.tag, keysBuffer.data[index].toString(), keysBuffer.position);
            }
        }
    }

    /**
     * Stores only the time of recording, from SystemClock.uptimeMillis (milliseconds since boot,
     * excluding deep sleep), not a sensor event timestamp. The buffer must be non-null, and sensor
     * buffers are null when their sensor is absent.
     */
    public final void recordTimestamp(final RingBuffer<TimestampEntry> buffer) {
        int index = (buffer.position + 1) % buffer.data.length;
        synchronized (buffer.data[index]) {
            buffer.data[index].timestamp = SystemClock.uptimeMillis();
            buffer.position = index;
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)", buffer.tag, buffer.data[index].toString(), index);
            }
        }
    }

    /**
     * Uses the same slot protocol for one-value readings, the buffers for proximity, temperature,
     * light, pressure and battery.
     */
    public final void recordValue(final RingBuffer<ScalarEntry> buffer, final float data) {
        int index = (buffer.position + 1) % buffer.data.length;
        synchronized (buffer.data[index]) {
            buffer.data[index].timestamp = SystemClock.uptimeMillis();
            buffer.data[index].data = data;
            buffer.position = index;
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)", buffer.tag, buffer.data[index].toString(), index);
            }
        }
    }

    /**
     * Handles three-axis readings for the vector buffers, storing each axis as given.
     */
    public final void recordVector(final RingBuffer<VectorEntry> buffer, final float x, final float y, final float z) {
        int index = (buffer.position + 1) % buffer.data.length;
        synchronized (buffer.data[index]) {
            buffer.data[index].timestamp = SystemClock.uptimeMillis();
            buffer.data[index].x = x;
            buffer.data[index].y = y;
            buffer.data[index].z = z;
            buffer.position = index;
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)", buffer.tag, buffer.data[index].toString(), index);
            }
        }
    }

    /**
     * The caller's object is not kept in the buffer; copyTo writes its contents into the
     * preallocated slot.
     */
    public final void recordLifeCycle(final LifeCycleEntry lifeCycleEntry) {
        int index = (lifeCycleBuffer.position + 1) % lifeCycleBuffer.data.length;
        synchronized (lifeCycleBuffer.data[index]) {
            lifeCycleEntry.copyTo(lifeCycleBuffer.data[index]);
            lifeCycleBuffer.position = index;
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onLifeCycleChanged", "%s%s(%s)", lifeCycleBuffer.tag, lifeCycleBuffer.data[index].toString(), lifeCycleBuffer.position);
            }
        }
    }

    /**
     * Records each pointer change in its own slot. Cancel, hover and any other unlisted action
     * return without recording, and the event must not be null.
     */
    public final void recordMotionEvent(final MotionEvent event) {
        // stored motion action codes: 1 = down, 2 = pointer down, 3 = move, 4 = pointer up, 5 = up
        final int action;
        // The masked action drops the pointer-index bits, so pointer down and up events match
        // their constants.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 1;
                break;
            case MotionEvent.ACTION_UP:
                action = 5;
                break;
            // An outside touch is stored as a move.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                action = 3;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                action = 4;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                action = 2;
                break;
            default:
                return;
        }
        final int deviceId = event.getDeviceId();
        final int source = event.getSource();
        // A move event carries every active pointer, so each one gets its own slot with the shared
        // down and event times; with three fingers, three consecutive slots are written. Only
        // current positions are read, not the historical samples batched into the event.
        if (action == 3) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                int index = (motionBuffer.position + 1) % motionBuffer.data.length;
                synchronized (motionBuffer.data[index]) {
                    motionBuffer.data[index].action = action;
                    motionBuffer.data[index].downTime = event.getDownTime();
                    motionBuffer.data[index].eventTime = event.getEventTime();
                    motionBuffer.data[index].x = event.getX(i);
                    motionBuffer.data[index].y = event.getY(i);
                    motionBuffer.data[index].size = event.getSize(i);
                    // Pressure is capped at 1, so a reported 1.3 is stored as 1.0; lower values
                    // are unchanged.
                    motionBuffer.data[index].pressure = Math.min(event.getPressure(i), 1f);
                    motionBuffer.data[index].rotation = event.getOrientation(i);
                    motionBuffer.data[index].pointerId = event.getPointerId(i);
                    motionBuffer.data[index].category = source;
                    motionBuffer.data[index].toolId = event.getToolType(i);
                    motionBuffer.data[index].deviceId = deviceId;
                    motionBuffer.position = index;
                    if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                        logger.verbose("dispatchTouch", "%s%s(%s)", motionBuffer.tag, motionBuffer.data[index].toString(), motionBuffer.position);
                    }
                }
            }
        } else {
            // For down and up events, the action index names the pointer that changed; it is 0 for
            // the first down and the last up.
            final int pointerIndex = event.getActionIndex();
            int index = (motionBuffer.position + 1) % motionBuffer.data.length;
            synchronized (motionBuffer.data[index]) {
                motionBuffer.data[index].action = action;
                motionBuffer.data[index].downTime = event.getDownTime();
                motionBuffer.data[index].eventTime = event.getEventTime();
                motionBuffer.data[index].x = event.getX(pointerIndex);
                motionBuffer.data[index].y = event.getY(pointerIndex);
                motionBuffer.data[index].size = event.getSize(pointerIndex);
                motionBuffer.data[index].pressure = Math.min(event.getPressure(pointerIndex), 1f);
                motionBuffer.data[index].rotation = event.getOrientation(pointerIndex);
                motionBuffer.data[index].pointerId = event.getPointerId(pointerIndex);
                motionBuffer.data[index].category = source;
                motionBuffer.data[index].toolId = event.getToolType(pointerIndex);
                motionBuffer.data[index].deviceId = deviceId;
                motionBuffer.position = index;
                if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                    logger.verbose("dispatchTouch", "%s%s(%s)", motionBuffer.tag, motionBuffer.data[index].toString(), motionBuffer.position);
                }
            }
        }
    }
}
