/*
 * Replacement for the prober of usb-serial-for-android, which no reachable registry serves:
 * only what MainActivity calls, finding CDC-ACM devices through Android's USB host API.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** A driver for each attached device that has a CDC data interface. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // Any CDC data interface matches, whatever the ids, whereas the library's default
                // prober matches known vendor and product ids.
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    drivers.add(new UsbSerialDriver(device, device.getInterface(i)));
                    break;
                }
            }
        }
        return drivers;
    }
}
