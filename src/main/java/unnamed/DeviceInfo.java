package unnamed;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * What a segment's payload tells of the device: its id, whether it is rooted or an emulator, its
 * model and, for a segment, the input devices used in it.
 */
public final class DeviceInfo {
    public static final class Device {
        public String deviceId;
        public boolean rooted;
        public boolean emulator;
    }

    public static final class Hardware {
        public String model;
    }

    /** Runs the device checks and applies their results to its DeviceInfo. */
    public final class Detector {
        public void run(DetectionTask task) {
            task.emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                    || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                    || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
            device.emulator = task.emulator;
        }
    }

    public final Device device;
    public final Hardware hardware;
    public final Detector detector;
    public final List<InputDeviceInfo> devices;
    public final List<Integer[]> motionDeviceRows;
    public final List<Integer[]> keyDeviceRows;

    public DeviceInfo(Application application) {
        device = new Device();
        device.deviceId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        hardware = new Hardware();
        hardware.model = Build.MODEL;
        detector = new Detector();
        devices = null;
        motionDeviceRows = null;
        keyDeviceRows = null;
    }

    /** The base's device and hardware with the input devices of one segment and their rows. */
    public DeviceInfo(DeviceInfo base, List<InputDeviceInfo> devices, List<Integer[]> motionDeviceRows, List<Integer[]> keyDeviceRows) {
        device = base.device;
        hardware = base.hardware;
        detector = base.detector;
        this.devices = devices;
        this.motionDeviceRows = motionDeviceRows;
        this.keyDeviceRows = keyDeviceRows;
    }
}
