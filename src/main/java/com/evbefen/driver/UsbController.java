/*
 * Drives supported USB devices through Android's UsbManager: it lists attached devices, opens one
 * chosen by name, and moves bytes over its bulk endpoints or through control requests. A scan
 * fills three parallel lists (device paths, display names, product ids); opening a name looks up
 * its stored path, checks permission, opens a connection and claims interface 0. The connection
 * and its bulk IN and OUT endpoints go into the slot whose number equals the name's list position.
 * The connection's file descriptor then serves as the handle that read, write, ioclt and the close
 * methods map back to a slot before handleCommand does the work. A scan must come before opening,
 * since names are only matched against the last scan, and every transfer stages its bytes in one
 * shared buffer.
 */
package com.evbefen.driver;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.evbefen.iddk.android.IddkResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("DefaultLocale")
public class UsbController {
    private Context mApplicationContext = null;
    private UsbManager mUsbManager = null;
    private UsbNotification mNotification = null;

    /**
     * Slot arrays, all indexed by the same slot number: a slot counts as open when conn holds a
     * connection, and mEpIN/mEpOUT hold the bulk endpoints found for it.
     */
    private UsbEndpoint[] mEpIN = null;
    private UsbEndpoint[] mEpOUT = null;
    private UsbDeviceConnection[] conn = null;
    /**
     * Rebuilt by every scan; entry i of each list describes the same device, and openDevice uses
     * that i as the device's slot number.
     */
    private ArrayList<String> devicePaths = null;
    private ArrayList<String> deviceNames = null;
    private ArrayList<Integer> deviceProductIds = null;

    /**
     * Length of the slot arrays, so slot numbers run from 0 to 15.
     */
    private final static int USB_MAX_DEVICES = 16;
    private final static int USB_DEFAULT_READ_TIMEOUT = 10000; //ms
    private final static int USB_DEFAULT_WRITE_TIMEOUT = 10000; //ms
    private final static int USB_CONTROL_GET_TIMEOUT = 5000; //ms

    /**
     * Read timeout in milliseconds for every bulk read; ioctl code 16 replaces it.
     */
    private int mReadTimeout = USB_DEFAULT_READ_TIMEOUT;

    /**
     * Staging buffer for every bulk transfer on every slot: reads request at most
     * USB_MAX_TRANSFER_SIZE bytes at a time, writes at most the OUT endpoint's max packet size.
     */
    private byte[] mIOData = null;
    private final static int USB_MAX_TRANSFER_SIZE = 16384;

    /**
     * Decides whether openDevice asks the user for access to a device that lacks permission; a
     * scan asks for every supported device without permission regardless of this flag.
     */
    private boolean requestPermission = true;

    /**
     * Reports the read timeout in whole seconds, cut to a byte: the default 10000 ms gives 10, and
     * after ioctl code 16 with data[0] = 5 it gives 5.
     */
    public byte getReadTimeout() {
        return (byte) (mReadTimeout / 1000);
    }

    // Other Variables ==========================================================================
    private static final String ACTION_USB_PERMISSION = "com.evbefen.driver.USB_PERMISSION";


    // Define Methods ===========================================================================
    public UsbController(Context context, boolean requestPermission) {

        // The buffer, manager, lists and slot arrays are set up once here and reused by every scan
        // and open; UsbLog.clearFile empties today's log only when logging is enabled.
        mIOData = new byte[USB_MAX_TRANSFER_SIZE];
        mApplicationContext = context;
        mUsbManager = (UsbManager) mApplicationContext.getSystemService(Context.USB_SERVICE);
        UsbLog.clearFile();
        devicePaths = new ArrayList<String>();
        deviceNames = new ArrayList<String>();
        deviceProductIds = new ArrayList<Integer>();
        this.requestPermission = requestPermission;
        mNotification = UsbNotification.getInstance(context);
        conn = new UsbDeviceConnection[USB_MAX_DEVICES];
        mEpIN = new UsbEndpoint[USB_MAX_DEVICES];
        mEpOUT = new UsbEndpoint[USB_MAX_DEVICES];
        int i;
        for (i = 0; i < USB_MAX_DEVICES; i++) {
            conn[i] = null;
            mEpIN[i] = null;
            mEpOUT[i] = null;
        }

        // Pending broadcast passed with the permission requests a scan makes; its action is not
        // ACTION_USB_PERMISSION, so the receiver that openDevice registers does not handle these
        // replies.
        Intent it = new Intent("EVBEFEN_USB_PERMISSION");
        mPermissionIntent = PendingIntent.getBroadcast(mApplicationContext, 0, it, 0);
    }

    /**
     * Write data to device
     *
     * @param mDataObject: data to be sent
     * @param deviceHandle
     * @return <br>
     * error if less than 0
     * <li>On success, total number of bytes has been written
     */
    public int write(UsbDataObject mDataObject, int deviceHandle) {
        // Returns -1 for a missing object or array, or for a handle that matches no open slot;
        // otherwise command 34 sends mDataObject.length bytes and gives back that length, or -3
        // when a bulk transfer fails.
        if (mDataObject == null)
            return -1;
        if (mDataObject.data == null)
            return -1;
        int devIndex = getDeviceIndex(deviceHandle);
        if (devIndex < 0)
            return -1;

        return handleCommand(mDataObject, 34, -1, getDeviceIndex(deviceHandle));
    }

    /**
     * Read data from device
     *
     * @param mDataObject  <br> <b>mDataObject.data must contain a valid byte array with size > 0</b><br>
     * @param deviceHandle
     * @return <br>error if less than 0
     * <li>On success, total number of bytes has been read
     */
    public int read(UsbDataObject mDataObject, int deviceHandle) {
        // Only the object and handle are checked here; mDataObject.data must already hold at least
        // mDataObject.length bytes, since received bytes are copied into it at offsets up to that
        // length, and a failed bulk transfer gives -2.
        if (mDataObject == null)
            return -1;
        int devIndex = getDeviceIndex(deviceHandle);
        if (devIndex < 0)
            return -1;

        return handleCommand(mDataObject, 33, -1, getDeviceIndex(deviceHandle));
    }

    /**
     * Send an IOCTL command to Evbefen lisc device 
     * @param code: ioclt code
     * @param mDataObject  <br> <b>mDataObject.data must contain a valid byte array with size > 0</b><br>
     * @param deviceHandle
     * @return
     */
    @SuppressLint("DefaultLocale")
    public int ioclt(int code, UsbDataObject mDataObject, int deviceHandle) {
        // Command 32 hands the code to handleCommand's switch; codes 16, 20, 224 and 225 use
        // mDataObject.data, which needs at least one byte for 16 and four for the others.
        if (mDataObject == null)
            return -1;

        int devIndex = getDeviceIndex(deviceHandle);
        if (devIndex < 0)
            return -1;

        int ret = handleCommand(mDataObject, 32, code, getDeviceIndex(deviceHandle));
        // Results of zero or below are logged; codes 16, 17 and 21 always end with 0, so every
        // call with them is logged too.
        if (ret <= 0)
            UsbLog.writeToFile(String.format("ioctl(code = %d) failed. %s", code, new IddkResult(ret).toString()), UsbLog.LEVEL_DRIVER);
       return ret;
    }

    /**
     * Enumerates all supported device and stores them in <b>deviceDescriptions</b>
     *
     * @param deviceDescriptions
     * @return <br>0 on success, -1 on invalid parameter or when the usb service is not available
     */
    public int scanDevice(ArrayList<String> deviceDescriptions) {
        // The caller's list is emptied first and refilled with the names of supported devices; the
        // result is 0 even when none are found, and -1 only when the manager is missing.
        if (deviceDescriptions == null) {
            UsbLog.writeToFile("ScanDevice: invalid parameter !", UsbLog.LEVEL_DRIVER);
            return -1;
        }

        deviceDescriptions.clear();
        return enumerate(deviceDescriptions);
    }

    /**
     * Opens a device
     *
     * @param deviceDescription
     * @return <br> error if less than 0
     */
    public int openDevice(String deviceDescription) {
        // Returns 0, not a handle, when the named device is opened with both bulk endpoints; the
        // handle comes afterwards from getDeviceDescriptor with the same name. Other results: -1
        // for a null name or no manager, -7 for missing permission, a failed open or missing
        // endpoints, and -8 when no attached supported device has the path stored for that name.
        UsbLog.writeToFile("UsbController.openDevice", UsbLog.LEVEL_IDDK);
        if (deviceDescription == null) {
            UsbLog.writeToFile(String.format("OpenDevice: invalid parameter. '%s'", deviceDescription), UsbLog.LEVEL_DRIVER);
            return -1;
        }

        return enumerate(new IPermissionListener() {
            @Override
            public void onPermissionDenied(UsbDevice d) {
                UsbLog.writeToFile("-->onPermissionDenied", UsbLog.LEVEL_DRIVER);
                UsbManager usbman = (UsbManager) mApplicationContext.getSystemService(Context.USB_SERVICE);
                PendingIntent pi = PendingIntent.getBroadcast(mApplicationContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                mApplicationContext.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                usbman.requestPermission(d, pi);
                UsbLog.writeToFile("<--onPermissionDenied", UsbLog.LEVEL_DRIVER);
            }
        }, deviceDescription);
    }

    /**
     * Close an opened device
     *
     * @param deviceHandle
     * @return 0 on success, -1 on failure
     */
    public int closeDevice(int deviceHandle) {
        // Closes the slot's connection and clears its endpoints; the scan lists stay, so the same
        // name can be opened again without a new scan. Only an IllegalArgumentException from close
        // turns into -1.
        int index = getDeviceIndex(deviceHandle);
        if (index < 0)
            return -1;

        int result = 0;
        try {
            if (conn != null && conn[index] != null) {
                conn[index].close();
                conn[index] = null;
                mEpOUT[index] = null;
                mEpIN[index] = null;
            }
        } catch (IllegalArgumentException e) {
            result = -1;
        }

        return result;
    }

    /**
     * Closes all opened devices
     *
     * @return 0 on success, -1 on failure
     */
    public int closeDevices() {
        // Same as closeDevice for every slot in order; an IllegalArgumentException stops the loop,
        // leaving the later slots as they were, and gives -1.
        int result = 0;
        try {
            if (conn != null) {
                int i;
                for (i = 0; i < conn.length; i++) {
                    if (conn[i] != null) {
                        conn[i].close();
                        conn[i] = null;
                        mEpOUT[i] = null;
                        mEpIN[i] = null;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            result = -1;
        }

        return result;
    }

    /**
     * Check if any device has been opened
     *
     * @return false if device is not yet opened. Otherwise true
     */
    public boolean checkIfDeviceOpened() {
        // True as soon as any slot holds a connection, whichever device it belongs to.
        for (UsbDeviceConnection c : conn) {
            if (c != null)
                return true;
        }
        return false;
    }

    /**
     * Get device descriptor used for API call
     *
     * @param deviceDesc description of device
     * @return file descriptor of the opened device, 0 if it is not opened
     */
    public int getDeviceDescriptor(String deviceDesc) {
        // Maps a name to its list position, which openDevice also used as the slot, and returns
        // that slot's connection file descriptor; this value is the deviceHandle the other methods
        // expect. Returns 0 for an unknown name or an empty slot.
        int index = getDeviceIndex(deviceDesc);
        // Positions past the slot arrays, possible when a scan lists more than 16 supported
        // devices, are treated as not open.
        if (index < 0 || index >= USB_MAX_DEVICES)
            return 0;
        if (conn[index] == null)
            return 0;
        return conn[index].getFileDescriptor();
    }

    /**
     * Linear search of the slots for the connection whose file descriptor equals the handle; the
     * first match wins and -1 means no open slot has it.
     */
    private int getDeviceIndex(int deviceHandle) {
        int i = 0;
        int deviceIndex = -1;
        for (i = 0; i < conn.length; i++) {
            if (conn[i] != null && conn[i].getFileDescriptor() == deviceHandle) {
                deviceIndex = i;
                break;
            }
        }
        return deviceIndex;
    }

    public int getDeviceProductId(int deviceHandle) {
        int devIndex = this.getDeviceIndex(deviceHandle);
        // devIndex is a slot number that is used to index the scan lists; -1 is returned for a
        // handle that is not open.
        if (devIndex < 0)
            return -1;
        // A scan after the open rebuilds this list, so the value then reflects the new scan's
        // entry at that position.
        return deviceProductIds.get(devIndex);
    }

    /**
     * Position of the exact name in the last scan's list, or -1; deviceDesc must be non-null
     * whenever the list is not empty, since equals is called on it.
     */
    private int getDeviceIndex(String deviceDesc) {
        int deviceIndex = -1;

        int i;
        for (i = 0; i < deviceNames.size(); i++) {
            if (deviceDesc.equals(deviceNames.get(i))) {
                deviceIndex = i;
                break;
            }
        }
        return deviceIndex;
    }

    /**
     * Path recorded in the last scan at the name's position; when the two lists differ in size or
     * the name is absent, an empty path is returned.
     */
    private String getDevicePath(String deviceDesc) {
        String devPath = "";
        if (deviceNames.size() != devicePaths.size())
            return devPath;
        int i;
        for (i = 0; i < deviceNames.size(); i++) {
            if (deviceDesc.equals(deviceNames.get(i))) {
                devPath = devicePaths.get(i);
                break;
            }
        }

        return devPath;
    }

    /**
     * Walks the attached devices and opens the first supported one whose path equals the path
     * stored for the name; ret stays -8 when none matches.
     */
    private int enumerate(IPermissionListener listener, String deviceDescription) {
        int ret = -8;
        if (mUsbManager == null)
            return -1;

        HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviter = devlist.values().iterator();

        while (deviter.hasNext()) {
            UsbDevice d = deviter.next();
            UsbLog.writeToFile("Found device: " + String.format("%04X:%04X", d.getVendorId(), d.getProductId()), UsbLog.LEVEL_DRIVER);
            if (UsbProductId.isDeviceSupported(d.getVendorId(), d.getProductId())) {
                UsbLog.writeToFile("Device under: " + d.getDeviceName(), UsbLog.LEVEL_DRIVER);

                String specifiedDevPath = getDevicePath(deviceDescription);
                if (specifiedDevPath.equals(d.getDeviceName())) {
                    UsbLog.writeToFile("Specified device matched with: " + deviceDescription, UsbLog.LEVEL_DRIVER);

                    // check permission
                    if (!mUsbManager.hasPermission(d)) {
                        UsbLog.writeToFile("Permission denied!", UsbLog.LEVEL_DRIVER);

                        // The -7 is returned whether or not permission is requested, so a device
                        // without permission never reaches analyzeDevice.
                        if (requestPermission)
                            listener.onPermissionDenied(d);

                        return -7;
                    }

                    UsbLog.writeToFile("Have permission to access to device!", UsbLog.LEVEL_DRIVER);
                    // open usb device
                    ret = analyzeDevice(d, getDeviceIndex(deviceDescription));
                    UsbLog.writeToFile("<--enumerate: " + ret, UsbLog.LEVEL_DRIVER);
                    return ret;
                }
            }
        }

        return ret;
    }

    /**
     * Rebuilds the three lists from the system's device list and asks permission for each
     * supported device that lacks it, without waiting for the answers.
     */
    private int enumerate(ArrayList<String> deviceDescriptions) {
        int result = 0;
        UsbLog.writeToLogCat("enumerating");
        if (mUsbManager == null)
            return -1;

        HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
        int totalDevice = 0;
        devicePaths.clear();
        deviceNames.clear();
        deviceProductIds.clear();
        // A null device list leaves the lists empty and still reports 0.
        if (devlist == null)
            return result;

        Iterator<UsbDevice> deviter = devlist.values().iterator();
        while (deviter.hasNext()) {
            // totalDevice counts every attached device, supported or not, so the name suffix is
            // the position in the system's list: with three devices where only the first and third
            // are supported, the names end in #1 and #3. HashMap iteration order is unspecified,
            // so the numbers can change between scans.
            totalDevice++;
            UsbDevice d = deviter.next();
            UsbLog.writeToFile("Found device: " + String.format("%04X:%04X", d.getVendorId(), d.getProductId()), UsbLog.LEVEL_DRIVER);
            UsbLog.writeToLogCat("Found device: " + String.format("%04X:%04X", d.getVendorId(), d.getProductId()));
            if (UsbProductId.isDeviceSupported(d.getVendorId(), d.getProductId())) {
                UsbLog.writeToFile("Device under: " + d.getDeviceName(), UsbLog.LEVEL_DRIVER);
                devicePaths.add(d.getDeviceName());
                // The same string goes to the caller and to deviceNames; openDevice and
                // getDeviceDescriptor need it exactly as given.
                deviceDescriptions.add(UsbProductId.nameOfDevice(d.getProductId()) + " #" + totalDevice);
                deviceNames.add(UsbProductId.nameOfDevice(d.getProductId()) + " #" + totalDevice);
                deviceProductIds.add(d.getProductId());
                if (!mUsbManager.hasPermission(d)) {
                    // The reply is broadcast with mPermissionIntent's action; this scan neither
                    // waits for it nor checks it.
                    mUsbManager.requestPermission(d, mPermissionIntent);
                }
            }
        }

        return result;
    }

    /**
     * Opens mDevice into slot index, claims interface 0 and records its bulk endpoints; index must
     * be a valid slot, and the result is 0 only when both an IN and an OUT bulk endpoint are
     * found, otherwise -7.
     */
    private int analyzeDevice(UsbDevice mDevice, int index) {
        UsbLog.writeToFile("-->analyzeDevice", UsbLog.LEVEL_DRIVER);
        int result = 0;

        // A connection left in the slot by an earlier failed open is closed first. The slot is
        // assigned before the checks below, so on their -7 paths it stays non-null, is found by
        // handle lookup, and still needs closeDevice.
        if (conn[index] != null)
            conn[index].close();
        conn[index] = mUsbManager.openDevice(mDevice);
        if (conn[index] == null) {
            result = -7;
            UsbLog.writeToFile("Open device failed !", UsbLog.LEVEL_DRIVER);
            return result;
        }
        // A device with no interfaces still gets a vendor control request, the same one ioctl code
        // 18 sends, but the open is reported as failed whatever that request returns.
        if (mDevice.getInterfaceCount() <= 0) {
            result = conn[index].controlTransfer(0x41, 0x01, 0, 0, null, 0, USB_CONTROL_GET_TIMEOUT);
            UsbLog.writeToFile("Data control return: " + result, UsbLog.LEVEL_DRIVER);
            if (result < 0)
                UsbLog.writeToFile(String.format("controlTransfer(USB_REQUEST_TYPE_HOST_TO_DEVICE) failed: %d", result), UsbLog.LEVEL_DRIVER);

            result = -7;
            UsbLog.writeToFile("There is no interface in usb !", UsbLog.LEVEL_DRIVER);
            return result;
        }

        // With force set to true, Android detaches any kernel driver bound to interface 0 before
        // claiming it.
        boolean ret = conn[index].claimInterface(mDevice.getInterface(0), true);
        if (!ret) {
            result = -7;
            UsbLog.writeToFile("Claim interface failed !", UsbLog.LEVEL_DRIVER);
            return result;
        }

        UsbInterface usbIf = mDevice.getInterface(0);

        // Only bulk endpoints are kept; when several share a direction, the last one found wins.
        for (int i = 0; i < usbIf.getEndpointCount(); i++) {
            // Look for bulk endpoints
            if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                //check the direction: IN or OUT
                if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    UsbLog.writeToFile("Endpoint IN found !", UsbLog.LEVEL_DRIVER);
                    mEpIN[index] = usbIf.getEndpoint(i);
                } else {
                    UsbLog.writeToFile("Endpoint OUT found!", UsbLog.LEVEL_DRIVER);
                    mEpOUT[index] = usbIf.getEndpoint(i);
                }
            }
        }
        // Both directions are needed because handleCommand refuses a slot missing either endpoint.
        if (mEpIN[index] == null || mEpOUT[index] == null) {
            UsbLog.writeToFile("No endpoint found !", UsbLog.LEVEL_DRIVER);
            result = -7;
        }
        UsbLog.writeToFile("<--analyzeDevice: " + result, UsbLog.LEVEL_DRIVER);
        return result;
    }

    /**
     * Performs one command on a slot: 34 writes, 33 reads, 32 dispatches an ioctl code; any other
     * command touches nothing and returns 0.
     */
    @SuppressLint("DefaultLocale")
    private int handleCommand(UsbDataObject mDataObject, int commandMsg, int controlMsg, int idx) {
        int iResult = 0;
        // Needs a slot that analyzeDevice fully set up; a slot left with a connection but without
        // an endpoint pair fails here with -1.
        if (conn[idx] == null || mEpOUT[idx] == null || mEpIN[idx] == null)
            return -1;

        if (commandMsg == 34) {
            // write, split into chunks of the OUT endpoint's max packet size
            int rem_size = mDataObject.length;
            // Example: 1000 bytes with a 512-byte max packet size go out as 512 then 488 bytes,
            // each first copied from offset length - rem_size into mIOData. The offset advances by
            // what bulkTransfer reports, so a short send is followed by the unsent rest; data must
            // hold at least length bytes or arraycopy throws.
            int nSize = mEpOUT[idx].getMaxPacketSize();
            for (; rem_size > 0; ) {
                int tsize = nSize;
                if (tsize > rem_size)
                    tsize = rem_size;

                System.arraycopy(mDataObject.data, (mDataObject.length - rem_size), mIOData, 0, tsize);

                int numWrite = conn[idx].bulkTransfer(mEpOUT[idx], mIOData, tsize, USB_DEFAULT_WRITE_TIMEOUT);
                if (numWrite < 0)
                    return -3;
                rem_size -= numWrite;
            }
            // Success reports the requested length, not a sum of transferred counts.
            return mDataObject.length;
        } else if (commandMsg == 33) {
            // read
            int rem_size = mDataObject.length;
            // Example: 20000 bytes are requested as 16384 and then the remaining 3616; a transfer
            // that returns fewer bytes leaves the rest for the next round, and each chunk lands at
            // offset length - rem_size in data.
            for (; rem_size > 0; ) {
                int tsize = USB_MAX_TRANSFER_SIZE;
                if (tsize > rem_size)
                    tsize = rem_size;

                iResult = conn[idx].bulkTransfer(mEpIN[idx], mIOData, tsize, mReadTimeout);

                if (iResult < 0) {
                    return -2;
                }
                System.arraycopy(mIOData, 0, mDataObject.data, (mDataObject.length - rem_size), iResult);
                rem_size -= iResult;
            }
            return mDataObject.length;
        } else if (commandMsg == 32) {
            // ioctl
            switch (controlMsg) {
                case 16: // set read timeout, in seconds
                    // data[0] holds seconds, with 0 replaced by 16 and written back into the
                    // caller's array: 5 gives 5000 ms, 0 gives 16000 ms.
                    if (mDataObject.data[0] == 0)
                        mDataObject.data[0] = 16;
                    mReadTimeout = mDataObject.data[0] * 1000;
                    break;
                case 17:
                    // Replaces the caller's array with a fresh four-byte answer ending in 1,
                    // without any device traffic; the array the caller passed in is not written.
                    mDataObject.data = new byte[4];
                    mDataObject.data[0] = 0;
                    mDataObject.data[1] = 0;
                    mDataObject.data[2] = 0;
                    mDataObject.data[3] = 1;
                    mDataObject.length = 4;
                    break;
                case 20: // device version
                    // Asks the device for four bytes into data, which must hold at least four;
                    // length becomes 4 even when the request fails, and the caller gets the
                    // transfer's own result.
                    iResult = conn[idx].controlTransfer(0xC1, 2, 0x0000, 0x0000, mDataObject.data, 4, USB_CONTROL_GET_TIMEOUT);
                    UsbLog.writeToFile(String.format("USB_DEVICE_GET_VERSION controlTransfer return %d", iResult), UsbLog.LEVEL_DRIVER);
                    if (iResult < 0)
                        UsbLog.writeToFile("Data control return: " + iResult, UsbLog.LEVEL_DRIVER);

                    mDataObject.length = 4;
                    break;
                case 19:
                    // Codes 19, 23 and 24 answer -6 without any device traffic, and code 21
                    // answers 0.
                    iResult = -6;
                    break;
                case 21:
                    break;
                case 22: // clear halt on both bulk endpoints
                    // The IN endpoint is handled first and the OUT endpoint only after that
                    // succeeds; a failure on either gives -4, and success gives the second
                    // request's result.
                    iResult = conn[idx].controlTransfer(0x02, 0x01, 0x0000, mEpIN[idx].getAddress(), null, 0, USB_CONTROL_GET_TIMEOUT);
                    if (iResult < 0)
                        iResult = -4;
                    else {
                        iResult = conn[idx].controlTransfer(0x02, 0x01, 0x0000, mEpOUT[idx].getAddress(), null, 0, USB_CONTROL_GET_TIMEOUT);
                        if (iResult < 0)
                            iResult = -4;
                    }
                    break;
                case 18:
                    // Same vendor request that analyzeDevice sends to a device without interfaces;
                    // a negative result becomes -4, otherwise the transfer result is returned.
                    iResult = conn[idx].controlTransfer(0x41, 0x01, 0x0000, 0x0000, null, 0, USB_CONTROL_GET_TIMEOUT);
                    UsbLog.writeToFile("Data control return: " + iResult, UsbLog.LEVEL_DRIVER);
                    if (iResult < 0) {
                        UsbLog.writeToFile(String.format("controlTransfer(USB_REQUEST_TYPE_HOST_TO_DEVICE) failed: %d", iResult), UsbLog.LEVEL_DRIVER);
                        iResult = -4;
                    }

                    break;
                case 224: // sleeping status
                    // Like code 20 with another request number: four bytes into data, and length
                    // set to 4 even on failure.
                    iResult = conn[idx].controlTransfer(0xC1, 0xE0, 0x0000, 0x0000, mDataObject.data, 4, USB_CONTROL_GET_TIMEOUT);
                    UsbLog.writeToFile(String.format("USB_GET_SLEEPING_STATUS controlTransfer return %d", iResult), UsbLog.LEVEL_DRIVER);
                    if (iResult < 0)
                        UsbLog.writeToFile("Data control return: " + iResult, UsbLog.LEVEL_DRIVER);
                    mDataObject.length = 4;
                    break;

                case 225: // real version
                    iResult = conn[idx].controlTransfer(0xC1, 0xE1, 0x0000, 0x0000, mDataObject.data, 4, USB_CONTROL_GET_TIMEOUT);
                    UsbLog.writeToFile(String.format("USB_GET_REAL_VERSION controlTransfer return %d", iResult), UsbLog.LEVEL_DRIVER);
                    if (iResult < 0)
                        UsbLog.writeToFile("Data control return: " + iResult, UsbLog.LEVEL_DRIVER);
                    mDataObject.length = 4;
                    break;

                case 23:
                case 24:
                    iResult = -6;
                    break;

                default:
                    // Unknown codes give -1 without any device traffic.
                    iResult = -1;
                    break;
            }
        }
        if (UsbLog.enableLog)
            UsbLog.writeToFile("-->handleCommand: " + iResult, UsbLog.LEVEL_DRIVER);
        return iResult;
    }


    /**
     * Receives the reply to a permission request made by openDevice; it unregisters itself before
     * anything else, so each registration handles exactly one broadcast.
     */
    private class PermissionReceiver extends BroadcastReceiver {
        private final IPermissionListener mPermissionListener;

        public PermissionReceiver(IPermissionListener permissionListener) {
            mPermissionListener = permissionListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbLog.writeToFile("-->onReceive", UsbLog.LEVEL_DRIVER);
            mApplicationContext.unregisterReceiver(this);
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // A denial goes to mPermissionListener; a grant only checks that the device is
                // supported, drops that answer and logs, so nothing is opened here.
                if (!intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    mPermissionListener.onPermissionDenied((UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE));
                } else {
                    UsbLog.writeToFile("Permission granted", UsbLog.LEVEL_DRIVER);

                    UsbDevice dev = (UsbDevice) intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE);
                    if (dev != null) {
                        UsbProductId.isDeviceSupported(dev.getVendorId(), dev.getProductId());
                    } else {
                        UsbLog.writeToFile("device not present!", UsbLog.LEVEL_DRIVER);
                    }
                }
            }

            UsbLog.writeToFile("<--onReceive", UsbLog.LEVEL_DRIVER);
        }

    }

    /**
     * Callback for a device that lacks permission; openDevice passes one that asks the user, while
     * mPermissionReceiver holds one that only logs.
     */
    private interface IPermissionListener {
        void onPermissionDenied(UsbDevice d);
    }

    /**
     * Created as a field initializer, before the constructor body runs, and shared by every
     * openDevice call; its listener only logs the device id, so a denied request is not repeated.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(
            new IPermissionListener() {
                @Override
                public void onPermissionDenied(UsbDevice d) {
                    UsbLog.writeToFile("Permission denied on " + d.getDeviceId(), UsbLog.LEVEL_DRIVER);
                }
            });

    /**
     * Set in the constructor and used only by scans for their permission requests.
     */
    PendingIntent mPermissionIntent;
}
