/*
 * Sends each UsbDeviceConnection transfer to the SimulatedCamera attached under the connection's
 * device name, looked up on every call.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN wiring for the USB iris camera: replaces Robolectric's UsbDeviceConnection shadow
 * (named in robolectric.properties) and passes the connection's bulk and control transfers to the
 * SimulatedCamera attached at the connection's device. A detached camera fails every transfer.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCameraConnection {
    private static int nextFileDescriptor = 100;

    @RealObject
    private UsbDeviceConnection realConnection;
    private int fileDescriptor = -1;

    private SimulatedCamera camera() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return SimulatedCamera.at(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return camera() != null;
    }

    @Implementation
    protected synchronized int getFileDescriptor() {
        if (fileDescriptor < 0)
            fileDescriptor = nextFileDescriptor++;
        return fileDescriptor;
    }

    /**
     * Does nothing, unlike Android, where close releases the connection and its file descriptor.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is ignored, unlike Android, where it bounds the wait.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimulatedCamera camera = camera();
        if (camera == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
            return camera.bulkIn(buffer, offset, length);
        return camera.bulkOut(buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        SimulatedCamera camera = camera();
        return camera == null ? -1 : camera.control(requestType, request, buffer, length);
    }
}
