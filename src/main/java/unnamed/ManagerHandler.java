/*
 * Runs segment bookkeeping on one looper thread: posted messages begin, end and track segments,
 * set ids and key values, swap the app token and run a touch check, all by changing fields held on
 * the shared manager. The manager holds two slots, a current segment for begin and end calls and a
 * tracking segment that a periodic check keeps cutting into pieces by duration or motion count;
 * both share one counter and one maximum. Whenever a segment closes, sendSegment walks the
 * recorded motion, key and sensor buffers over its time range and builds a payload. The payload
 * goes either as JSON strings to a configured callback or, gzipped and Base64-encoded, in a
 * request posted to the sender's own handler.
 */
package unnamed;

import static unnamed.QuagoManager.logger;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.quago.mobile.sdk.QuagoSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Work reached through handleMessage runs one message at a time on the thread of the looper passed
 * in, so segment fields on the manager change in the order the messages were posted.
 */
public final class ManagerHandler extends Handler
{
    /**
     * Shared holder of settings, the current and tracking segments, the segment counter and its
     * two latches, the data buffers and the sender; the code here reads and writes these fields
     * without any locking of its own.
     */
    public final QuagoManager manager;

    public ManagerHandler(Looper looper, QuagoManager manager)
    {
        // The looper given here decides which thread handleMessage and the delayed tracking and
        // touch checks run on.
        super(looper);
        this.manager = manager;
    }

    /**
     * Opens a new current segment after sending any open one, unless the shared maximum is used
     * up; start times and index are stamped here, not when the segment object was built.
     */
    public final void beginSegment(Segment segment)
    {
        // Once the maximum has been passed, this latch makes every later begin return at once,
        // until an app-token change resets the counter and the latch.
        if (manager.maxSegmentsReached) {
            logger.info("Handler", "MaxSegment of %s reached!", manager.settings.getMaxSegments());
            return;
        }
        // Both clocks are read once and reused, so the previous segment's end and this segment's
        // start are the same instant and no sample falls between them.
        final long timeMillis = System.currentTimeMillis();
        final long uptimeMillis = SystemClock.uptimeMillis();

        // The counter rises before the limit test, so with a maximum of 3 the begins numbered 1, 2
        // and 3 go through and the fourth sees 3 < 4, closes any open segment and sets the latch.
        manager.segmentCounter++;
        // A negative maximum such as -1 switches the limit off; a maximum of 0 trips it on the
        // very first begin, since 0 < 1.
        if (manager.settings.getMaxSegments() > -1 &&
            manager.settings.getMaxSegments() < manager.segmentCounter)
        {
            if (manager.currentSegment != null) {
                logger.info("Handler", "Ending last segment");
                // The open segment closes with end reason 2 in mode 2, the pair used for the last
                // segment allowed under the maximum; fresh clock readings are taken because no new
                // segment starts at this instant.
                sendSegment(manager.currentSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 2);
                manager.currentSegment = null;
            }
            logger.info("Handler", "MaxSegment of %s reached!", manager.settings.getMaxSegments());
            manager.maxSegmentsReached = true;
            return;
        }
        if (manager.settings.getMaxSegments() > -1) {
            logger.info("Handler", "SegmentBegin Name = %s [%s/%s]", String.valueOf(segment.name), manager.segmentCounter, manager.settings.getMaxSegments());
        } else {
            logger.info("Handler", "SegmentBegin Name = %s", String.valueOf(segment.name));
        }
        //Send off the previous segment.
        if (manager.currentSegment != null) {
            // Reason 1 marks an ordinary end; the previous segment is sent here instead of through
            // endSegment, and the slot is overwritten right after without a second send.
            sendSegment(manager.currentSegment, timeMillis, uptimeMillis, 1, 2);
        }

        segment.startTimeMillis = timeMillis;
        segment.startUptimeMillis = uptimeMillis;
        // The index is the counter value at begin time; endSegment's last-segment test and the
        // payload's segment count both read it.
        segment.index = manager.segmentCounter;

        manager.currentSegment = segment;
    }

    /**
     * Closes and sends the current segment; its end reason depends on whether its index has
     * reached the maximum.
     */
    public final void endSegment()
    {
        // Calling end with nothing open only logs; this also covers the case where beginSegment
        // refused because the maximum was reached and cleared the slot.
        if (manager.currentSegment == null) {
            //no active segment
            logger.info("Handler", "EndSegment called without an active segment.");
            return;
        }

        int endReason;
        // A segment whose index reached the maximum closes as the last one: with a maximum of 3
        // the segment indexed 3 ends with reason 2, those indexed 1 and 2 with reason 1.
        if (manager.settings.getMaxSegments() > -1 &&
            manager.settings.getMaxSegments() <= manager.currentSegment.index)
        {
            logger.info("Handler", "Ending last segment");
            endReason = 2;
        } else {
            logger.info("Handler", "Segment ended.");
            endReason = 1;
        }

        sendSegment(manager.currentSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), endReason, 2);
        // Clearing the slot makes a second end call take the no-segment branch instead of sending
        // the same segment twice.
        manager.currentSegment = null;
    }

    /**
     * Collects the recorded data within the range of a finished segment and hands the
     * resulting payload to the JSON callback, or otherwise to the network module.
     */
    public final void sendSegment(Segment segment, long currentTimeMillis, long now, int event, int mode)
    {
        // The end times are written onto the segment itself before anything else; the time range
        // built later reads them back, and now bounds every buffer query below.
        segment.endTimeMillis = currentTimeMillis;
        segment.endUptimeMillis = now;
        //Copy Sensory data that is within the range
        final DataManager processor = manager.dataManager;
        final long startUptime = segment.startUptimeMillis;
        final QuagoSettings querySettings = processor.settings;
        // Every list is created empty up front, so each one exists for the row and offset calls
        // further down even when its query adds nothing.
        final SegmentPayload payload = new SegmentPayload();
        payload.lifecycleEvents = new LinkedList<>();
        payload.motionEvents = new LinkedList<>();
        payload.keyEvents = new LinkedList<>();
        payload.accelerometer = new LinkedList<>();
        payload.magneticField = new LinkedList<>();
        payload.gyroscope = new LinkedList<>();
        payload.rotationVector = new LinkedList<>();
        payload.proximity = new LinkedList<>();
        payload.light = new LinkedList<>();
        payload.pressure = new LinkedList<>();
        payload.ambientTemperature = new LinkedList<>();
        payload.stepDetector = new LinkedList<>();
        payload.resolutions = new LinkedList<>();
        payload.battery = new LinkedList<>();

        //Collect the motion samples of the segment, walking back from the newest one
        final RingBuffer<TouchEntry> motionBuffer = processor.motionBuffer;
        final int motionMaxCount = querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.MOTION);
        final LinkedList<TouchEntry> motions = new LinkedList<>();
        // A position of -1 skips the walk entirely, leaving motions empty so the segment's own
        // start and end are used as the motion span below.
        int index = motionBuffer.position;
        if (index != -1) {
            // remaining limits the walk to one full pass: with 5 slots and position 1 the slots
            // read are 1, 0, 4, 3, 2 and then the loop stops.
            int remaining = motionBuffer.data.length;
            // One scratch entry is reused for every read; only entries that pass the filter are
            // copied into fresh objects, so the list never holds the scratch entry or a buffer
            // slot.
            final TouchEntry sample = new TouchEntry();
            // Each action type has its own pair of maps, so the state linkMotion keeps for one
            // type never mixes with another type's.
            final HashMap<Integer, Integer> movePointers = new HashMap<>();
            final HashMap<Integer, TouchEntry> movePrevious = new HashMap<>();
            final HashMap<Integer, Integer> downPointers = new HashMap<>();
            final HashMap<Integer, TouchEntry> downPrevious = new HashMap<>();
            final HashMap<Integer, Integer> pointerDownPointers = new HashMap<>();
            final HashMap<Integer, TouchEntry> pointerDownPrevious = new HashMap<>();
            final HashMap<Integer, Integer> upPointers = new HashMap<>();
            final HashMap<Integer, TouchEntry> upPrevious = new HashMap<>();
            final HashMap<Integer, Integer> pointerUpPointers = new HashMap<>();
            final HashMap<Integer, TouchEntry> pointerUpPrevious = new HashMap<>();
            // count is the number of motions taken so far; linkMotion may return a changed value,
            // and the row cap is checked against whatever it holds.
            int count = 0;
            while (remaining > 0) {
                // Copying under the slot's own monitor keeps the read consistent with any writer
                // that locks the same slot object.
                synchronized (motionBuffer.data[index]) {
                    motionBuffer.data[index].copyTo(sample);
                }
                //An empty slot ends the buffered data
                if (sample.action == 0) {
                    break;
                }
                final long timestamp = sample.eventTime;
                // Only entries inside the segment's uptime range are kept, and a cap of 0 means no
                // cap; once the cap is reached, older entries are still walked but not taken.
                if (timestamp >= startUptime && timestamp <= now && (motionMaxCount == 0 || count < motionMaxCount)) {
                    final TouchEntry copy = new TouchEntry();
                    sample.copyTo(copy);
                    final MotionAction action = MotionAction.byCode.get(sample.action);
                    switch (action) {
                        case DOWN:
                            count = QueryUtils.linkMotion(downPrevious, downPointers, copy, motions, count, false);
                            break;
                        case UP:
                            count = QueryUtils.linkMotion(upPrevious, upPointers, copy, motions, count, false);
                            break;
                        case MOVE:
                            count = QueryUtils.linkMotion(movePrevious, movePointers, copy, motions, count, true);
                            break;
                        case POINTER_UP:
                            count = QueryUtils.linkMotion(pointerUpPrevious, pointerUpPointers, copy, motions, count, false);
                            break;
                        case POINTER_DOWN:
                            count = QueryUtils.linkMotion(pointerDownPrevious, pointerDownPointers, copy, motions, count, false);
                            break;
                    }
                    // A down or pointer down clears the move-linking
                    // state. Because the walk runs newest to oldest, the next older moves are then
                    // not linked to moves made after that down.
                    if (action == MotionAction.DOWN || action == MotionAction.POINTER_DOWN) {
                        movePrevious.clear();
                        movePointers.clear();
                    }
                    // The entry is added after linkMotion has run, so the list stays newest-first,
                    // and count grows by one per kept entry on top of what linkMotion returned.
                    motions.add(copy);
                    count++;
                }
                // Stepping down with wrap-around moves from the newest slot toward older ones.
                if (--index < 0) {
                    index = motionBuffer.data.length - 1;
                }
                remaining--;
            }
            // Null elements are stripped before the first and last entries are read below, so
            // those reads reach real entries.
            motions.removeAll(Collections.singleton(null));
        }
        //Motions are ordered from newest to oldest
        final long firstMotionTime = motions.isEmpty() ? startUptime : motions.get(motions.size() - 1).eventTime;
        final long lastMotionTime = motions.isEmpty() ? now : motions.get(0).eventTime;

        // Keys begin at the oldest motion but run to the segment's end rather than to the newest
        // motion, so keys entered after the last touch are still included.
        final LinkedList<KeyEntry> keys = QueryUtils.queryKeys(processor.keysBuffer, firstMotionTime, now,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.KEYS));

        //Attach the input devices used within the segment
        try {
            // Without an input-device registry the segment's own device info is passed through
            // unchanged.
            if (processor.inputDevices == null) {
                payload.deviceInfo = segment.deviceInfo;
            } else {
                // Motions and keys are grouped by device id; each stats object is seeded from the
                // first entry seen for that id and then counts every entry with that id.
                final HashMap<Integer, MotionDeviceStats> motionDevices = new HashMap<>();
                final HashMap<Integer, KeyDeviceStats> keyDevices = new HashMap<>();
                for (TouchEntry motion : motions) {
                    MotionDeviceStats stats = motionDevices.get(motion.deviceId);
                    if (stats == null) {
                        stats = new MotionDeviceStats(motion);
                        motionDevices.put(motion.deviceId, stats);
                    }
                    stats.count++;
                }
                for (KeyEntry key : keys) {
                    KeyDeviceStats stats = keyDevices.get(key.deviceId);
                    if (stats == null) {
                        stats = new KeyDeviceStats(key);
                        keyDevices.put(key.deviceId, stats);
                    }
                    stats.count++;
                }
                final LinkedList<InputDeviceInfo> devices = new LinkedList<>();
                final LinkedList<Integer[]> motionDeviceRows = new LinkedList<>();
                final LinkedList<Integer[]> keyDeviceRows = new LinkedList<>();
                for (Map.Entry<Integer, MotionDeviceStats> entry : motionDevices.entrySet()) {
                    final Integer key = entry.getKey();
                    // A device id seen in both motions and keys is looked up once per map and so
                    // added once for each; an id the registry cannot find still gets a row but no
                    // device entry.
                    final InputDeviceInfo device = processor.inputDevices.find(key);
                    if (device != null) {
                        devices.add(device);
                    }
                    final MotionDeviceStats value = entry.getValue();
                    // Motion rows hold device id, source, tool type and count; key rows below hold
                    // the same without the tool type.
                    motionDeviceRows.add(new Integer[] { key, value.source, value.toolType, value.count });
                }
                for (Map.Entry<Integer, KeyDeviceStats> entry : keyDevices.entrySet()) {
                    final Integer key = entry.getKey();
                    final InputDeviceInfo device = processor.inputDevices.find(key);
                    if (device != null) {
                        devices.add(device);
                    }
                    final KeyDeviceStats value = entry.getValue();
                    keyDeviceRows.add(new Integer[] { key, value.source, value.count });
                }
                payload.deviceInfo = new DeviceInfo(segment.deviceInfo, devices, motionDeviceRows, keyDeviceRows);
            }
        } catch (Exception e) {
            // A failure here is only logged; payload.deviceInfo then stays unset and the rest of
            // the payload is still built.
            QueryUtils.logger.error("queryDataSegment-input_devices", e);
        }
        // The server branch later treats the first motion row as the latest, which matches the
        // newest-first order of the motions list.
        QueryUtils.toRows(motions, payload.motionEvents);
        QueryUtils.toRows(keys, payload.keyEvents);

        //Sensors are queried within the motion range, or the full segment range if so configured
        long from;
        long to;
        // Each sensor picks its own range: the full segment when so configured, otherwise the span
        // between oldest and newest motion, which equals the full segment when no motions were
        // kept.
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.ACCELEROMETER)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        // The last argument caps how many samples this query returns; each sensor type reads its
        // own cap from settings.
        QueryUtils.querySensor(processor.accelerometerBuffer, payload.accelerometer, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.ACCELEROMETER));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.MAGNETIC_FIELD)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.magneticFieldBuffer, payload.magneticField, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.MAGNETIC_FIELD));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.GYROSCOPE)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.gyroscopeBuffer, payload.gyroscope, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.GYROSCOPE));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.geomagneticBuffer, payload.rotationVector, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.PROXIMITY)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.proximityBuffer, payload.proximity, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.PROXIMITY));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.LIGHT)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.lightBuffer, payload.light, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.LIGHT));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.PRESSURE)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.pressureBuffer, payload.pressure, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.PRESSURE));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.AMBIENT_TEMPERATURE)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.ambientTemperatureBuffer, payload.ambientTemperature, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.AMBIENT_TEMPERATURE));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.STEP_DETECTOR)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.stepDetectorBuffer, payload.stepDetector, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.STEP_DETECTOR));
        if (querySettings.getSegmentQueryFullRange(QuagoSettings.SensoryType.BATTERY)) {
            from = startUptime;
            to = now;
        } else {
            from = firstMotionTime;
            to = lastMotionTime;
        }
        QueryUtils.querySensor(processor.batteryBuffer, payload.battery, from, to,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.BATTERY));
        // Resolution changes are always read from the segment start to the newest motion, whatever
        // the full-range settings say.
        QueryUtils.querySensor(processor.resolutionBuffer, payload.resolutions, startUptime, lastMotionTime,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.RESOLUTION));
        // Lifecycle events always use the motion span, never the full segment range.
        QueryUtils.querySensor(processor.lifeCycleBuffer, payload.lifecycleEvents, firstMotionTime, lastMotionTime,
            querySettings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.LIFECYCLE));

        //Make timestamps relative to the segment start
        QueryUtils.offsetInputRows(startUptime, payload.motionEvents);
        QueryUtils.offsetInputRows(startUptime, payload.keyEvents);
        QueryUtils.offsetSensorRows(startUptime, payload.lifecycleEvents);
        QueryUtils.offsetSensorRows(startUptime, payload.accelerometer);
        QueryUtils.offsetSensorRows(startUptime, payload.magneticField);
        QueryUtils.offsetSensorRows(startUptime, payload.gyroscope);
        QueryUtils.offsetSensorRows(startUptime, payload.rotationVector);
        QueryUtils.offsetSensorRows(startUptime, payload.proximity);
        QueryUtils.offsetSensorRows(startUptime, payload.light);
        QueryUtils.offsetSensorRows(startUptime, payload.pressure);
        QueryUtils.offsetSensorRows(startUptime, payload.ambientTemperature);
        QueryUtils.offsetSensorRows(startUptime, payload.stepDetector);
        QueryUtils.offsetSensorRows(startUptime, payload.resolutions);
        QueryUtils.offsetSensorRows(startUptime, payload.battery);

        //Adjust key/values of segment
        payload.appToken = manager.settings.getAppToken();
        // Session, package and version fields are read from the manager when the segment is sent,
        // not when it began.
        payload.sessionId = manager.sessionId;
        payload.packageName = manager.packageName;
        payload.appVersion = manager.versionName;
        payload.versionCode = String.valueOf(manager.versionCode);
        payload.sdkVersion = "1.14.0";
        payload.wrapper = manager.settings.getWrapper();
        payload.wrapperVersion = manager.settings.getWrapperVersion();
        // segmentReason carries the end reason from the caller (1 ordinary, 2 last under the
        // maximum, 3 motion amount, 4 duration); mode is 1 for tracking segments and 2 for every
        // other send here.
        payload.segmentReason = event;
        payload.mode = mode;
        payload.flavor = manager.settings.getFlavor().value;
        //Sensors
        if (manager.activeSensors != null) {
            // Slot layout differs from the availability array below: battery has slot 5 only here,
            // so light, gyroscope, magnetic field and accelerometer sit one slot higher here than
            // there, while slots 0 to 4 match.
            final boolean[] accessible = new boolean[10];
            for (QuagoSettings.SensoryType sensor : manager.activeSensors) {
                switch (sensor) {
                    case LIGHT:
                        accessible[6] = true;
                        break;
                    case PRESSURE:
                        accessible[4] = true;
                        break;
                    case PROXIMITY:
                        accessible[3] = true;
                        break;
                    case BATTERY:
                        accessible[5] = true;
                        break;
                    case GYROSCOPE:
                        accessible[7] = true;
                        break;
                    case ACCELEROMETER:
                        accessible[9] = true;
                        break;
                    case STEP_DETECTOR:
                        accessible[2] = true;
                        break;
                    case MAGNETIC_FIELD:
                        accessible[8] = true;
                        break;
                    case AMBIENT_TEMPERATURE:
                        accessible[1] = true;
                        break;
                    case GEOMAGNETIC_ROTATION_VECTOR:
                        accessible[0] = true;
                        break;
                }
            }
            // Reached only when activeSensors is set; otherwise sensorTypes stays unset, and
            // sensorAvailability below likewise stays unset without a sensor list.
            payload.sensorTypes = InputSourceUtils.packBits(accessible);
        }
        //Accessibility
        if (manager.sensoryManager != null) {
            final List<Sensor> sensorList = manager.sensoryManager.sensors;
            if (sensorList != null) {
                //Setup mapping of available Sensors.
                final boolean[] accessibility = new boolean[9];
                // Several sensors of one type set the same slot, and sensor types outside these
                // nine leave the array unchanged.
                for (Sensor sensor : sensorList) {
                    switch (sensor.getType()) {
                        case Sensor.TYPE_ACCELEROMETER:
                            accessibility[8] = true;
                            break;
                        case Sensor.TYPE_PROXIMITY:
                            accessibility[3] = true;
                            break;
                        case Sensor.TYPE_LIGHT:
                            accessibility[5] = true;
                            break;
                        case Sensor.TYPE_PRESSURE:
                            accessibility[4] = true;
                            break;
                        case Sensor.TYPE_GYROSCOPE:
                            accessibility[6] = true;
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            accessibility[7] = true;
                            break;
                        case Sensor.TYPE_AMBIENT_TEMPERATURE:
                            accessibility[1] = true;
                            break;
                        case Sensor.TYPE_STEP_DETECTOR:
                            accessibility[2] = true;
                            break;
                        case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                            accessibility[0] = true;
                            break;
                    }
                }
                payload.sensorAvailability = InputSourceUtils.packBits(accessibility);
            }
        }
        payload.segmentName = segment.name;
        payload.segmentType = segment.type;
        //Set UserId from setUserId()
        payload.userId = segment.userId;
        //If null, set additionalId to the defaultAdditionalId
        if (segment.additionalId == null) {
            //set to defaultAdditionalId
            payload.additionalId = manager.settings.getDefaultAdditionalId();
        } else {
            //set from setAdditionalId()
            payload.additionalId = segment.additionalId;
        }
        // segmentCount is the index stamped at begin, not the live counter, so a segment sent
        // later still reports its own number.
        payload.segmentCount = segment.index;
        payload.keyValues = new ArrayList<>();
        // Each key-value pair becomes a two-element array, in the order the segment's map
        // iterates.
        for (Map.Entry<String, String> keyValue: segment.keyValues.entrySet()) {
            payload.keyValues.add(new String[] { keyValue.getKey(), keyValue.getValue() });
        }

        //Time-range
        payload.timeRange = new TimeRange(
            segment.startTimeMillis,
            segment.endTimeMillis,
            segment.startUptimeMillis - manager.startUptimeMillis,
            segment.endUptimeMillis - manager.startUptimeMillis,
            manager.initTimeMillis
        );

        //Resolution was set.
        if (segment.resolution != null) {
            // Display fields are copied only when the segment carries a resolution; otherwise they
            // stay unset in the payload.
            payload.resolution = new Resolution(segment.resolution.width, segment.resolution.height);
            payload.density = segment.resolution.density;
            payload.densityDpi = segment.resolution.densityDpi;
            payload.xdpi = segment.resolution.xdpi;
            payload.ydpi = segment.resolution.ydpi;
        }
        // isNew is the flag worked out during init from the stored touch marker.
        payload.isNew = manager.isNew;

        // A configured callback replaces the network send: the JSON strings go to the app and
        // nothing is posted to the sender.
        if (manager.settings.getCallback() != null) {
            //Fulfill callback for json
            try {
                // The callback receives a small header map and the full payload, each serialized
                // by the event queue; unlike the server body, this payload is neither compressed
                // nor Base64-encoded.
                final Map<String, Object> commandBody = new HashMap<>();
                commandBody.put("app_token", payload.appToken);
                commandBody.put("platform", 1); //Android platform
                commandBody.put("seg_name", payload.segmentName);
                commandBody.put("seg_count", payload.segmentCount);
                commandBody.put("user_id", payload.userId);
                commandBody.put("additional_id", payload.additionalId);
                commandBody.put("sdk_version_name", payload.sdkVersion);
                commandBody.put("mode", payload.mode);
                manager.settings.getCallback().onJsonSegment(manager.eventQueue.serialize(commandBody), manager.eventQueue.serialize(payload.toJson()));
            } catch (Exception e) {
                logger.error("handleSegmentChange_json_sendoff", e);
            }
        } else {
            //Fulfill default server callback
            try {
                // With no sender the method returns after the whole payload was built, and nothing
                // is sent.
                if (manager.recordSender == null) {
                    logger.warn("handleSegmentChange_server_sendoff", "quagoNetworkModule is null");
                    return;
                }
                final Map<String, Object> commandBody = new HashMap<>();
                commandBody.put("app_token", payload.appToken);
                // Flavor values are compared, so any flavor other than the production one is
                // reported as stage.
                commandBody.put("env", payload.flavor == QuagoSettings.QuagoFlavor.PRODUCTION.value ? "prod" : "stage");
                commandBody.put("sdk_version", payload.sdkVersion);

                //Create field: payload
                final byte[] bytes = manager.eventQueue.serialize(payload.toJson()).getBytes();
                // The JSON text is gzipped in memory; closing the gzip stream writes its trailer,
                // so the buffer is read only after that close, and the later automatic closes have
                // no further effect.
                final byte[] compressed;
                try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    try (final GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
                        gzos.write(bytes);
                        gzos.close();
                        compressed = baos.toByteArray();
                    }
                } catch (IOException e) {
                    // An IOException is rethrown unchecked and logged by the outer catch, so the
                    // segment is not sent at all rather than sent uncompressed.
                    throw new RuntimeException(e);
                }
                // Base64.DEFAULT output breaks lines every 76 characters, so the payload field is
                // a multi-line string inside the body.
                commandBody.put("payload", Base64.encodeToString(compressed, Base64.DEFAULT));

                // Getting Duration of each segment
                long motionDuration = 0;
                // Fewer than two rows leave the duration at 0; with first values 5400 (newest row)
                // and 1200 (oldest row), 4200 is divided by 1000 in integer arithmetic, giving 4.
                int motionSize = payload.motionEvents.size();
                if (motionSize >= 2) {
                    double firstT = payload.motionEvents.get(motionSize - 1)[0];
                    double lastT = payload.motionEvents.get(0)[0];
                    // The rows are in newest-first order, so index 0 holds the latest timestamp
                    // and the duration is the latest less the earliest.
                    motionDuration = (long) (lastT - firstT) / 1000;
                }
                // The segment duration comes from the payload's time range and is divided by 1000
                // with integer division, so 4999 becomes 4.
                long segmentDuration = (payload.timeRange.end - payload.timeRange.start) / 1000;

                commandBody.put("platform", 1); //Android platform
                commandBody.put("user_id", payload.userId);
                // These reads need payload.deviceInfo with its device and hardware parts set; if
                // one is null the exception is logged below and nothing is sent.
                commandBody.put("device_id", payload.deviceInfo.device.deviceId);
                commandBody.put("session_id", payload.sessionId);
                commandBody.put("seg_count", payload.segmentCount);
                commandBody.put("app_version", payload.appVersion);
                commandBody.put("seg_name", payload.segmentName);
                commandBody.put("seg_duration", segmentDuration);

                commandBody.put("cnt_motion", motionSize);
                commandBody.put("motion_duration", motionDuration);
                commandBody.put("model", payload.deviceInfo.hardware.model);
                commandBody.put("is_new", payload.isNew);

                // The request carries the sender's endpoint and the serialized body and is posted
                // as message 1 to the sender's handler, so the network work runs on that handler's
                // thread rather than this one.
                final RecordSender sender = manager.recordSender;
                final String body = manager.eventQueue.serialize(commandBody);
                final SendRequest request = new SendRequest(sender.endpoint, body);
                final Handler senderHandler = sender.handler;
                senderHandler.sendMessage(Message.obtain(senderHandler, 1, request));
            } catch (Exception e) {
                logger.error("handleSegmentChange_server_sendoff", e);
            }
        }
    }

    /**
     * Send Segment specifically for TOUCH event
     */
    public final void handleTouchSegment(Segment segment)
    {
        // End times are read now, while the start comes from the manager's last update time and
        // last ping, so the segment spans from that last recorded ping to this moment.
        final long timeMillis = System.currentTimeMillis();
        final long uptimeMillis = SystemClock.uptimeMillis();
        segment.startTimeMillis = manager.lastUpdateTime;
        segment.startUptimeMillis = manager.lastPing;
        logger.info("Handler", "handle TOUCH Segment");
        // The segment never enters the current slot and the counter is not raised, so it does not
        // affect later begin or end calls.
        sendSegment(segment, timeMillis, uptimeMillis, 1, 2);
    }

    /**
     * Handles Segment Events.
     */
    @SuppressWarnings({"ConstantConditions", "MethodWithMultipleLoops"})
    @Override
    public final void handleMessage(Message msg)
    {
        try {
            // Messages are dropped while the manager is missing, not initialized or released, or
            // without settings; posted calls made in those states are lost with at most a log
            // line.
            if (manager == null) {
                return;
            }
            if (!manager.initialized) {
                return;
            }
            if (manager.settings == null) {
                logger.warn("Handler", "Settings is null");
                return;
            }

            switch (msg.what) {
                case 1: //init
                    logger.info("Handler", "Quago SDK Initialized");
                    logger.info("Handler", "SDK Version = %s, AppToken = %s", "1.14.0", manager.settings.getAppToken());
                    if (manager.settings.getDefaultAdditionalId() != null) {
                        logger.info("Handler", "DefaultAdditionalId = %s", manager.settings.getDefaultAdditionalId());
                    }

                    // Root check, detector run and touch setup all need device info with a
                    // detector; without one, init only logs a warning and no touch check is ever
                    // scheduled.
                    if (manager.deviceInfo != null && manager.deviceInfo.detector != null) {
                        //Check if device is rooted or not
                        try {
                            // Each step has its own try, so a failing root check still lets the
                            // detector and the touch setup run.
                            boolean isRooted = manager.storage.isRooted();
                            manager.deviceInfo.device.rooted = isRooted;
                            logger.debug("Handler-root", "isRooted = %s", isRooted);
                        } catch (Exception e) {
                            logger.error("Handler-root", e);
                        }

                        //apply detector results to deviceInfo, causing task for detection.
                        try {
                            logger.debug("Handler", "QuagoDetector Launched");
                            // The static finish call runs right after the detector call returns,
                            // on this same thread.
                            final DetectionTask task = new DetectionTask();
                            manager.deviceInfo.detector.run(task);
                            DetectionTask.finish();
                            logger.debug("Handler", "QuagoDetector Complete");
                        } catch (Exception e) {
                            logger.error("Handler", e);
                        }

                        try {
                            //shared pref try
                            SharedPreferences sharedPref;
                            Application application = null;
                            // The application comes through a reference that may return null;
                            // without it the preferences cannot be read and isNew defaults to
                            // true.
                            if (manager.applicationRef != null) {
                                application = manager.applicationRef.get();
                            }
                            if (application != null) {
                                sharedPref = application.getApplicationContext().getSharedPreferences(
                                    "Quago_temp_shared_preferences", Context.MODE_PRIVATE);
                            } else {
                                sharedPref = null;
                            }
                            if (sharedPref != null) {
                                // isNew stays true until the touch marker has been written, which
                                // only a touch check that finds a ping does.
                                manager.isNew = !sharedPref.contains("touch_checked");
                            } else {
                                manager.isNew = true;
                                logger.debug("Handler", "sharedPref = null for TouchSegment check.");
                            }
                            logger.debug("Handler", "is_new = %s", manager.isNew);
                            logger.debug("Handler", "isTouchSegmentDisabled = %s", manager.settings.isTouchSegmentDisabled());
                            logger.debug("Handler", "getTouchSegmentDurationMillis = %s", manager.settings.getTouchSegmentDurationMillis());

                            //send handler to check if there are touch motions after x seconds have passed
                            if (!manager.settings.isTouchSegmentDisabled()) {
                                // The first touch check runs after the configured delay; it then
                                // reposts itself until a ping is seen.
                                sendEmptyMessageDelayed(16, manager.settings.getTouchSegmentDurationMillis()); // x seconds
                            }
                        } catch (Exception e) {
                            logger.error("Handler", e);
                        }
                    } else {
                        logger.warn("Handler", "QuagoMetaData failed to initialize!");
                    }
                    break;

                case 11: //release
                    logger.debug("Handler", "ON_RELEASE");
                    // Clearing initialized makes the guard above drop every later message, and
                    // removing all callbacks and messages cancels pending tracking and touch
                    // checks.
                    manager.initialized = false;
                    removeCallbacksAndMessages(null);
                    break;

                case 5: //begin segment
                    // msg.obj must be a Segment for messages 5 and 14; any other object makes the
                    // cast throw, which the outer catch only logs.
                    beginSegment((Segment) msg.obj);
                    break;

                case 6: //end segment
                    endSegment();
                    break;

                case 14: //begin and immediately end a segment
                    // Ending right after the begin sends any previously open segment with reason 1
                    // and then the new one with almost no duration; if the maximum blocks the
                    // begin, the end finds no segment and only logs.
                    beginSegment((Segment) msg.obj);
                    endSegment();
                    break;

                case 7: //begin tracking
                    // Once tracking has passed the maximum, this latch ignores every later begin
                    // of tracking, until an app-token change resets it.
                    if (manager.maxTrackingReached) {
                        logger.info("Handler", "MaxTrackingSegment of %s reached!", manager.settings.getMaxSegments());
                        break;
                    }
                    // Only one tracking segment can be open; a second begin is ignored and its
                    // segment object is discarded.
                    if (manager.trackingSegment != null) {
                        logger.notice("Handler", "beginTracking() was called while already tracking, ignoring call!");
                        break;
                    }
                    //Tracking is limited to one segment at time.

                    Segment segment = (Segment) msg.obj;
                    // The counter here is the same one plain segments use, so begins of both kinds
                    // draw on one shared maximum.
                    final long beginTimeMillis = System.currentTimeMillis();
                    final long beginUptimeMillis = SystemClock.uptimeMillis();

                    manager.segmentCounter++;
                    if (manager.settings.getMaxSegments() > -1 &&
                        manager.settings.getMaxSegments() < manager.segmentCounter)
                    {
                        if (manager.trackingSegment != null) {
                            logger.info("Handler", "Ending Tracking last segment");
                            sendSegment(manager.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 1);
                            manager.trackingSegment = null;
                        }
                        logger.info("Handler", "MaxTrackingSegment of %s reached!", manager.settings.getMaxSegments());
                        manager.maxTrackingReached = true;
                        break;
                    }
                    if (manager.settings.getMaxSegments() > -1) {
                        if (segment.userId == null) {
                            logger.info("Handler", "Begin Tracking [%s/%s]", manager.segmentCounter, manager.settings.getMaxSegments());
                        } else {
                            logger.info("Handler", "Begin Tracking userId = %s [%s/%s]", segment.userId, manager.segmentCounter, manager.settings.getMaxSegments());
                        }
                    } else {
                        if (segment.userId == null) {
                            logger.info("Handler", "Begin Tracking");
                        } else {
                            logger.info("Handler", "Begin Tracking userId = %s", segment.userId);
                        }
                    }

                    // begin stamps the start times on the segment; the index feeds the
                    // last-segment test when tracking ends.
                    segment.begin(beginTimeMillis, beginUptimeMillis);
                    segment.index = manager.segmentCounter;
                    manager.trackingSegment = segment;

                    //Begin periodic checks of the tracking conditions
                    Message message = Message.obtain(this, 8);
                    // The first check runs one interval after begin; each check then schedules the
                    // next, until end tracking removes them or a check finds the slot empty.
                    sendMessageDelayed(message, manager.settings.getAutoMotionIntervalMillis());

                    //Check for change in UserId.
                    if (segment.userId != null &&
                        (manager.lastUserId == null || !manager.lastUserId.equals(segment.userId)))
                    {
                        //userId changed
                        manager.lastUserId = segment.userId;
                        //Send off a segment for the new UserId based on the current deviceInfo state.
                        Segment changeSegment = new Segment("USERID", manager.lastUserId,
                            manager.dataQueue.next(), manager.deviceInfo, new DisplayInfo(manager.lastDisplayInfo));
                        // A user id different from the last one seen also sends a separate USERID
                        // segment at once with reason 1 and mode 2, its start and end the same
                        // instant, without raising the counter.
                        long begTimeMillis = System.currentTimeMillis();
                        long begUptimeMillis = SystemClock.uptimeMillis();
                        changeSegment.startTimeMillis = begTimeMillis;
                        changeSegment.startUptimeMillis = begUptimeMillis;

                        logger.info("Handler", "handle USERID Segment for UserId = %s", String.valueOf(changeSegment.userId));
                        sendSegment(changeSegment, begTimeMillis, begUptimeMillis, 1, 2);
                    }
                    break;

                case 8: //tracking check
                    logger.verbose("Handler", "TRACKING_CHECK");
                    // A check still pending after end tracking finds the slot empty and stops
                    // without scheduling another.
                    if (manager.trackingSegment == null) {
                        //end tracking has been called, no need to proceed.
                        break;
                    }
                    //(1) check conditions, if reason is 0, skip rest.
                    //(2) Check if Duration Condition has been met.
                    //(3) Check if Amount Condition has been met.
                    //(4) Begin new segment, record information of current state.
                    final long checkTimeMillis = System.currentTimeMillis();
                    // Duration is tested first, so when both conditions hold reason 4 is used and
                    // motions are not counted.
                    final long checkUptimeMillis = SystemClock.uptimeMillis();
                    int reason = 0;

                    //(2) Check if Duration Condition has been met.
                    final long uptimeDiff = checkUptimeMillis - manager.trackingSegment.startUptimeMillis;
                    // With a maximum duration of 60000 ms, a segment that began at uptime 10000 is
                    // cut at the first check at or after uptime 70000.
                    if (uptimeDiff >= manager.settings.getAutoMaxDurationMillis()) {
                        //Duration between begin segment and now.
                        logger.debug("Handler", "Tracking Condition met = Duration");
                        reason = 4;
                    } else if (QueryUtils.countInRange(// (3) Check if Amount Condition has been met.
                        manager.dataManager.motionBuffer, manager.trackingSegment.startUptimeMillis,
                        checkUptimeMillis, manager.settings.getAutoMotionAmount()) >= manager.settings.getAutoMotionAmount())
                    {
                        logger.debug("Handler", "Tracking Condition met = Amount");
                        // The amount test counts buffered motions from the tracking start to now;
                        // the amount is also passed to the count call, and the result must reach
                        // it.
                        reason = 3;
                    }

                    //(4) Begin new segment, record information of current state.
                    if (reason != 0) {
                        // Cutting a piece raises the shared counter here with no maximum test;
                        // only begin and end tracking compare against the maximum.
                        manager.segmentCounter++;
                        // The new piece is built from the old one's name and user id only; key
                        // values and additional id set on the old piece are not passed to it.
                        Segment tSegment = new Segment(manager.trackingSegment.name, manager.trackingSegment.userId,
                            manager.dataQueue.next(), manager.deviceInfo, new DisplayInfo(manager.lastDisplayInfo));
                        tSegment.begin(checkTimeMillis, checkUptimeMillis);
                        tSegment.index = manager.segmentCounter;

                        //sendoff 'trackingSegment',
                        sendSegment(manager.trackingSegment, checkTimeMillis, checkUptimeMillis, reason, 1);
                        // The new piece starts at the same instant the old one ends, so
                        // consecutive pieces share their boundary and no samples are lost between
                        // them.
                        manager.trackingSegment = tSegment;
                    }

                    //Schedule the next check
                    Message tMessage = Message.obtain(this, 8);
                    // Rescheduling happens whether or not a cut was made.
                    sendMessageDelayed(tMessage, manager.settings.getAutoMotionIntervalMillis());

                    break;

                case 9: //end tracking
                    if (manager.trackingSegment == null) {
                        //end tracking called without an active tracking segment.
                        logger.notice("Handler", "End Tracking called without an active tracking segment.");
                        break;
                    }
                    //End any autocheck
                    removeMessages(8);
                    //Send off current segment
                    int endReason;
                    // Same last-segment test as endSegment, applied to the tracking index: with a
                    // maximum of 5 and index 5 the reason is 2.
                    if (manager.settings.getMaxSegments() > -1 &&
                        manager.settings.getMaxSegments() <= manager.trackingSegment.index)
                    {
                        logger.info("Handler", "Ending last tracking segment");
                        endReason = 2;
                    } else {
                        logger.info("Handler", "Segment tracking ended.");
                        endReason = 1;
                    }

                    // Mode 1 marks a tracking segment; clearing the slot lets the next begin
                    // tracking through.
                    sendSegment(manager.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), endReason, 1);
                    manager.trackingSegment = null;
                    break;

                case 10: //set key value
                    logger.debug("Handler", "SET_KEY_VALUE");
                    //Dissect method setKeyValues(key, value) object and apply to either tracking or initial segmentations.
                    boolean initBegun = (manager.currentSegment != null);
                    // A key value goes to every open slot, so when a plain and a tracking segment
                    // are both open, both receive it.
                    boolean tracBegun = (manager.trackingSegment != null);

                    if (!initBegun && !tracBegun) {
                        logger.warn("Handler", "setKeyValue() ignored due to not having an active Segment.");
                        break;
                    }

                    // msg.obj must be a String array holding key then value; a shorter array or
                    // other type throws and is only logged.
                    final String[] keyValue = (String[]) msg.obj;

                    //Apply to currentSegment
                    if (initBegun) {
                        manager.currentSegment.putKeyValue(keyValue[0], keyValue[1]);
                        logger.info("Handler", "KeyValues for Segment %s = [%s,%s]", String.valueOf(manager.currentSegment.getName()), keyValue[0], keyValue[1]);
                    }

                    if (tracBegun) {
                        manager.trackingSegment.putKeyValue(keyValue[0], keyValue[1]);
                        logger.info("Handler", "KeyValues for Tracking Segment = [%s,%s]", keyValue[0], keyValue[1]);
                    }
                    break;

                case 12: //set user id
                    logger.debug("Handler", "SET_USER_ID");
                    //Dissect method setUserId(userId) object and apply to either tracking or initial segmentations.
                    boolean uinitBegun = (manager.currentSegment != null);
                    boolean utracBegun = (manager.trackingSegment != null);
                    // uSetDon records whether the id landed on at least one segment; only then can
                    // a USERID segment follow.
                    boolean uSetDon = false;

                    if (!uinitBegun && !utracBegun) {
                        logger.warn("Handler", "setUserId() ignored due to not having an active Segment.");
                        break;
                    }

                    final Object obj = msg.obj;

                    //If is not of type string, set no value.
                    if (!(obj instanceof String)) {
                        logger.warn("Handler", "userId object must be String");
                        break;
                    }

                    final String userId = (String) msg.obj;

                    //Apply to currentSegment
                    if (uinitBegun) {
                        // The plain segment's user id is always overwritten, even when one was
                        // already set.
                        uSetDon = true;
                        manager.currentSegment.userId = userId;
                        logger.info("Handler", "UserId for Segment %s = %s", String.valueOf(manager.currentSegment.getName()), String.valueOf(manager.currentSegment.userId));
                    }

                    //If there is no userId, set it. Must end and then begin to change userId's
                    if (utracBegun) {
                        // The tracking segment keeps its first user id; changing it needs end
                        // tracking and a new begin tracking.
                        if (manager.trackingSegment.userId == null) {
                            uSetDon = true;
                            manager.trackingSegment.userId = userId;
                            logger.info("Handler", "Set UserId for Tracking Segment = %s", userId);
                        } else {
                            logger.warn("Handler", "UserId was already set, end then begin Tracking with the new UserId.");
                        }
                    }

                    //Check for change in UserId.
                    if (userId != null && uSetDon &&
                        (manager.lastUserId == null || !manager.lastUserId.equals(userId)))
                    {
                        //userId changed
                        manager.lastUserId = userId;
                        //send initial segment with the new states of the event and user id
                        Segment segment2 = new Segment("USERID", userId,
                            manager.dataQueue.next(), manager.deviceInfo, new DisplayInfo(manager.lastDisplayInfo));
                        // An id equal to lastUserId sends nothing extra; otherwise lastUserId
                        // moves to the new id and a USERID segment with equal start and end times
                        // is sent in mode 2.
                        long timeMillis2 = System.currentTimeMillis();
                        long uptimeMillis2 = SystemClock.uptimeMillis();
                        segment2.startTimeMillis = timeMillis2;
                        segment2.startUptimeMillis = uptimeMillis2;

                        logger.info("Handler", "handle USERID Segment for UserId = %s", String.valueOf(segment2.userId));
                        sendSegment(segment2, timeMillis2, uptimeMillis2, 1, 2);
                    }
                    break;

                case 13: //set additional id
                    logger.debug("Handler", "SET_ADDITIONAL_ID");
                    //Dissect method setAdditionalId(utilId) object and apply to either tracking or initial segmentations.
                    boolean addinitBegun = (manager.currentSegment != null);
                    boolean addtracBegun = (manager.trackingSegment != null);

                    if (!addinitBegun && !addtracBegun) {
                        logger.warn("Handler", "setAdditionalId() ignored due to not having an active Segment.");
                        break;
                    }

                    final Object aobj = msg.obj;

                    //If is not of type string, set no value.
                    if (!(aobj instanceof String)) {
                        logger.warn("Handler", "AdditionalId object must be String");
                        break;
                    }

                    final String additionalId = (String) msg.obj;

                    //Apply to currentSegment
                    if (addinitBegun) {
                        // Unlike the user id, the additional id overwrites both slots
                        // unconditionally; a segment left without one takes the settings default
                        // when it is sent.
                        manager.currentSegment.additionalId = additionalId;
                        logger.info("Handler", "AdditionalId for Segment %s = %s", String.valueOf(manager.currentSegment.getName()), manager.currentSegment.additionalId);
                    }

                    //Apply to the tracking segment, replacing any previous value
                    if (addtracBegun) {
                        manager.trackingSegment.additionalId = additionalId;
                        logger.info("Handler", "AdditionalId for Tracking Segment = %s", additionalId);
                    }
                    break;

                case 15: //change app token
                    logger.debug("Handler", "CHANGE_APP_TOKEN");
                    //Check if segments are currently being used.
                    final Object dobj = msg.obj;

                    //If is not of type string, set no value.
                    if (!(dobj instanceof String)) {
                        logger.warn("Handler", "newAppToken object must be String");
                        break;
                    }

                    // The instanceof test above also rejects null, so the token set here is never
                    // null.
                    final String newAppToken = (String) msg.obj;
                    boolean segmentStarted = (manager.currentSegment != null);
                    boolean trackingStarted = (manager.trackingSegment != null);

                    //If an initial and tracking segment is not begun, only then can AppToken be changed.
                    if (!segmentStarted && !trackingStarted) {
                        // The token changes only while no segment of either kind is open, so every
                        // payload built afterwards carries the new token.
                        manager.settings.setAppToken(newAppToken);
                        logger.info("Handler", "AppToken is now changed to = %s", manager.settings.getAppToken());

                        //Reset segmentCounter and the maximum's latches per AppToken change
                        manager.segmentCounter = 0;
                        // With the counter at 0 and both latches cleared, the maximum applies
                        // afresh under the new token.
                        manager.maxSegmentsReached = false;
                        manager.maxTrackingReached = false;
                        logger.debug("Handler", "segmentCounter reset to = %d", manager.segmentCounter);

                        //Check if 'initial segment' flag is disabled, if not, send off new init segment.
                        if (!manager.settings.isInitSegmentDisabled()) {
                            //'settings.isInitSegmentDisabled()' == false
                            Segment iSegment = new Segment(manager.dataQueue.next(),
                                manager.deviceInfo, new DisplayInfo(manager.lastDisplayInfo));

                            //Send off segment
                            beginSegment(iSegment);
                            // The init segment goes through beginSegment and endSegment and takes
                            // counter value 1; with a maximum of 0 the begin trips the latch
                            // instead and nothing is sent.
                            endSegment();
                        }
                    } else {
                        logger.warn("Handler", "changeAppToken() to = %s, ignored due to having an active Segment,\n" +
                            "please call endTracking()/endSegment() before trying to change AppToken.", newAppToken);
                    }
                    break;

                case 16: //touch check
                    logger.verbose("Handler", "TOUCH_CHECK");
                    //check if there have been any motions, if none, handle_touch_check again later.
                    if (manager.lastPing != 0) {
                        //end handler
                        try {
                            // A nonzero lastPing counts as a touch seen: the marker is stored and
                            // a TOUCH segment sent, with no further check scheduled; with no ping
                            // the check reposts itself after the same delay until one appears or
                            // release removes it.
                            SharedPreferences sharedPref;
                            Application application = null;
                            if (manager.applicationRef != null) {
                                application = manager.applicationRef.get();
                            }
                            if (application != null) {
                                sharedPref = application.getApplicationContext().getSharedPreferences(
                                        "Quago_temp_shared_preferences", Context.MODE_PRIVATE);
                            } else {
                                sharedPref = null;
                            }
                            if (sharedPref != null) {
                                // apply writes the preference asynchronously, so the marker is in
                                // memory at once and reaches storage later.
                                sharedPref.edit().putBoolean("touch_checked", true).apply();
                            }
                        } catch (Exception e) {
                            logger.error("Handler", e);
                        }

                        // The TOUCH segment takes lastUserId, which is still null if no user id
                        // has been set.
                        handleTouchSegment(new Segment("TOUCH", manager.lastUserId,
                                manager.dataQueue.next(), manager.deviceInfo, new DisplayInfo(manager.lastDisplayInfo)));
                    } else {
                        //continue to check
                        sendEmptyMessageDelayed(16, manager.settings.getTouchSegmentDurationMillis());
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception raised while handling a message, including failed casts of msg.obj, is
            // logged here, and the looper goes on to the next message.
            logger.error("Handler", e);
        }
    }
}
