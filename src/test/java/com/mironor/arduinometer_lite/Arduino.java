/*
 * Stand-in for the Arduino board (a device is not rebuilt): a USB device with a CDC data interface,
 * attached to Robolectric's UsbManager, that sends the frames MainActivity reads. It also does the
 * host's part for the beep, which Robolectric's MediaPlayer only plays once its media is known.
 */
package com.mironor.arduinometer_lite;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

class Arduino {

    static void attach() {
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "Arduino", "Uno", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.mironor.arduinometer_lite/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** One frame as the app reads it: "Start", then channel 0's slot with the count, padded to 150 bytes. */
    static void send(MainActivity app, int count) {
        byte[] frame = new byte[150];
        System.arraycopy("Start".getBytes(), 0, frame, 0, 5);
        frame[5] = (byte) (count >> 8);
        frame[6] = (byte) count;
        UsbDeviceConnection connection = ReflectionHelpers.getField(app, "connection");
        shadowOf(connection).writeIncomingData(frame);
    }
}
