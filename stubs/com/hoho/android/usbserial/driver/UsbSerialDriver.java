/*
 * Replacement for the driver of usb-serial-for-android, which no reachable registry serves: a
 * CDC-ACM device with its one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbInterface dataInterface) {
        this.device = device;
        // Always exactly one port here; the library's drivers can give several ports on multi-port
        // chips.
        ports = Collections.singletonList(new UsbSerialPort(dataInterface));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
