/*
 * Checks that InputDeviceListener loads the devices InputManager already knows when it is built.
 * It then adds a device on onInputDeviceAdded and forgets one on onInputDeviceRemoved, with find
 * returning null for an id it no longer holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceListenerTest {
    @Test
    public void keepsEachDeviceThatComesAndDropsItWhenItGoes() {
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        ShadowInputManager shadow = shadowOf(im);
        shadow.addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setName("keys").build());
        InputDeviceListener listener = new InputDeviceListener(im);
        assertEquals("keys", listener.find(5).name);

        shadow.addInputDevice(InputDeviceBuilder.newBuilder().setId(6).setName("pad").setVendorId(7).build());
        // The shadow gains the device first, so the listener can read its vendor id when told of
        // the id.
        listener.onInputDeviceAdded(6);
        assertEquals(7, listener.find(6).vendorId);
        shadow.removeInputDevice(5);
        // Removing device 5 must leave device 6's entry intact.
        listener.onInputDeviceRemoved(5);
        assertNull(listener.find(5));
        assertEquals("pad", listener.find(6).name);
    }
}
