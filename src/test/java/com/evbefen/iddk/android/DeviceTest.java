/*
 * Tests device discovery, opening, device info and configuration through Iddk2000Apis, with
 * cameras attached through SimulatedCamera.attach. In one test, a Robolectric shadow makes the
 * host's openDevice return null. setUp calls freshProcess before taking the Iddk2000Apis instance,
 * and each test attaches its own cameras.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Iddk2000Apis apis;

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the bare int of openDevice's result so that assertions can compare codes.
     */
    private int open(String descriptor, HIRICAMM device) {
        return apis.openDevice(descriptor, device).getValue();
    }

    @Test
    public void scansOpensDescribesAndClosesACamera() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1), CameraFixtures.eye(2));
        // Kernel version and revision are set before attach, and getDeviceInfo returns them as 4
        // and 7.
        camera.kernelVersion = 4;
        camera.kernelRevision = 7;
        camera.attach();
        ArrayList<String> devices = new ArrayList<>();
        assertEquals(0, apis.scanDevices(devices).getValue());
        assertEquals(1, devices.size());
        HIRICAMM device = new HIRICAMM();
        assertEquals(0, open(devices.get(0), device));

        IddkDeviceInfo info = new IddkDeviceInfo();
        assertEquals(0, apis.getDeviceInfo(device, info).getValue());
        assertEquals(IddkProductId.IRISHIELD_B2121, info.getProductId().getValue());
        // The scanned descriptor is the product name followed by " #1".
        assertEquals(info.getProductName() + " #1", devices.get(0));
        assertEquals(0x03010000, info.getPropertyFlag());
        assertEquals("D00002ABC1234567", info.getSerialNumber());
        assertEquals(4, info.getKernelVersion());
        assertEquals(7, info.getKernelRevision());
        IddkInteger binocular = new IddkInteger();
        // The camera was given two eyes and reports binocular as 1.
        assertEquals(0, apis.Iddk_IsBinocular(device, binocular).getValue());
        assertEquals(1, binocular.getValue());

        assertEquals(0, apis.closeDevice(device).getValue());
        // After closeDevice, the same handle gets 14.
        assertEquals(14, apis.getDeviceInfo(device, info).getValue());

        camera.detach();
        SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        ArrayList<String> oneEye = new ArrayList<>();
        assertEquals(0, apis.scanDevices(oneEye).getValue());
        // Replacing the two-eye camera with a one-eye camera changes the scanned descriptor list.
        assertNotEquals(devices, oneEye);
    }

    /**
     * Attaches the camera alone and, when permitted is false, revokes the app's USB permission for
     * it. It then opens the first descriptor twice with fresh handles and asserts that both tries
     * give the same code, so a refused open leaves nothing that changes the next try. The camera
     * is detached again so that the next call starts with no camera attached, and the first code
     * is returned.
     */
    private int openAlone(SimulatedCamera camera, boolean permitted) {
        camera.attach();
        if (!permitted)
            shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                    .revokePermission(camera.device, RuntimeEnvironment.getApplication().getPackageName());
        ArrayList<String> devices = new ArrayList<>();
        apis.scanDevices(devices);
        int first = open(devices.get(0), new HIRICAMM());
        assertEquals(first, open(devices.get(0), new HIRICAMM()));
        camera.detach();
        return first;
    }

    @Test
    public void openRefusesWhatTheCodeRefusesAndKeepsNoHandle() {
        SimulatedCamera refusedSerial = SimulatedCamera.create(CameraFixtures.eye(1));
        refusedSerial.serial = "D0000";
        // A serial of D0000 is refused with 24, and a device version of 0x50000 with 18.
        assertEquals(24, openAlone(refusedSerial, true));
        SimulatedCamera unsupportedFirmware = SimulatedCamera.create(CameraFixtures.eye(1));
        unsupportedFirmware.deviceVersion = 0x50000;
        assertEquals(18, openAlone(unsupportedFirmware, true));
        // Without USB permission, opening gets 6, the same code the host shadow below gives; a
        // null descriptor gets 15.
        assertEquals(6, openAlone(SimulatedCamera.create(CameraFixtures.eye(1)), false));
        assertEquals(15, open(null, new HIRICAMM()));
    }

    /** A host that cannot open the camera, as when another program holds it. */
    @Implements(UsbManager.class)
    public static class ShadowHostThatCannotOpen extends ShadowUsbManager {
        /**
         * Robolectric calls this in place of UsbManager.openDevice in the test that names this
         * shadow in its Config, so every open there fails at the host.
         */
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowHostThatCannotOpen.class)
    public void openReportsACameraTheHostCannotOpen() {
        SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        ArrayList<String> devices = new ArrayList<>();
        apis.scanDevices(devices);
        assertEquals(6, open(devices.get(0), new HIRICAMM()));
    }

    @Test
    public void opensTwoCamerasAtMost() {
        // Three cameras, showing eyes 0, 1 and 2, are attached.
        for (int i = 0; i < 3; i++)
            SimulatedCamera.create(CameraFixtures.eye(i)).attach();
        ArrayList<String> devices = new ArrayList<>();
        apis.scanDevices(devices);
        HIRICAMM first = new HIRICAMM();
        HIRICAMM second = new HIRICAMM();
        assertEquals(0, open(devices.get(0), first));
        assertEquals(0, open(devices.get(1), second));
        // Two cameras are open at once, with distinct handles.
        assertNotEquals(first.getHandle(), second.getHandle());
        HIRICAMM again = new HIRICAMM();
        // Opening an already open camera again gets 5 but still fills in the handle it already
        // has; the third camera gets 7.
        assertEquals(5, open(devices.get(0), again));
        assertEquals(first.getHandle(), again.getHandle());
        assertEquals(7, open(devices.get(2), new HIRICAMM()));
    }

    @Test
    public void deviceConfigIsReadAndWrittenWithinItsRanges() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        HIRICAMM device = CameraFixtures.open(apis);
        IddkDeviceConfig config = new IddkDeviceConfig();
        assertEquals(0, apis.getDeviceConfig(device, config).getValue());
        // A fresh camera reports streaming enabled, with stream format 2.
        assertEquals(true, config.isEnableStream());
        assertEquals(2, config.getStreamFormat());

        config.setAuthenThreshold(0.9f);
        config.setStreamScale((byte) 2);
        config.setSleepTimeout((short) 30);
        // An authentication threshold of 0.9, a stream scale of 2 and a sleep timeout of 30 are
        // accepted and read back unchanged into a new config.
        assertEquals(0, apis.setDeviceConfig(device, config).getValue());
        IddkDeviceConfig read = new IddkDeviceConfig();
        assertEquals(0, apis.getDeviceConfig(device, read).getValue());
        assertEquals(0.9f, read.getAuthenThreshold(), 0);
        assertEquals(2, read.getStreamScale());
        assertEquals(30, read.getSleepTimeout());

        // Each of these is refused with 15: a deduplication threshold of 1.2, a stream scale of 3,
        // a sleep timeout of 5 with scale 1, and a null config; an unopened handle gets 14.
        config.setDeduplicationThreshold(1.2f);
        assertEquals(15, apis.setDeviceConfig(device, config).getValue());
        config.setDeduplicationThreshold(1.0f);
        config.setStreamScale((byte) 3);
        assertEquals(15, apis.setDeviceConfig(device, config).getValue());
        config.setStreamScale((byte) 1);
        config.setSleepTimeout((short) 5);
        assertEquals(15, apis.setDeviceConfig(device, config).getValue());
        assertEquals(15, apis.setDeviceConfig(device, null).getValue());
        assertEquals(14, apis.setDeviceConfig(new HIRICAMM(), config).getValue());

        // Newer firmware without power management has no power fields: reserved bytes follow the ratios.
        camera.detach();
        SimulatedCamera withoutPower = SimulatedCamera.create(CameraFixtures.eye(1));
        // realVersion is set to 0 before attach, and the first camera has been detached, so only
        // this camera is there to open.
        withoutPower.realVersion = 0;
        withoutPower.attach();
        device = CameraFixtures.open(apis);
        IddkDeviceConfig unchanged = new IddkDeviceConfig();
        assertEquals(0, apis.getDeviceConfig(device, unchanged).getValue());
        assertEquals(0, apis.setDeviceConfig(device, unchanged).getValue());
        assertEquals(0, apis.getDeviceConfig(device, read).getValue());
        // The twelve reserved bytes read back after setDeviceConfig are all zero.
        assertArrayEquals(new byte[12], read.getReservedData());
    }
}
