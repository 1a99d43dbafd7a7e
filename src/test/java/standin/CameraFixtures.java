package standin;

import com.evbefen.driver.UsbLog;
import com.evbefen.driver.UsbNotification;
import com.evbefen.iddk.android.HIRICAMM;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkCaptureMode;
import com.evbefen.iddk.android.IddkCaptureOperationMode;
import com.evbefen.iddk.android.IddkCaptureStatus;
import com.evbefen.iddk.android.IddkDataBuffer;
import com.evbefen.iddk.android.IddkEyeSubType;
import com.evbefen.iddk.android.IddkInteger;
import com.evbefen.iddk.android.IddkQualityMode;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Random;

import static org.junit.Assert.assertEquals;

/** What the tests share: a fresh SDK, as in a new process, and synthetic eye frames for the stand-in camera. */
public final class CameraFixtures {
    private CameraFixtures() {
    }

    /** Forgets the SDK's singletons, which live as long as the test sandbox, and lets MediaPlayer play. */
    public static void freshProcess() {
        // Field names must match the SDK's private statics exactly; ReflectionHelpers throws if
        // one is missing, so a renamed field fails every test here.
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "iddk2000Instance", null);
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "gUsbController", null);
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "fwProtocol", null);
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "g_resetOnOpenDevice", false);
        ReflectionHelpers.setStaticField(UsbNotification.class, "mInstance", null);
        UsbLog.disableLog();
        // Without a provider, Robolectric's MediaPlayer rejects data sources it has no info for;
        // this gives every source default info.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /** An eye-like frame: dark pupil, an iris of random texture, bright sclera. */
    public static byte[] eye(long seed) {
        Random random = new Random(seed);
        // One random value per 8x8 block, which gives 60 rows of 80 for a 640x480 frame.
        int[][] texture = new int[SimulatedCamera.HEIGHT / 8][SimulatedCamera.WIDTH / 8];
        for (int[] row : texture)
            for (int i = 0; i < row.length; i++)
                row[i] = random.nextInt(256);
        byte[] frame = new byte[SimulatedCamera.WIDTH * SimulatedCamera.HEIGHT];
        for (int y = 0; y < SimulatedCamera.HEIGHT; y++)
            for (int x = 0; x < SimulatedCamera.WIDTH; x++) {
                double d = Math.hypot(x - SimulatedCamera.WIDTH / 2, y - SimulatedCamera.HEIGHT / 2);
                // Rings around the centre (320, 240): the pupil (radius below 60) is 15, the iris
                // (up to 180) runs from 60 to 187, where a texture of 255 gives 60 + 127, and the
                // sclera is 200.
                frame[y * SimulatedCamera.WIDTH + x] = (byte) (d < 60 ? 15 : d < 180 ? 60 + texture[y / 8][x / 8] / 2 : 200);
            }
        return frame;
    }

    /** Scans and opens the first camera, as a caller of the SDK does. */
    public static HIRICAMM open(Iddk2000Apis apis) {
        ArrayList<String> devices = new ArrayList<>();
        assertEquals(0, apis.scanDevices(devices).getValue());
        HIRICAMM device = new HIRICAMM();
        // This relies on the scan finding a device; with none, get(0) throws.
        assertEquals(0, apis.openDevice(devices.get(0), device).getValue());
        return device;
    }

    /** Inits the camera and runs a capture of the given eyes to its end, polling its status. */
    public static void capture(Iddk2000Apis apis, HIRICAMM device, int eyes) {
        assertEquals(0, apis.initCamera(device, new IddkInteger(), new IddkInteger()).getValue());
        assertEquals(0, apis.startCapture(device, new IddkCaptureMode(2), 3, new IddkQualityMode(1),
                new IddkCaptureOperationMode(1), new IddkEyeSubType(eyes), true, null).getValue());
        IddkCaptureStatus status = new IddkCaptureStatus();
        // There is no time limit: only status 3 ends the loop, and a non-zero result fails the
        // assert.
        while (status.getValue() != 3)
            assertEquals(0, apis.getCaptureStatus(device, status).getValue());
    }

    public static IddkDataBuffer buffer(byte[] data) {
        IddkDataBuffer buffer = new IddkDataBuffer();
        buffer.setData(data);
        return buffer;
    }

    /** A frame with nothing in it. */
    public static byte[] blank() {
        byte[] frame = new byte[SimulatedCamera.WIDTH * SimulatedCamera.HEIGHT];
        java.util.Arrays.fill(frame, (byte) 128);
        return frame;
    }
}
