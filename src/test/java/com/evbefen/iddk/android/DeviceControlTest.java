/*
 * Tests the LED, sleep, recovery and data storage calls on one camera showing eye 1, which setUp
 * attaches and opens after freshProcess and getInstance. Results are checked as returned codes
 * and, for LEDs and sleep, also as the state the SimulatedCamera records.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static standin.CameraFixtures.buffer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private Iddk2000Apis apis;
    private SimulatedCamera camera;
    private HIRICAMM device;

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
        camera = SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        device = CameraFixtures.open(apis);
    }

    @Test
    public void ledsAreSwitchedAndBlinkedWithinTheirLimits() {
        assertEquals(0, apis.controlLed(device, new IddkLedId(IddkLedId.IDDK_LED_GREEN), true, 500).getValue());
        // camera.leds holds one text per LED; the test reads the green LED at key 1 and the blue
        // LED at key 8.
        assertEquals("on 500 ms", camera.leds.get(1));
        assertEquals(0, apis.controlBlinkingLed(device, new IddkLedId(IddkLedId.IDDK_LED_BLUE), true, 100, 2000).getValue());
        assertEquals("blinking 100/2000 ms", camera.leds.get(8));
        // Switching off takes a duration of -1 and still returns 0.
        assertEquals(0, apis.controlLed(device, new IddkLedId(IddkLedId.IDDK_LED_GREEN), false, -1).getValue());
        assertEquals("off", camera.leds.get(1));

        // Each of these is refused with 15: LED id 5, a 600001 ms duration, a blink of 10 with
        // 2000, and a null LED.
        assertEquals(15, apis.controlLed(device, new IddkLedId(5), true, 500).getValue());
        assertEquals(15, apis.controlLed(device, new IddkLedId(IddkLedId.IDDK_LED_RED), true, 600001).getValue());
        assertEquals(15, apis.controlBlinkingLed(device, new IddkLedId(IddkLedId.IDDK_LED_RED), true, 10, 2000).getValue());
        assertEquals(15, apis.controlLed(device, null, true, 500).getValue());
    }

    @Test
    public void sleepsWakesAndClosesOnDeepSleep() {
        assertEquals(0, apis.sleepDevice(device, new IddkSleepCode(IddkSleepCode.IDDK_PM_STANDBY), 100).getValue());
        assertTrue(camera.isAsleep());
        // A getDeviceConfig call wakes the standby camera, as isAsleep shows right after.
        assertEquals(0, apis.getDeviceConfig(device, new IddkDeviceConfig()).getValue());
        assertFalse(camera.isAsleep());
        assertEquals(0, apis.sleepDevice(device, new IddkSleepCode(IddkSleepCode.IDDK_PM_DEEPSLEEP), 100).getValue());
        // After deep sleep, calls get 14, the code DeviceTest sees after closeDevice, so the
        // handle is no longer usable.
        assertEquals(14, apis.getDeviceInfo(device, new IddkDeviceInfo()).getValue());
        assertEquals(14, apis.sleepDevice(device, new IddkSleepCode(), 100).getValue());
    }

    @Test
    public void recoveryTakesTheSoftResetOnly() {
        assertEquals(0, apis.initCamera(device, null, null).getValue());
        assertEquals(0, apis.recovery(device, new IddkRecoveryCode(IddkRecoveryCode.IDDK_SOFT_RESET)).getValue());
        // After the soft reset, startCapture gets 12289, the code CaptureTest gets before
        // initCamera, so the reset undoes initCamera.
        assertEquals(12289, apis.startCapture(device, new IddkCaptureMode(2), 2, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, null).getValue());
        // The USB pipe reset gets 20 and a null code gets 15.
        assertEquals(20, apis.recovery(device, new IddkRecoveryCode(IddkRecoveryCode.IDDK_USB_RESET_PIPES)).getValue());
        assertEquals(15, apis.recovery(device, null).getValue());
    }

    @Test
    public void dataIsSavedAndReadBackEvenWhenEmpty() {
        assertEquals(0, apis.saveData(device, buffer(new byte[] {1, 2, 3})).getValue());
        IddkDataBuffer read = new IddkDataBuffer();
        assertEquals(0, apis.getData(device, read).getValue());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getData());
        // An empty buffer is saved and read back as an empty array, not null.
        assertEquals(0, apis.saveData(device, buffer(new byte[0])).getValue());
        assertEquals(0, apis.getData(device, read).getValue());
        assertArrayEquals(new byte[0], read.getData());
        // Null buffers are refused with 15, both when saving and when reading.
        assertEquals(15, apis.saveData(device, null).getValue());
        assertEquals(15, apis.getData(device, null).getValue());
    }
}
