/*
 * Tests the capture calls on a SimulatedCamera: a capture with a callback, one started by
 * operateCapture, streaming without a callback, the state and argument checks, and a firmware
 * version that refuses one operation mode. setUp only calls freshProcess and takes the
 * Iddk2000Apis instance. Each test attaches and opens its own camera, through attachAndOpen or by
 * hand.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private Iddk2000Apis apis;
    private HIRICAMM device;
    /**
     * These are CopyOnWriteArrayLists because the callback adds to them from the capture worker
     * while the test thread reads them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final IddkCaptureProc callback = (images, count, status, error) -> {
        if (images != null && !images.isEmpty())
            frames.add(images.get(0).getImageData().clone());
        if (status != null)
            statuses.add(status.getValue());
    };

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
    }

    private void attachAndOpen(byte[]... eyes) {
        SimulatedCamera.create(eyes).attach();
        device = CameraFixtures.open(apis);
    }

    /**
     * Every capture here uses capture mode 2, count 2, quality mode 1 and the flag true; only the
     * operation mode, eye subtype and callback vary.
     */
    private int start(int operationMode, int eye, IddkCaptureProc proc) {
        return apis.startCapture(device, new IddkCaptureMode(2), 2, new IddkQualityMode(1),
                new IddkCaptureOperationMode(operationMode), new IddkEyeSubType(eye), true, proc).getValue();
    }

    private void awaitStatus(int status) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about 5 s, and returns quietly on timeout,
        // leaving the failure to the assertion that follows.
        for (int i = 0; i < 500 && !statuses.contains(status); i++)
            Thread.sleep(10);
    }

    @Test
    public void aCaptureWithACallbackStreamsFramesAndEndsComplete() throws Exception {
        attachAndOpen(CameraFixtures.eye(1));
        IddkInteger width = new IddkInteger();
        IddkInteger height = new IddkInteger();
        assertEquals(0, apis.initCamera(device, width, height).getValue());
        assertEquals(640, width.getValue());
        assertEquals(480, height.getValue());
        assertEquals(0, start(1, 0, callback));
        awaitStatus(3);
        // The callback sees statuses 1, 2 and 3 in that order, and the first frame is exactly the
        // eye 1 bytes the camera was given.
        assertEquals(List.of(1, 2, 3), statuses);
        assertArrayEquals(CameraFixtures.eye(1), frames.get(0));
        IddkCaptureStatus status = new IddkCaptureStatus();
        assertEquals(0, apis.getCaptureStatus(device, status).getValue());
        assertEquals(3, status.getValue());
        assertEquals(0, apis.deinitCamera(device).getValue());
    }

    @Test
    public void anOperatorStartedCaptureWaitsForOperateCaptureThenCompletes() throws Exception {
        attachAndOpen(CameraFixtures.eye(1));
        apis.initCamera(device, null, null);
        assertEquals(0, start(2, 0, callback));
        // With operation mode 2 the status stays at 1 for 300 ms, and only operateCapture moves it
        // on to 2 and then 3.
        Thread.sleep(300);
        assertEquals(List.of(1), statuses);
        assertEquals(0, apis.operateCapture(device).getValue());
        awaitStatus(3);
        assertEquals(List.of(1, 2, 3), statuses);
    }

    @Test
    public void streamingWithoutACallbackGivesBothEyesAndStopEndsIt() {
        attachAndOpen(CameraFixtures.eye(1), CameraFixtures.eye(2));
        apis.initCamera(device, null, null);
        assertEquals(0, start(1, 3, null));
        ArrayList<IddkImage> images = new ArrayList<>();
        IddkInteger count = new IddkInteger();
        IddkCaptureStatus status = new IddkCaptureStatus();
        assertEquals(0, apis.getStreamImage(device, images, count, status).getValue());
        // A camera given two eyes returns two stream images for eye subtype 3, and the second
        // holds the eye 2 bytes.
        assertEquals(2, count.getValue());
        assertArrayEquals(CameraFixtures.eye(2), images.get(1).getImageData());
        assertEquals(1, status.getValue());
        assertEquals(0, apis.stopCapture(device).getValue());
        // After stopCapture, getStreamImage gets 12293 and a second stopCapture gets 12291, the
        // same code stopCapture gets in the next test when no capture was started.
        assertEquals(12293, apis.getStreamImage(device, images, count, status).getValue());
        assertEquals(12291, apis.stopCapture(device).getValue());
        assertEquals(0, apis.clearCapture(device, new IddkEyeSubType(3)).getValue());
    }

    @Test
    public void captureCallsCheckTheirStateAndArguments() {
        attachAndOpen(CameraFixtures.eye(1));
        // Before initCamera, starting, stopping, operating and deinitializing each get 12289.
        assertEquals(12289, start(1, 0, null));
        assertEquals(12289, apis.stopCapture(device).getValue());
        assertEquals(12289, apis.operateCapture(device).getValue());
        assertEquals(12289, apis.deinitCamera(device).getValue());
        apis.initCamera(device, null, null);
        // After initCamera, each of these is refused with 15: eye subtype 1, operation mode 3, a
        // count of 0, a null capture mode and clearing eye subtype 1.
        assertEquals(15, start(1, 1, null));
        assertEquals(15, start(3, 0, null));
        assertEquals(15, apis.startCapture(device, new IddkCaptureMode(2), 0, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, null).getValue());
        assertEquals(15, apis.startCapture(device, null, 2, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(0), true, null).getValue());
        assertEquals(15, apis.clearCapture(device, new IddkEyeSubType(1)).getValue());
        assertEquals(12291, apis.stopCapture(device).getValue());
        // A HIRICAMM that was never passed to openDevice gets 14.
        assertEquals(14, apis.initCamera(new HIRICAMM(), null, null).getValue());
    }

    @Test
    public void operatorStartedCaptureNeedsNewerFirmware() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1));
        // The version is set before attach and open; with it, operation mode 2 is refused with 15
        // while mode 1 still starts.
        camera.deviceVersion = 0x2001B;
        camera.attach();
        device = CameraFixtures.open(apis);
        apis.initCamera(device, null, null);
        assertEquals(15, start(2, 0, null));
        assertEquals(0, start(1, 0, null));
    }
}
