package standin;

import com.evbefen.driver.UsbLog;
import com.evbefen.driver.UsbNotification;
import com.evbefen.iddk.android.Iddk2000Apis;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Random;

/** What the tests share: a fresh SDK, as in a new process, and synthetic eye frames for the stand-in camera. */
public final class CameraFixtures {
    private CameraFixtures() {
    }

    /** Forgets the SDK's singletons, which live as long as the test sandbox, and lets MediaPlayer play. */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "iddk2000Instance", null);
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "gUsbController", null);
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "fwProtocol", null);
        ReflectionHelpers.setStaticField(Iddk2000Apis.class, "g_resetOnOpenDevice", false);
        ReflectionHelpers.setStaticField(UsbNotification.class, "mInstance", null);
        UsbLog.disableLog();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    /** An eye-like frame: dark pupil, an iris of random texture, bright sclera. */
    public static byte[] eye(long seed) {
        Random random = new Random(seed);
        int[][] texture = new int[SimulatedCamera.HEIGHT / 8][SimulatedCamera.WIDTH / 8];
        for (int[] row : texture)
            for (int i = 0; i < row.length; i++)
                row[i] = random.nextInt(256);
        byte[] frame = new byte[SimulatedCamera.WIDTH * SimulatedCamera.HEIGHT];
        for (int y = 0; y < SimulatedCamera.HEIGHT; y++)
            for (int x = 0; x < SimulatedCamera.WIDTH; x++) {
                double d = Math.hypot(x - SimulatedCamera.WIDTH / 2, y - SimulatedCamera.HEIGHT / 2);
                frame[y * SimulatedCamera.WIDTH + x] = (byte) (d < 60 ? 15 : d < 180 ? 60 + texture[y / 8][x / 8] / 2 : 200);
            }
        return frame;
    }

    /** A frame with nothing in it. */
    public static byte[] blank() {
        byte[] frame = new byte[SimulatedCamera.WIDTH * SimulatedCamera.HEIGHT];
        java.util.Arrays.fill(frame, (byte) 128);
        return frame;
    }
}
