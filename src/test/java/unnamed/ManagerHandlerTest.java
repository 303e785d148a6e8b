/*
 * Starts a QuagoManager with a settings callback, puts numbered messages on its handler, and reads
 * back what the callback receives as header and JSON payload pairs. sync posts a latch behind the
 * queued messages. advance first moves Robolectric's clock so delayed handler work falls due,
 * which lets each test assert right after a step. The tests follow ordinary and tracking segments,
 * user ids and key values, app token changes, the touch check, and posting to a record server when
 * no callback is set.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quago.mobile.sdk.QuagoSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagerHandlerTest {
    /**
     * Filled by the settings callback with the header and payload of each segment, in the order
     * they go out; payload and names read it back by index.
     */
    private final List<String[]> sent = Collections.synchronizedList(new ArrayList<>());
    private QuagoManager m;

    private static QuagoSettings settings() {
        // Init and touch segments are off so that only segments a test sends reach the callback,
        // unless the test turns one back on.
        return new QuagoSettings("token").setInitSegmentDisabled(true).setTouchSegmentDisabled(true);
    }

    private QuagoManager start(QuagoSettings s, boolean callback) throws Exception {
        m = new QuagoManager();
        if (callback) s.setCallback((header, payload) -> sent.add(new String[] { header, payload }));
        m.initialize(Robolectric.buildActivity(Activity.class).setup().get(), RuntimeEnvironment.getApplication(), s);
        // Waits for the work initialize queued, such as the INIT segment when it is enabled.
        sync();
        return m;
    }

    /** Waits until the handler has handled everything due. */
    private void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs messages in order, so the countdown runs only after everything already
        // due; if it does not run within 5 seconds the test fails.
        m.handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void send(int what, Object obj) throws Exception {
        m.handler.sendMessage(Message.obtain(m.handler, what, obj));
        sync();
    }

    private Segment seg(String name) {
        return new Segment(name, null, m.dataQueue.next(), m.deviceInfo, new DisplayInfo(m.lastDisplayInfo));
    }

    private void advance(long millis) throws Exception {
        // Robolectric's clock moves only when told, so this is what makes delayed handler work due
        // before sync waits for it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        sync();
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, with one pointer at (10, 20), so touches differ only
        // in action and in time.
        m.onTouchEvent(MotionEvent.obtain(now, now, action, 10, 20, 0));
    }

    private JSONObject payload(int i) throws Exception {
        return new JSONObject(sent.get(i)[1]);
    }

    private String names() throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < sent.size(); i++) {
            JSONObject p = payload(i);
            // Each entry is the name followed directly by segment_reason, so S1 with reason 1
            // reads S11.
            names.append(p.getString("segment_name")).append(p.getInt("segment_reason")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void segmentsEndOnEndOrNextBeginAndStopAtTheMaximum() throws Exception {
        start(settings().setMaxSegments(4), true);
        send(5, seg("S1"));
        // The down comes at the moment S1 is sent, so the down, key and up, at 0, 1000 and 2000 ms
        // after it, are expected as those offsets, newest motion first.
        touch(MotionEvent.ACTION_DOWN);
        advance(1000);
        long now = SystemClock.uptimeMillis();
        m.dataManager.recordKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        m.dataManager.recordValue(m.dataManager.batteryBuffer, 50);
        advance(1000);
        touch(MotionEvent.ACTION_UP);
        advance(1000);
        send(6, null);
        JSONObject p = payload(0);
        JSONArray motions = p.getJSONArray("motion_events");
        assertEquals(2, motions.length());
        assertEquals(2000, motions.getJSONArray(0).getLong(0));
        assertEquals(5, motions.getJSONArray(0).getInt(2));
        assertEquals(0, motions.getJSONArray(1).getLong(0));
        assertEquals(1000, p.getJSONArray("key_events").getJSONArray(0).getLong(0));
        assertEquals(50, p.getJSONArray("battery").getJSONArray(0).getInt(1));
        JSONArray deviceRow = p.getJSONObject("device_info").getJSONArray("motion_device_rows").getJSONArray(0);
        assertEquals(2, deviceRow.getInt(3));
        assertEquals(1, p.getJSONObject("device_info").getJSONArray("key_device_rows").getJSONArray(0).getInt(2));
        JSONObject header = new JSONObject(sent.get(0)[0]);
        assertEquals("S1", header.getString("seg_name"));
        assertEquals(1, header.getInt("seg_count"));
        assertEquals(2, header.getInt("mode"));

        send(5, seg("A"));
        send(14, seg("B"));
        send(5, seg("C"));
        send(5, seg("D"));
        send(5, seg("E"));
        send(6, null);
        // With a maximum of 4 the names stop at four: C carries reason 2 where the others carry 1,
        // and D and E never go out.
        assertEquals("S11 A1 B1 C2", names());
        assertNull(m.currentSegment);
        // Once 15 has carried a new token string, F is sent even though four segments already went
        // out.
        send(15, "second");
        send(5, seg("F"));
        send(6, null);
        assertEquals("S11 A1 B1 C2 F1", names());
    }

    @Test
    public void movesLinkToTheNewerSampleOfTheirPointerUntilADown() throws Exception {
        start(settings(), true);
        send(5, seg("S"));
        // Pointer id 0 every time and no clock advance, so the rows differ only by action and by
        // place in the list.
        for (int action : new int[] { 0, 2, 2, 1, 0, 2, 1 }) touch(action);
        send(6, null);
        JSONArray motions = payload(0).getJSONArray("motion_events");
        StringBuilder links = new StringBuilder();
        for (int i = 0; i < motions.length(); i++) links.append(motions.getJSONArray(i).getInt(12)).append(' ');
        // newest first: up, move, down, up, move, move, down
        assertEquals("-1 -1 -1 0 -1 4 2", links.toString().trim());
    }

    @Test
    public void trackingRollsOverOnDurationAndAmountAndEnds() throws Exception {
        start(settings().setMaxSegments(3), true);
        send(7, seg("T"));
        send(7, seg("U"));
        // A second tracking segment sent while T is open is not taken.
        assertEquals("T", m.trackingSegment.name);
        // After 60 seconds T is expected out with reason 4, and after 500 moves and 5 more
        // seconds, out again with reason 3, under the same name.
        advance(60000);
        assertEquals("T4", names());
        for (int i = 0; i < 500; i++) touch(MotionEvent.ACTION_MOVE);
        advance(5000);
        assertEquals("T4 T3", names());
        send(9, null);
        advance(5000);
        assertEquals("T4 T3 T2", names());
        // Ending tracking with 9 sends T a third time, with reason 2 and mode 1, whereas the
        // segment in the first test had mode 2.
        assertEquals(1, payload(2).getInt("mode"));
        assertNull(m.trackingSegment);
        send(7, seg("V"));
        // The three sent reach the maximum of 3, so V is refused and maxTrackingReached stays set
        // until the token changes and W is taken.
        assertTrue(m.maxTrackingReached);
        assertNull(m.trackingSegment);
        assertEquals(3, sent.size());
        send(15, "second");
        send(7, seg("W"));
        assertEquals("W", m.trackingSegment.name);
    }

    @Test
    public void keyValuesAndIdsReachTheOpenSegments() throws Exception {
        start(settings(), true);
        // With nothing open neither a key value nor a user id is kept: this pair does not reach S
        // or T twice, and lastUserId stays null.
        send(10, new String[] { "k", "v" });
        send(12, "nobody");
        assertNull(m.lastUserId);
        send(5, seg("S"));
        send(7, seg("T"));
        send(10, new String[] { "k", "v" });
        send(13, 5);
        send(13, "extra");
        // The number 7 sent as a user id produces no USERID segment, while each of the two strings
        // produces one.
        send(12, 7);
        send(12, "user1");
        send(12, "user2");
        send(6, null);
        send(9, null);
        assertEquals("USERID1 USERID1 S1 T1", names());
        assertEquals("user1", payload(0).getString("user_id"));
        assertEquals("user2", payload(1).getString("user_id"));
        JSONObject s = payload(2);
        JSONObject t = payload(3);
        // S is expected to carry the latest id, user2, while T keeps user1.
        assertEquals("user2", s.getString("user_id"));
        assertEquals("user1", t.getString("user_id"));
        assertEquals("extra", s.getString("additional_id"));
        assertEquals("extra", t.getString("additional_id"));
        assertEquals("[[\"k\",\"v\"]]", s.getJSONArray("key_values").toString());
        assertEquals("[[\"k\",\"v\"]]", t.getJSONArray("key_values").toString());
    }

    @Test
    public void appTokenChangesOnlyWithoutAnOpenSegment() throws Exception {
        start(settings().setInitSegmentDisabled(false), true);
        assertEquals("INIT1", names());
        send(5, seg("S"));
        // A token change while S is open is ignored, and so is a non-string one after S ends, so
        // the token stays as first set.
        send(15, "blocked");
        send(6, null);
        send(15, 5);
        assertEquals("token", m.settings.getAppToken());
        send(15, "second");
        assertEquals("INIT1 S1 INIT1", names());
        assertEquals("second", payload(2).getString("app_token"));
        // The second INIT carries the new token and segment_count 1, the count having started
        // over.
        assertEquals(1, payload(2).getInt("segment_count"));
        m.settings.setInitSegmentDisabled(true);
        send(5, seg("S2"));
        send(6, null);
        send(15, "third");
        // With INIT off, the third token is taken without sending anything, and segmentCounter is
        // back at 0.
        assertEquals("third", m.settings.getAppToken());
        assertEquals(0, m.segmentCounter);
        assertEquals(4, sent.size());
    }

    @Test
    public void touchCheckSendsATouchSegmentOnceMotionsCame() throws Exception {
        start(settings().setTouchSegmentDisabled(false), true);
        advance(10000);
        // No motion has come in 10 seconds, so nothing is sent.
        assertTrue(sent.isEmpty());
        touch(MotionEvent.ACTION_DOWN);
        // start_offset is expected to equal this lastPing measured from startUptimeMillis.
        long ping = m.lastPing;
        advance(10000);
        assertEquals("TOUCH1", names());
        JSONObject p = payload(0);
        assertTrue(p.getBoolean("is_new"));
        assertEquals(1, p.getJSONArray("motion_events").length());
        assertEquals(ping - m.startUptimeMillis, p.getJSONObject("time_range").getLong("start_offset"));
        // A further 10 seconds sends no second touch segment.
        advance(10000);
        assertEquals(1, sent.size());
        // A second manager in the same app is expected to start with isNew false once the first
        // has sent its touch segment.
        start(settings(), true);
        assertFalse(m.isNew);
    }

    @Test
    public void withoutACallbackSegmentsArePostedToTheRecordServer() throws Exception {
        try (RecordServerStub server = new RecordServerStub()) {
            // With no callback, segments go to the record server; recordSender is replaced by one
            // whose base URL is the RecordServerStub's.
            start(settings(), false);
            RequestConfig config = new RequestConfig();
            config.baseUrl = server.url();
            m.recordSender = new RecordSender(new ApiClient(config));
            send(5, seg("S"));
            touch(MotionEvent.ACTION_DOWN);
            advance(2500);
            touch(MotionEvent.ACTION_UP);
            advance(500);
            send(6, null);
            // Waits up to 10000 for the posted body; header fields sit at its top level, and
            // RecordServerStub.payload pulls out the segment payload.
            String body = server.takeBody(10000);
            assertNotNull(body);
            JSONObject b = new JSONObject(body);
            assertEquals("token", b.getString("app_token"));
            assertEquals("prod", b.getString("env"));
            assertEquals("S", b.getString("seg_name"));
            assertEquals(m.sessionId, b.getString("session_id"));
            assertEquals(2, b.getInt("cnt_motion"));
            // The 2500 ms between down and up is expected as motion_duration 2, with 2 motion
            // events counted.
            assertEquals(2, b.getLong("motion_duration"));
            JSONObject p = new JSONObject(RecordServerStub.payload(body));
            assertEquals("S", p.getString("segment_name"));
            assertEquals(2, p.getJSONArray("motion_events").length());
            assertTrue(sent.isEmpty());
        }
    }
}
