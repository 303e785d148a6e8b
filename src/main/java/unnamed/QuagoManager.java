/*
 * Collects touch, sensor and display readings for one session and passes work to a background
 * handler thread. initialize must run first: it picks the sensor set, reads package details, and
 * builds the sensor manager, a HandlerThread with its ManagerHandler, an input-device listener,
 * the sender, DataManager and Storage. Only then does it set initialized. onTouchEvent,
 * onSensorChanged and checkResolution each return at once while initialized is false, and
 * otherwise write into DataManager's buffers. checkResolution keeps lastDisplayInfo so that only
 * changed display readings enter the resolution ring buffer, and the INIT segment is built from
 * that value when it is queued.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.quago.mobile.sdk.QuagoSettings;
import com.quago.mobile.sdk.QuagoSettings.SensoryType;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

public final class QuagoManager {

    public static final Logger logger = new Logger("QuagoManager");

    /**
     * initialized is set near the end of initialize and is the guard every entry point checks.
     */
    public boolean initialized = false, isNew, maxSegmentsReached, maxTrackingReached;
    /**
     * lastPing (uptime clock) and lastUpdateTime (wall clock) stay 0 until the first touch after
     * initialization.
     */
    public long initTimeMillis, lastUpdateTime, startUptimeMillis, lastPing, versionCode;
    public ManagerHandler handler;
    public final EventQueue eventQueue;
    public HandlerThread handlerThread;
    public int segmentCounter;
    public DeviceInfo deviceInfo;
    public WeakReference<Application> applicationRef;
    public QuagoSettings settings;
    /**
     * Drawn once from dataQueue in the constructor, so it is fixed for the life of this instance.
     */
    public final String sessionId;
    public String packageName, versionName, lastUserId;
    public SensoryType[] activeSensors;
    public BiometricSensorsManager sensoryManager;
    public Segment currentSegment, trackingSegment;
    public final DataQueue dataQueue;
    public InputDeviceListener inputDeviceListener;
    public InputManager inputManager;
    /**
     * Null until checkResolution gets past its early returns; later compared against each new
     * reading.
     */
    public DisplayInfo lastDisplayInfo;
    public Storage storage;
    public RecordSender recordSender;
    public DataManager dataManager;

    /**
     * Builds only the two queues and the session id; every other field waits for initialize.
     */
    public QuagoManager() {
        eventQueue = new EventQueue();
        dataQueue = new DataQueue();
        lastUpdateTime = 0;
        lastPing = 0;
        segmentCounter = 0;
        deviceInfo = null;
        applicationRef = null;
        packageName = null;
        versionName = null;
        sessionId = dataQueue.next();
    }

    /**
     * Synchronized, so concurrent callers cannot both pass the initialized check; any later call
     * returns without changes. A null settings throws before any field is written.
     */
    public final synchronized void initialize(final Activity activity,
                                              final Application application,
                                              final QuagoSettings settings) {
        if (initialized) return;
        if (settings == null) throw new NullPointerException("settings is null");
        // Both clocks are captured: uptime for intervals, wall time for absolute stamps.
        startUptimeMillis = SystemClock.uptimeMillis();
        initTimeMillis = System.currentTimeMillis();
        this.settings = settings;
        // A weak reference, so later reads through get() can return null; checkResolution handles
        // that case.
        applicationRef = new WeakReference<>(application);

        if (settings.isForceActivateAllSensors()) {
            logger.debug("QuagoManager", "isForceActivateAllSensors = true");
            activeSensors = new SensoryType[]{SensoryType.ACCELEROMETER,
                    SensoryType.MAGNETIC_FIELD,
                    SensoryType.GYROSCOPE,
                    SensoryType.LIGHT,
                    SensoryType.BATTERY,
                    SensoryType.PRESSURE,
                    SensoryType.PROXIMITY,
                    SensoryType.STEP_DETECTOR,
                    SensoryType.AMBIENT_TEMPERATURE,
                    SensoryType.GEOMAGNETIC_ROTATION_VECTOR
            };
        } else {
            // Randomly sample which sensor set is activated for this session
            int value = new SecureRandom().nextInt(100) + 1;
            logger.debug("QuagoManager", "Value = %s", value);
            // value is 1 to 100, so 90 of the 100 outcomes give only accelerometer and battery.
            // For example, 90 gives two sensors and 91 gives all ten.
            if (value <= 90) {
                activeSensors = new SensoryType[]{SensoryType.ACCELEROMETER,
                        SensoryType.BATTERY};
            } else {
                activeSensors = new SensoryType[]{SensoryType.ACCELEROMETER,
                        SensoryType.MAGNETIC_FIELD,
                        SensoryType.GYROSCOPE,
                        SensoryType.LIGHT,
                        SensoryType.BATTERY,
                        SensoryType.PRESSURE,
                        SensoryType.PROXIMITY,
                        SensoryType.STEP_DETECTOR,
                        SensoryType.AMBIENT_TEMPERATURE,
                        SensoryType.GEOMAGNETIC_ROTATION_VECTOR
                };
            }
        }

        try {
            packageName = application.getPackageName();
            // getPackageInfo can throw when the name is not found; the catch below logs the error
            // and continues.
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(packageName, 0);
            // Before API 28 the int versionCode field is read; from 28 on, getLongVersionCode
            // supplies the full long value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
            } else {
                versionName = pInfo.versionName;
                versionCode = pInfo.getLongVersionCode();
            }
        } catch (Exception e) {
            // A null packageName means the failure happened before the name was read; otherwise
            // the version lookup failed.
            if (packageName == null) {
                if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.ERROR.priority)) {
                    logger.log(QuagoSettings.LogLevel.ERROR.priority, "initialize", "Application name can't be obtained.", e);
                }
            } else {
                if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.ERROR.priority)) {
                    logger.log(QuagoSettings.LogLevel.ERROR.priority, "initialize", "Application version can't be obtained.", e);
                }
            }
            // versionName is cleared so a failed lookup never leaves a partial value.
            versionName = null;
        }
        try {
            int flags = application.getApplicationInfo().flags;
        } catch (Exception e) {
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.ERROR.priority)) {
                logger.log(QuagoSettings.LogLevel.ERROR.priority, "initialize", "Application name can't be obtained.", e);
            }
        }
        deviceInfo = new DeviceInfo(application);
        sensoryManager = new BiometricSensorsManager();
        // The outer catch covers getSystemService and the inner one covers
        // sensoryManager.initialize. Either way setup continues, and sensoryManager stays non-null
        // for enableSensors later.
        try {
            SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            try {
                sensoryManager.initialize(application, sensorManager, this);
            } catch (Exception e) {
                if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.ERROR.priority)) {
                    logger.log(QuagoSettings.LogLevel.ERROR.priority, "initialize", "Failed to Initialize BiometricSensoryManager.", e);
                }
            }
        } catch (Exception e) {
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.ERROR.priority)) {
                logger.log(QuagoSettings.LogLevel.ERROR.priority, "initialize", "Failed to get Sensor Service from System.", e);
            }
        }

        {
            // The new thread and handler are created before the old handler's messages are removed
            // and the old looper quits, so nothing still queued on the old handler runs.
            HandlerThread oldThread = handlerThread;
            Handler oldHandler = handler;
            handlerThread = new HandlerThread("QuagoManager", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.setUncaughtExceptionHandler(new CrashLogHandler());
            handlerThread.start();
            // getLooper blocks until the started thread has prepared its looper, which is why
            // start comes first.
            Looper looper = handlerThread.getLooper();
            handler = new ManagerHandler(looper, this);
            if (oldHandler != null) oldHandler.removeCallbacksAndMessages(null);
            if (oldThread != null) oldThread.quit();
        }

        try {
            // Any earlier listener is unregistered and its device list cleared before a new one is
            // registered.
            if (inputDeviceListener != null) {
                if (inputManager != null) {
                    inputManager.unregisterInputDeviceListener(inputDeviceListener);
                }
                inputDeviceListener.devices.clear();
            }
            inputManager = (InputManager) application.getSystemService(Context.INPUT_SERVICE);
            inputDeviceListener = new InputDeviceListener(inputManager);
            // Passing handler makes input-device callbacks run on the background thread.
            inputManager.registerInputDeviceListener(inputDeviceListener, handler);
        } catch (Exception ex) {
            inputManager = null;
            inputDeviceListener = null;
            logger.error("init", ex);
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.baseUrl = "https://api.vendor.example/v1/record";
        ApiClient apiClient = new ApiClient(requestConfig);
        this.recordSender = new RecordSender(apiClient);
        // DataManager takes the sensor manager, the possibly null input listener and the settings.
        this.dataManager = new DataManager(this.sensoryManager, this.inputDeviceListener, settings);

        Context context = application.getApplicationContext();
        this.storage = new Storage(context);

        this.currentSegment = null;
        // This must precede checkResolution and enableSensors: checkResolution returns early while
        // initialized is false, and sensor callbacks would be dropped.
        this.initialized = true;
        checkResolution(activity);
        if (activeSensors != null) {
            sensoryManager.enableSensors(applicationRef.get(), activeSensors);
        }
        // Message 1 activates the handler's processing loop
        handler.sendEmptyMessage(1);

        // The INIT segment copies lastDisplayInfo. That value is still null if activity was null
        // or the application reference was already cleared.
        if (!settings.isInitSegmentDisabled()) {
            if (!initialized) {
                logger.warn("beginInitSegment", "Method called before SDK initialized!");
            } else {
                Segment event = new Segment("INIT", null,
                        dataQueue.next(),
                        deviceInfo,
                        new DisplayInfo(lastDisplayInfo));
                // Message 14 begins a new segment with the given event
                handler.sendMessage(Message.obtain(handler, 14, event));
            }
        }
    }

    /**
     * Takes an app's touch. Drops it until initialize has built dataManager; the first one sets
     * lastPing and lastUpdateTime, from which the touch check's TOUCH segment starts.
     */
    public final void onTouchEvent(MotionEvent event) {
        if (!initialized) return;
        dataManager.recordMotionEvent(event);
        // Zero is the "not yet set" marker, so only the first touch stamps these; nothing here
        // resets them.
        if (lastPing == 0) {
            lastPing = SystemClock.uptimeMillis();
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Routes each reading by sensor type into the matching DataManager buffer and ignores unknown
     * types. A values array shorter than the case expects throws an index exception, which the
     * catch logs.
     */
    public final void onSensorChanged(SensorEvent event) {
        if (!initialized) return;
        if (event == null) return;
        Sensor sensor = event.sensor;
        if (sensor == null || event.values == null) return;
        // The field is read once into a local so every case uses the same instance.
        DataManager dataManager = this.dataManager;
        int type = sensor.getType();
        float[] values = event.values;
        try {
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    dataManager.recordVector(dataManager.accelerometerBuffer, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    dataManager.recordVector(dataManager.magneticFieldBuffer, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_GYROSCOPE:
                    dataManager.recordVector(dataManager.gyroscopeBuffer, values[0], values[1], values[2]);
                    return;
                // Only values[0..2] are recorded; any further entries in the array are ignored.
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    dataManager.recordVector(dataManager.geomagneticBuffer, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_LIGHT:
                    dataManager.recordValue(dataManager.lightBuffer, values[0]);
                    return;
                case Sensor.TYPE_PRESSURE:
                    dataManager.recordValue(dataManager.pressureBuffer, values[0]);
                    return;
                case Sensor.TYPE_PROXIMITY:
                    dataManager.recordValue(dataManager.proximityBuffer, values[0]);
                    return;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    dataManager.recordValue(dataManager.ambientTemperatureBuffer, values[0]);
                    return;
                // Step events carry no useful magnitude, so only the time of the step is recorded.
                case Sensor.TYPE_STEP_DETECTOR:
                    dataManager.recordTimestamp(dataManager.stepDetectorBuffer);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            dataManager.logger.error("onSensorChanged", e);
        }
    }

    /**
     * Takes the width and height from the activity's display metrics, and the dpi and real size
     * from the application's default display. A part that fails keeps its -1 default.
     */
    public final void checkResolution(final Activity activity) {
        if (!initialized) return;

        if (activity == null) return;
        // Captured before any reading, so the stamp marks when the check began.
        final long timestamp = SystemClock.uptimeMillis();
        float dpiX = -1, dpiY = -1;
        int width = -1;
        int height = -1;
        int actualWidth = -1;
        int actualHeight = -1;
        try {
            DisplayMetrics res = new DisplayMetrics();
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(res);
            width = res.widthPixels;
            height = res.heightPixels;
            Point realSize = new Point(0, 0);
            Context application = applicationRef.get();
            if (application == null) {
                logger.info("checkResolutionChange", "application is null!");
                return;
            }
            Display display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // This overwrites res, but width and height were already copied out above.
            display.getMetrics(res);
            dpiX = res.xdpi;
            dpiY = res.ydpi;
            // getRealSize reports the full display size without subtracting system decorations,
            // unlike widthPixels and heightPixels.
            display.getRealSize(realSize);
            actualWidth = realSize.x;
            actualHeight = realSize.y;
        } catch (Exception ex) {
            logger.error("checkResolutionChange", ex);
        }
        // Built even after an exception, holding what was read before the failure and -1 for the
        // rest.
        DisplayInfo displayInfo = new DisplayInfo(timestamp, actualWidth, actualHeight, width, height, dpiX, dpiY);
        logger.debug("checkResolutionChange", displayInfo.toString());
        // An unchanged reading is not stored, so the buffer gains an entry only when something
        // differs.
        if (displayInfo.isSameAs(lastDisplayInfo)) return;
        lastDisplayInfo = displayInfo;

        // Store the new display info in the next slot of the data manager's ring buffer
        DataManager dataManager = this.dataManager;
        RingBuffer<DisplayInfo> buffer = dataManager.resolutionBuffer;
        // The index wraps to overwrite the oldest slot. For example, with length 8 and position 7,
        // next is (7+1)%8 = 0.
        int next = (buffer.position + 1) % buffer.data.length;
        // The existing slot object is locked and filled in place, and position advances inside the
        // lock only after the copy finishes.
        synchronized (buffer.data[next]) {
            displayInfo.copyTo(dataManager.resolutionBuffer.data[next]);
            dataManager.resolutionBuffer.position = next;
            // The level check skips building toString output when verbose logging is off.
            if (LoggerFactory.isLoggable(QuagoSettings.LogLevel.VERBOSE.priority)) {
                dataManager.logger.verbose("onResolutionChange", "%s%s(%s)", buffer.tag,
                        buffer.data[next].toString(), dataManager.resolutionBuffer.position);
            }
        }
    }
}
