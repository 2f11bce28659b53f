/*
 * Stand-in for the far end of a USB cable (the host's part, not a rebuild): Robolectric's
 * UsbManager, which keeps each connection it opens so that a test can read what a device got.
 */
package host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(UsbManager.class)
public class ShadowOpenedUsbManager extends ShadowUsbManager {
    public static final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        opened.add(connection);
        return connection;
    }
}
