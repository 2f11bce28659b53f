/*
 * Replacement for the printer maker's SDK (no registry serves it): finds attached USB printers.
 */
package net.posprinter.utils;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class PosPrinterDev {

    /** The names of the attached devices that have a printer-class interface. */
    public static List<String> GetUsbPathNames(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<String> names = new ArrayList<String>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    names.add(device.getDeviceName());
                    break;
                }
            }
        }
        return names;
    }
}
