/*
 * Runs two signal recording sessions through QuagoManager, one delivering the finished segment to
 * a JSON callback and one posting it over HTTP to a local record server. Each session initializes
 * a manager, posts a segment named checkout to its handler, feeds a down, move and up touch with
 * accelerometer readings while the Robolectric clock moves forward, then posts message 6. Each
 * handler message is followed by a wait until the handler has run it, so touches reach the manager
 * after the segment message and the test reads the result only after message 6 is handled.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quago.mobile.sdk.QuagoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.ApiClient;
import unnamed.DisplayInfo;
import unnamed.QuagoManager;
import unnamed.RecordSender;
import unnamed.RecordServerStub;
import unnamed.RequestConfig;
import unnamed.Segment;

/** The app's part: start the library, hand it touches and sensor readings, begin and end a segment. */
@RunWith(RobolectricTestRunner.class)
public class SignalsExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private Sensor accelerometer;

    @Test
    public void run() throws Exception {
        // A shadow accelerometer is added to the sensor manager so the library finds one to
        // register with, and sense() can build readings from it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);

        System.out.println("-- with a JSON callback --");
        // A null record url keeps the manager's own record sender; the callback prints the header
        // and payload it receives.
        session(settings().setCallback((header, payload) -> {
            System.out.println("header:  " + header);
            System.out.println("payload: " + payload);
        }), null);

        System.out.println("-- posted to the record server stand-in --");
        // try-with-resources closes the server after its body has been read, even if the session
        // throws.
        try (RecordServerStub server = new RecordServerStub()) {
            session(settings(), server.url());
            String body = server.takeBody(10000);
            System.out.println("body:    " + body);
            System.out.println("payload: " + RecordServerStub.payload(body));
        }
    }

    private static QuagoSettings settings() {
        return new QuagoSettings("example-token").setInitSegmentDisabled(true).setTouchSegmentDisabled(true);
    }

    private void session(QuagoSettings settings, String recordUrl) throws Exception {
        QuagoManager manager = new QuagoManager();
        manager.initialize(Robolectric.buildActivity(Activity.class).setup().get(), app, settings);
        // With a url, the manager's record sender is replaced by one whose client posts to that
        // base url.
        if (recordUrl != null) {
            RequestConfig config = new RequestConfig();
            config.baseUrl = recordUrl;
            manager.recordSender = new RecordSender(new ApiClient(config));
        }
        // The segment gets a fresh UUID from dataQueue and a copy of the manager's last display
        // reading; a null reading gives an empty copy.
        Segment segment = new Segment("checkout", null, manager.dataQueue.next(), manager.deviceInfo,
                new DisplayInfo(manager.lastDisplayInfo));
        // Message 5 carries the segment as its obj.
        manager.handler.sendMessage(Message.obtain(manager.handler, 5, segment));
        idle(manager);
        // All three touches share this down time; the clock moves 1500 ms before the move and 1000
        // ms before the up, so the gesture lasts 2.5 s.
        long down = SystemClock.uptimeMillis();
        manager.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        sense(manager, 0.1f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        long now = SystemClock.uptimeMillis();
        manager.onTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 140, 260, 0));
        sense(manager, 0.3f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        now = SystemClock.uptimeMillis();
        manager.onTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, 150, 270, 0));
        manager.handler.sendEmptyMessage(6);
        idle(manager);
    }

    private void sense(QuagoManager manager, float x) {
        // Readings are x, 9.8, 0.2 with the current elapsed-realtime nanos as timestamp, so they
        // line up with the advanced clock.
        manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { x, 9.8f, 0.2f }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * Posts a countdown behind the messages already queued on the manager's handler and waits for
     * it, so the run goes on once those are handled, or after at most 5 seconds.
     */
    private static void idle(QuagoManager manager) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        manager.handler.post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }
}
