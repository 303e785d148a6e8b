/*
 * Each test adds the sensors it wants to Robolectric's SensorManager, then initializes a new
 * QuagoManager whose settings callback keeps segment headers. It uses drain to wait on the
 * manager's handler thread before asserting. Calls on a manager that was never initialized or has
 * been released are expected to be ignored without error. A second initialize is expected to leave
 * the first session in place, and a throw on the manager's thread is expected to be logged.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.quago.mobile.sdk.QuagoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** QuagoManager as an app starts it: initialize, sensor readings, display checks, init and release. */
@RunWith(RobolectricTestRunner.class)
public class QuagoManagerTest {
    /**
     * Nine sensor type values; start adds one shadow sensor for each value it is given.
     */
    private static final int[] ALL = {1, 2, 4, 5, 6, 8, 13, 18, 20};
    /**
     * Only the header of each segment the callback receives is kept.
     */
    private final List<String> headers = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    private QuagoSettings settings() {
        return new QuagoSettings("token").setForceActivateAllSensors(true).setCallback((h, p) -> headers.add(h));
    }

    private QuagoManager start(QuagoSettings settings, int... types) {
        // Sensors must be in the shadow SensorManager before initialize, since buffers are made
        // only for sensors present then.
        for (int type : types) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        QuagoManager manager = new QuagoManager();
        manager.initialize(activity, app, settings);
        return manager;
    }

    /** Waits until the manager's thread has handled what was sent before (a release does not remove this). */
    private static void drain(QuagoManager manager) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A fresh Handler on the manager's looper, so the countdown runs after everything queued
        // there before it.
        new Handler(manager.handlerThread.getLooper()).post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static SensorEvent event(int type) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(new float[]{1, 2, 3}).build();
    }

    @Test
    public void initializeStartsTheSessionOnce() throws Exception {
        // Version fields are set on Robolectric's package info before start so initialize can read
        // them back.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.5";
        info.setLongVersionCode(42);
        QuagoManager m = start(settings(), ALL);
        drain(m);
        assertEquals("com.lorlatro.animalkingdomraid", m.packageName);
        assertEquals("2.5", m.versionName);
        assertEquals(42, m.versionCode);
        assertNotNull(m.dataManager.accelerometerBuffer);
        assertNotNull(m.dataManager.stepDetectorBuffer);
        assertTrue(m.handlerThread.isAlive());
        assertTrue(m.handlerThread.getUncaughtExceptionHandler() instanceof CrashLogHandler);
        // InputManagerGlobal is reached by reflection; findInputDeviceListenerLocked gives an
        // index of 0 or more only for a registered listener.
        Object inputs = ReflectionHelpers.callStaticMethod(Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance");
        assertTrue((int) ReflectionHelpers.callInstanceMethod(inputs, "findInputDeviceListenerLocked",
                ClassParameter.from(InputManager.InputDeviceListener.class, m.inputDeviceListener)) >= 0);
        // Initialize already stored one display state, at index 0.
        assertEquals(0, m.dataManager.resolutionBuffer.position);
        assertTrue(m.dataManager.resolutionBuffer.data[0].width > 0);
        for (Sensor s : sensors.getSensorList(Sensor.TYPE_ALL)) assertTrue(shadowOf(sensors).hasListener(m.sensoryManager, s));
        // One entry per type in ALL, each having one sensor.
        assertEquals(9, m.sensoryManager.activeSensors.size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).get(0) instanceof BatteryReceiver);
        assertEquals(1, headers.size());
        assertTrue(headers.get(0), headers.get(0).contains("\"seg_name\":\"INIT\""));

        ManagerHandler handler = m.handler;
        // A second initialize, even with null settings, must keep the handler and send no second
        // INIT, while the same call on a fresh manager throws.
        m.initialize(activity, app, null);
        drain(m);
        assertSame(handler, m.handler);
        assertEquals(1, headers.size());
        assertThrows(NullPointerException.class, () -> new QuagoManager().initialize(activity, app, null));
    }

    @Test
    public void sensorReadingsGoToTheirBuffers() {
        // A manager that was never initialized must take a reading without throwing.
        new QuagoManager().onSensorChanged(event(1));
        QuagoManager m = start(settings(), 1, 2, 4, 5, 8, 13, 18, 20);
        // Readings come for every type in ALL and for TYPE_GRAVITY, though not all have a sensor
        // or buffer. Each buffer checked then holds one entry at index 0: vector buffers with the
        // third value 3 as z, and scalar buffers with the first value 1.
        for (int type : new int[]{1, 2, 4, 5, 6, 8, 13, 18, 20, Sensor.TYPE_GRAVITY}) m.onSensorChanged(event(type));
        DataManager d = m.dataManager;
        assertNull(d.pressureBuffer);
        for (RingBuffer<VectorEntry> b : Arrays.asList(d.accelerometerBuffer, d.magneticFieldBuffer, d.gyroscopeBuffer, d.geomagneticBuffer)) {
            assertEquals(b.tag, 0, b.position);
            assertEquals(b.tag, 3f, b.data[0].z, 0);
        }
        for (RingBuffer<ScalarEntry> b : Arrays.asList(d.lightBuffer, d.proximityBuffer, d.ambientTemperatureBuffer)) {
            assertEquals(b.tag, 0, b.position);
            assertEquals(b.tag, 1f, b.data[0].data, 0);
        }
        assertEquals(0, d.stepDetectorBuffer.position);
        assertEquals(SystemClock.uptimeMillis(), d.stepDetectorBuffer.data[0].timestamp);
    }

    @Test
    public void checkResolutionRecordsEachChangeOnce() {
        // Checking an uninitialized manager must not throw.
        new QuagoManager().checkResolution(activity);
        QuagoManager m = start(settings());
        RingBuffer<DisplayInfo> b = m.dataManager.resolutionBuffer;
        m.checkResolution(activity);
        // The display is unchanged, so no second row. After the width change the first check
        // writes index 1, and the next, seeing the same display, writes nothing.
        assertEquals(0, b.position);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1234);
        m.checkResolution(activity);
        m.checkResolution(activity);
        assertEquals(1, b.position);
        assertEquals(1234, b.data[1].actualWidth);
    }

    @Test
    public void initMessageAppliesChecksAndPreferences() throws Exception {
        // With this build fingerprint the device is expected to be flagged as an emulator.
        ShadowBuild.setFingerprint("generic/sdk/x");
        QuagoManager m = start(settings());
        drain(m);
        assertTrue(m.deviceInfo.device.emulator);
        assertTrue(m.isNew);
        // Message 16 is expected to be pending after start here, and absent for the manager
        // started with both segments off.
        assertTrue(m.handler.hasMessages(16));

        m.deviceInfo.device.rooted = true;
        app.getSharedPreferences("Quago_temp_shared_preferences", 0).edit().putBoolean("touch_checked", true).commit();
        // Sending 1 again, after rooted was set by hand and touch_checked written to preferences,
        // is expected to recompute rooted as false and turn isNew off.
        m.handler.sendEmptyMessage(1);
        drain(m);
        assertFalse(m.deviceInfo.device.rooted);
        assertFalse(m.isNew);

        QuagoManager quiet = start(settings().setTouchSegmentDisabled(true).setInitSegmentDisabled(true));
        drain(quiet);
        assertFalse(quiet.handler.hasMessages(16));
        // Still only the first manager's INIT: the quiet manager sends none.
        assertEquals(1, headers.size());
    }

    @Test
    public void releaseIgnoresLaterInput() throws Exception {
        QuagoManager m = start(settings(), 1);
        // After 11, a Segment sent with 14 produces no header beyond the INIT, and message 16 is
        // no longer pending.
        m.handler.sendEmptyMessage(11);
        drain(m);
        m.handler.sendMessage(Message.obtain(m.handler, 14, new Segment("ID", m.deviceInfo, null)));
        drain(m);
        assertEquals(1, headers.size());
        assertFalse(m.handler.hasMessages(16));
        m.onSensorChanged(event(1));
        // Position -1 means the buffer was never written, so the reading was dropped.
        assertEquals(-1, m.dataManager.accelerometerBuffer.position);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1234);
        m.checkResolution(activity);
        // The width change is not recorded either; position stays at the 0 from initialize.
        assertEquals(0, m.dataManager.resolutionBuffer.position);
    }

    @Test
    public void crashOnManagerThreadIsLogged() throws Exception {
        QuagoManager m = start(settings());
        m.handler.post(() -> {
            throw new IllegalStateException("boom");
        });
        // The exception ends the handler thread, so join returns once it has been handled. A
        // warning and an error carrying the message are expected under the QuagoManager tag.
        m.handlerThread.join(5000);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QuagoManager");
        assertTrue(logs.stream().anyMatch(l -> l.type == Log.WARN && l.msg.contains("QuagoManager")));
        assertTrue(logs.stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("boom")));
    }
}
