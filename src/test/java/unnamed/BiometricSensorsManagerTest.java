/*
 * Registers two accelerometers (one with the wake-up flag), a gyroscope and a light sensor with
 * Robolectric's SensorManager, then enables and disables BiometricSensorsManager by SensoryType.
 * Each enabled type is expected to get a listener on every sensor of that type and an
 * activeSensors entry keyed by its ordinal. MAGNETIC_FIELD, with no sensor, and LIGHT, with sample
 * rate -1, are expected to get neither. Battery broadcasts and sensor events are expected to reach
 * the DataManager buffers only while their types are on.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.quago.mobile.sdk.QuagoSettings;
import com.quago.mobile.sdk.QuagoSettings.SensoryType;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricSensorsManagerTest {
    private static void battery(Application app, int level) {
        // Sends the level over a scale of 60, then idles the main looper so registered receivers
        // run before the caller asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 60));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablesPresentSensorsOnceRecordsThemAndDisablesEverySensorOfAType() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager ssm = shadowOf(sm);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor accWake = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accWake).setWakeUpFlag(true);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        for (Sensor s : new Sensor[]{acc, accWake, gyro, light}) ssm.addSensor(s);
        QuagoManager manager = new QuagoManager();
        manager.settings = new QuagoSettings("t").setSampleRate(SensoryType.LIGHT, -1);
        BiometricSensorsManager bsm = new BiometricSensorsManager();
        bsm.initialize(app, sm, manager);
        // Readings land in this DataManager; initialized is set directly, as
        // QuagoManager.initialize is not called here.
        DataManager dm = manager.dataManager = new DataManager(bsm, null, manager.settings);
        manager.initialized = true;

        bsm.enableSensors(app, SensoryType.BATTERY, SensoryType.ACCELEROMETER, SensoryType.LIGHT,
                SensoryType.MAGNETIC_FIELD, SensoryType.GYROSCOPE);
        assertTrue(ssm.hasListener(bsm, acc) && ssm.hasListener(bsm, accWake) && ssm.hasListener(bsm, gyro));
        assertFalse(ssm.hasListener(bsm, light));
        assertEquals(Set.of(SensoryType.ACCELEROMETER.ordinal(), SensoryType.GYROSCOPE.ordinal()),
                bsm.activeSensors.keySet());
        // Level 30 of scale 60 is expected to be stored as the percentage 50.
        battery(app, 30);
        assertEquals(50f, dm.batteryBuffer.data[0].data, 0);
        // Sent from the wake-up accelerometer; position 0 means exactly one entry was written, and
        // the third value lands in z.
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accWake)
                .setValues(new float[]{1, 2, 3}).build());
        assertEquals(0, dm.accelerometerBuffer.position);
        assertEquals(3f, dm.accelerometerBuffer.data[0].z, 0);

        bsm.disableSensors(SensoryType.ACCELEROMETER);
        assertFalse(ssm.hasListener(bsm, acc) || ssm.hasListener(bsm, accWake));
        assertTrue(ssm.hasListener(bsm, gyro));
        // an active type is not registered again; a disabled one is
        sm.unregisterListener(bsm, gyro);
        bsm.enableSensors(app, SensoryType.ACCELEROMETER, SensoryType.GYROSCOPE);
        assertTrue(ssm.hasListener(bsm, acc));
        assertFalse(ssm.hasListener(bsm, gyro));

        bsm.disableSensors();
        assertTrue(ssm.getListeners().isEmpty());
        // With every type off the battery receiver no longer writes, so position stays at the 0
        // left by the first broadcast.
        battery(app, 60);
        assertEquals(0, dm.batteryBuffer.position);
        // Quits the manager's sensor thread so it does not keep running after the test.
        bsm.sensorThread.quit();
    }
}
