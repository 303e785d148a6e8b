/*
 * Static conversions of input and flag values into small integer codes; InputDeviceInfo uses them
 * to store a device's sources as one category.
 */
package unnamed;

import android.view.InputDevice;

public abstract class InputSourceUtils {
    /**
     * The first flag becomes the highest bit: packBits(true, false, true) builds 1, 10, 101 and
     * returns 5. Past 64 flags, the earliest ones are shifted out.
     */
    public static long packBits(boolean... bits) {
        long value = 0;
        for (final boolean bit : bits) {
            value = (value << 1) + (bit ? 1 : 0);
        }
        return value;
    }

    /**
     * Levels 1 through 4 pass through unchanged; anything else, including negatives, becomes 0.
     */
    public static int sanitizeLevel(int level) {
        switch (level) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Matches the whole value exactly. A device reporting combined sources, such as keyboard plus
     * dpad bits, falls through to 0, while SOURCE_UNKNOWN maps to 17.
     */
    public static int sourceToCategory(final int sources) {
        // keys are InputDevice source constants
        switch (sources) {
            case InputDevice.SOURCE_UNKNOWN:
                return 17;
            case InputDevice.SOURCE_CLASS_BUTTON:
                return 20;
            case InputDevice.SOURCE_CLASS_POINTER:
                return 16;
            case InputDevice.SOURCE_ANY:
                return 22;
            case InputDevice.SOURCE_CLASS_TRACKBALL:
                return 14;
            case InputDevice.SOURCE_CLASS_POSITION:
                return 15;
            case InputDevice.SOURCE_CLASS_JOYSTICK:
                return 19;
            case InputDevice.SOURCE_CLASS_MASK:
                return 18;
            case InputDevice.SOURCE_KEYBOARD:
                return 9;
            case InputDevice.SOURCE_DPAD:
                return 13;
            case InputDevice.SOURCE_GAMEPAD:
                return 12;
            case InputDevice.SOURCE_TOUCHSCREEN:
                return 2;
            case InputDevice.SOURCE_MOUSE:
                return 8;
            case InputDevice.SOURCE_STYLUS:
                return 5;
            case InputDevice.SOURCE_BLUETOOTH_STYLUS:
                return 21;
            case InputDevice.SOURCE_TRACKBALL:
                return 1;
            case InputDevice.SOURCE_MOUSE_RELATIVE:
                return 7;
            case InputDevice.SOURCE_TOUCHPAD:
                return 3;
            case InputDevice.SOURCE_TOUCH_NAVIGATION:
                return 4;
            case InputDevice.SOURCE_ROTARY_ENCODER:
                return 6;
            case InputDevice.SOURCE_JOYSTICK:
                return 10;
            case InputDevice.SOURCE_HDMI:
                return 11;
        }
        return 0;
    }
}
