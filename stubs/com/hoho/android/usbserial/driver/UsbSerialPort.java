/*
 * Replacement for the serial port of usb-serial-for-android, which no reachable registry serves:
 * a CDC-ACM port driven through Android's USB host API, with only what MainActivity calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {

    private final UsbInterface dataInterface;
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;

    UsbSerialPort(UsbInterface dataInterface) {
        this.dataInterface = dataInterface;
    }

    /** Claims the data interface and sets up a request on its bulk IN endpoint. */
    public void open(UsbDeviceConnection connection) throws IOException {
        // Only the data interface is claimed, while the library's CDC-ACM port also claims the
        // communication interface.
        if (!connection.claimInterface(dataInterface, true)) throw new IOException("Could not claim the data interface");
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readRequest = new UsbRequest();
                if (!readRequest.initialize(connection, endpoint)) throw new IOException("Could not set up reading");
                this.connection = connection;
                return;
            }
        }
        throw new IOException("No bulk IN endpoint");
    }

    /** CDC SET_LINE_CODING to the communication interface (0); stop bits 1 or 2, parity 0 (none) to 4. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Stop bits 3, the library's code for one and a half, become 0 here (one stop bit), where
        // the library sends 1. The index is always 0, while the library targets the control
        // interface it found.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 5000) < 0)
            throw new IOException("SET_LINE_CODING failed");
    }

    /** CDC-ACM has no request that empties the device's buffers: nothing is dropped, and false says so. */
    public boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
        return false;
    }

    /** Waits for the next bulk IN transfer; requestWait takes no time limit before API 26, so timeout is unused. */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!readRequest.queue(buffer, dest.length) || connection.requestWait() != readRequest)
            throw new IOException("Read failed");
        return buffer.position();
    }

    /** Ends reading, releases the data interface and closes the connection. */
    public void close() throws IOException {
        if (connection == null) throw new IOException("Already closed");
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }
}
