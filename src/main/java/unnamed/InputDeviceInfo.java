/*
 * Captures a fixed snapshot of one input device, read once in the constructor: its identifiers,
 * keyboard type, source category, and external and virtual flags.
 */
package unnamed;

import android.os.Build;
import android.view.InputDevice;

public final class InputDeviceInfo {
    public final int deviceId;
    public final String name;
    public final int sourceFlags;          // InputSourceUtils category (not raw sources bitmask)
    public final int keyboardType;
    public final Boolean external;         // tri-state: null = unknown, TRUE, FALSE
    public final Boolean virtual;
    public final int vendorId;
    public final int productId;
    public final int controllerNumber;

    /**
     * The device must not be null; deviceId is taken from the caller, not from the device.
     */
    public InputDeviceInfo(int deviceId, InputDevice device) {
        this.deviceId = deviceId;
        name = device.getName();
        sourceFlags = InputSourceUtils.sourceToCategory(device.getSources());
        keyboardType = device.getKeyboardType();
        external = queryExternal(device);
        virtual = device.isVirtual();
        vendorId = device.getVendorId();
        productId = device.getProductId();
        controllerNumber = device.getControllerNumber();
    }

    /**
     * From Android 10 the public isExternal is called. Earlier releases look it up by reflection,
     * and any failure there, such as a missing method, yields null for unknown.
     */
    public static Boolean queryExternal(InputDevice device) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return device.isExternal();
            return (Boolean) InputDevice.class.getMethod("isExternal").invoke(device);
        } catch (final Exception e) {
            return null;
        }
    }
}
