/*
 * Holds the array and byte count passed to UsbController calls; length, not data.length, sets how
 * many bytes a transfer moves, and some ioctl codes replace both.
 */
package com.evbefen.driver;

public class UsbDataObject {
    public byte[] data;
    public int length = 0;

    public UsbDataObject() {
        data = null;
        length = 0;
    }

    public UsbDataObject(byte[] bData) {
        data = bData;
        length = bData.length;
    }

    public UsbDataObject(byte[] bData, int size) {
        data = bData;
        length = size;
    }

    /**
     * Allocates only when data is null or shorter than size, then sets length to size; a failed
     * allocation clears both and makes the result false.
     */
    public boolean safeAlloc(int size) {
        try {
            if (data != null) {
                if (size > data.length) {
                    data = new byte[size];
                    length = size;
                }
            } else {
                data = new byte[size];
                length = size;
            }
        } catch (Exception | OutOfMemoryError e) {
            data = null;
            length = 0;
        }

        return data != null;
    }
}
