/*
 * Turns requested sensor kinds on and off and hands every sensor reading to the listener.
 * initialize must run first. It stores the listener, takes a snapshot of the device's sensor list
 * and starts a dedicated handler thread. enableSensors then matches each requested kind against
 * that list and registers with a sampling period from the listener's settings, and callbacks
 * arrive on that thread. activeSensors, keyed by enum ordinal, records what is registered so
 * repeats are skipped and disableSensors can drop entries. The three setup methods are
 * synchronized on this object, and their failures are logged, not thrown.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.quago.mobile.sdk.QuagoSettings;

import java.util.HashMap;
import java.util.List;

public final class BiometricSensorsManager implements SensorEventListener {
    public final Logger logger = LoggerFactory.getLogger("BiometricSensorsManager");

    /**
     * Maps a sensory kind's ordinal to the kind itself. An entry means this object is registered
     * for that kind; the battery kind is never put here, so the duplicate check does not apply to
     * it.
     */
    public final HashMap<Integer, QuagoSettings.SensoryType> activeSensors = new HashMap<>();
    public HandlerThread sensorThread;
    public Handler sensorHandler;
    public QuagoManager listener;
    public List<Sensor> sensors;
    public SensorManager sensorManager;
    public Context context;

    /**
     * Any failure here is only logged and leaves later fields null; enableSensors then throws
     * inside its own try and logs instead of registering.
     */
    public final synchronized void initialize(Context applicationContext, SensorManager manager, QuagoManager quagoManager) {
        try {
            context = applicationContext;
            sensorManager = manager;
            listener = quagoManager;
            sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            // Sensor callbacks are delivered on this thread's looper rather than the caller's
            // thread, so onSensorChanged runs there.
            sensorThread = new HandlerThread("BiometricsManager_Thread");
            sensorThread.start();
            sensorHandler = new Handler(sensorThread.getLooper());
        } catch (final Exception e) {
            logger.error("init", e);
        }
    }

    public final synchronized void enableSensors(Context applicationContext, QuagoSettings.SensoryType... sensorTypes) {
        try {
            for (final QuagoSettings.SensoryType sensoryType : sensorTypes) {
                if (sensoryType == null) {
                    continue;
                }
                final int type = sensoryType.type;
                // The all-sensors wildcard is never registered as a kind of its own.
                if (type == Sensor.TYPE_ALL) {
                    continue;
                }
                if (activeSensors.get(sensoryType.ordinal()) != null) {
                    continue;
                }
                // type 0 is not served by the sensor manager; battery is tracked through a receiver
                if (type == 0) {
                    if (sensoryType == QuagoSettings.SensoryType.BATTERY) {
                        BatteryReceiver.register(applicationContext, listener);
                    }
                    continue;
                }
                // When the device lists several sensors of one type, each is registered with this
                // object and the kind is recorded once.
                for (final Sensor sensor : sensors) {
                    if (type != sensor.getType()) {
                        continue;
                    }
                    // The settings value is passed as the sampling period in microseconds; -1
                    // marks a kind with no configured rate, which is left unregistered.
                    final int sampleRateMicros = listener.settings.getSampleRate(sensoryType);
                    if (sampleRateMicros == -1) {
                        logger.warn("enableBiometricSensor", "Missing sampleRate for type = %s", sensoryType);
                        continue;
                    }
                    sensorManager.registerListener(this, sensor, sampleRateMicros, sensorHandler);
                    logger.debug("enableBiometricSensor", "Enabled BiometricSensor = %s, sampleRate = %s", sensor.getName(), sampleRateMicros);
                    activeSensors.put(sensoryType.ordinal(), sensoryType);
                }
            }
        } catch (final Exception e) {
            logger.error("registerSensor", e);
        }
    }

    public final synchronized void disableSensors(QuagoSettings.SensoryType... sensorTypes) {
        try {
            if (activeSensors == null) {
                return;
            }
            // Called with no arguments, it removes this listener from every sensor and the battery
            // receiver at once, then empties the map.
            if (sensorTypes.length == 0) {
                sensorManager.unregisterListener(this);
                BatteryReceiver.unregister(context);
                activeSensors.clear();
                return;
            }
            for (final QuagoSettings.SensoryType sensoryType : sensorTypes) {
                final int type = sensoryType.type;
                if (type == Sensor.TYPE_ALL) {
                    continue;
                }
                // Type 0 kinds are dropped from the map, and battery removes its receiver and
                // skips the sensor scan.
                if (type == 0) {
                    activeSensors.remove(sensoryType.ordinal());
                    if (sensoryType == QuagoSettings.SensoryType.BATTERY) {
                        BatteryReceiver.unregister(context);
                        continue;
                    }
                }
                for (final Sensor sensor : sensors) {
                    if (type != sensor.getType()) {
                        continue;
                    }
                    try {
                        sensorManager.unregisterListener(this, sensor);
                        activeSensors.remove(sensoryType.ordinal());
                        logger.debug("disableBiometricSensor", "Disabled BiometricSensor = %s", sensor.getName());
                    } catch (final Exception e) {
                        logger.error("disableBiometricSensor", e);
                    }
                    // every matching sensor is unregistered, as enableSensors registered each one
                }
            }
        } catch (final Exception e) {
            logger.error("disableBiometricSensor", e);
        }
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        // Runs on the sensor handler thread; each event is passed on unchanged.
        listener.onSensorChanged(event);
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, int accuracy) {
        // no op
    }
}
