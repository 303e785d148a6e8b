package unnamed;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an InputDeviceInfo for each input device present, by device id: filled with the devices
 * present at creation and kept current as devices are added, changed and removed.
 */
public final class InputDeviceListener implements InputManager.InputDeviceListener {
    public final ConcurrentHashMap<Integer, InputDeviceInfo> devices = new ConcurrentHashMap<>();
    private final InputManager inputManager;

    public InputDeviceListener(InputManager inputManager) {
        this.inputManager = inputManager;
        for (int id : inputManager.getInputDeviceIds()) {
            onInputDeviceAdded(id);
        }
    }

    /** The device with this id, or null. */
    public InputDeviceInfo find(int id) {
        return devices.get(id);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (device != null) devices.put(deviceId, new InputDeviceInfo(deviceId, device));
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        onInputDeviceAdded(deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        devices.remove(deviceId);
    }
}
