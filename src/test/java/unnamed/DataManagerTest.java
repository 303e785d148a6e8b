/*
 * Feeds DataManager hand-built touch, key and lifecycle input and reads its ring buffers back. A
 * second test checks buffer sizes taken from QuagoSettings counts and from the sensors present. In
 * each RingBuffer, position is the index of the newest write, so one write gives 0. Writes wrap
 * round to index 0 when the array is full.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quago.mobile.sdk.QuagoSettings;
import com.quago.mobile.sdk.QuagoSettings.QuagoQueryMaxCount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    // pointer i: id i + 4, x 10 + i, pressure 2 (the first) or 0.5
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i + 4;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = 10 + i;
            c[i].pressure = i == 0 ? 2f : 0.5f;
        }
        // Down time 1, event time 2, precisions 1 and device id 7, which the first test reads back
        // from the stored entry.
        return MotionEvent.obtain(1, 2, action, pointers, p, c, 0, 0, 1, 1, 7, 0, 0, 0);
    }

    @Test
    public void recordsTouchesKeysAndLifeCycleAndWraps() {
        DataManager dm = new DataManager(null, null, new QuagoSettings("t"));
        dm.recordMotionEvent(touch(MotionEvent.ACTION_DOWN, 1));
        dm.recordMotionEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100 /* pointer 1 */, 2));
        dm.recordMotionEvent(touch(MotionEvent.ACTION_MOVE, 3));
        // CANCEL is expected to add no rows, since the rows that follow MOVE's three belong to
        // POINTER_UP and UP.
        dm.recordMotionEvent(touch(MotionEvent.ACTION_CANCEL, 3));
        // 0x200 puts pointer index 2 in the action, so only the pointer with id 6 is recorded.
        dm.recordMotionEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x200, 3));
        dm.recordMotionEvent(touch(MotionEvent.ACTION_UP, 1));
        // Seven rows: one each for DOWN and POINTER_DOWN, three for MOVE, and one each for
        // POINTER_UP and UP. The first pointer's pressure 2 is expected back as 1, and x is 10
        // plus the index, that is, the id plus 6.
        int[] actions = {1, 2, 3, 3, 3, 4, 5};
        int[] ids = {4, 5, 4, 5, 6, 6, 4};
        TouchEntry[] t = dm.motionBuffer.data;
        assertEquals(6, dm.motionBuffer.position);
        for (int i = 0; i < 7; i++) {
            assertEquals(actions[i], t[i].action);
            assertEquals(ids[i], t[i].pointerId);
            assertEquals(6 + ids[i], t[i].x, 0);
            assertEquals(ids[i] == 4 ? 1f : 0.5f, t[i].pressure, 0);
        }
        assertEquals(7, t[0].deviceId);

        dm.recordKeyEvent(new KeyEvent(1, 2, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        dm.recordKeyEvent(new KeyEvent(1, 3, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2));
        dm.recordKeyEvent(null);
        dm.recordKeyEvent(new KeyEvent(1, 4, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0));
        // Only DOWN and UP are expected to be stored, as actions 1 and 2. The ACTION_MULTIPLE
        // event and null leave no row, so the second row has UP's time 4.
        assertEquals(1, dm.keysBuffer.position);
        assertEquals(1, dm.keysBuffer.data[0].action);
        assertEquals(2, dm.keysBuffer.data[1].action);
        assertEquals(4, dm.keysBuffer.data[1].eventTime);

        LifeCycleEntry entry = new LifeCycleEntry();
        entry.event = 1;
        dm.recordLifeCycle(entry);
        // Changing the entry after recording must not alter the stored row, which still reads 1.
        entry.event = 2;
        assertEquals(1, dm.lifeCycleBuffer.data[0].event);
        for (int i = 0; i < 100; i++) dm.recordLifeCycle(entry);
        // 101 writes in all bring position back to 0, so the last write wrapped onto the first
        // slot and holds event 2.
        assertEquals(0, dm.lifeCycleBuffer.position);
        assertEquals(2, dm.lifeCycleBuffer.data[0].event);
    }

    @Test
    public void recordsSensorValuesIntoBuffersSizedBySettings() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT, Sensor.TYPE_STEP_DETECTOR}) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
        BiometricSensorsManager bsm = new BiometricSensorsManager();
        bsm.initialize(RuntimeEnvironment.getApplication(), sm, new QuagoManager());
        DataManager dm = new DataManager(bsm, null, new QuagoSettings("t")
                .setQueryMaxCount(QuagoQueryMaxCount.ACCELEROMETER, 300)
                .setQueryMaxCount(QuagoQueryMaxCount.LIGHT, 10)
                .setQueryMaxCount(QuagoQueryMaxCount.MOTION, 15000));
        // Counts of 300 and 15000 are expected as lengths 600 and 30000, and 10 for LIGHT as 100.
        // No gyroscope sensor was added, so there is no gyroscope buffer.
        assertEquals(600, dm.accelerometerBuffer.data.length);
        assertEquals(100, dm.lightBuffer.data.length);
        assertEquals(30000, dm.motionBuffer.data.length);
        assertNull(dm.gyroscopeBuffer);

        dm.recordVector(dm.accelerometerBuffer, 1, 2, 3);
        dm.recordValue(dm.lightBuffer, 4);
        dm.recordTimestamp(dm.stepDetectorBuffer);
        // Robolectric's clock does not move by itself, so this equals the uptime the three entries
        // were stamped with.
        long now = SystemClock.uptimeMillis();
        VectorEntry v = dm.accelerometerBuffer.data[0];
        assertArrayEquals(new float[]{now, 1, 2, 3, now, 4}, new float[]{v.timestamp, v.x, v.y, v.z,
                dm.lightBuffer.data[0].timestamp, dm.lightBuffer.data[0].data}, 0);
        assertEquals(now, dm.stepDetectorBuffer.data[0].timestamp);
        bsm.sensorThread.quit();
    }
}
