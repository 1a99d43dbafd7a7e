package standin;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nortatec.android.sdkwrapiddk2000.Iddk2000CaptureActivity;
import com.nortatec.android.sdkwrapiddk2000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part of a capture and no more. It attaches the stand-in camera fed
 * with the image files named in -Dimages (one: single-eye camera; two: two-eye camera, right eye
 * first), starts Iddk2000CaptureActivity with PNG output paths in -Dout, presses Capture, waits
 * for the capture task, presses OK when it is enabled, and prints what the screen and its result
 * show. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRun {
    @Test
    public void run() throws Exception {
        String[] images = System.getProperty("images", "").split(",");
        File out = new File(System.getProperty("out", "target/capture"));
        out.mkdirs();
        byte[][] eyes = new byte[images.length][];
        for (int i = 0; i < images.length; i++)
            eyes[i] = SimulatedCamera.loadEye(new File(images[i]));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        SimulatedCamera.create(eyes).attach();

        File right = new File(out, "IrisRight.png");
        File left = new File(out, "IrisLeft.png");
        right.delete();
        left.delete();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("IrisRightFileNamePNG", right.getAbsolutePath())
                .putExtra("IrisLeftFileNamePNG", left.getAbsolutePath());
        ActivityController<Iddk2000CaptureActivity> controller =
                Robolectric.buildActivity(Iddk2000CaptureActivity.class, intent).setup();
        Iddk2000CaptureActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.txtStatusMessage);
        System.out.println("Opened: Capture " + (activity.findViewById(R.id.btnCapture).isEnabled() ? "enabled" : "disabled")
                + ", status \"" + status.getText() + "\"");

        activity.findViewById(R.id.btnCapture).performClick();
        waitForCapture(activity);
        System.out.println("Status: " + status.getText());
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
            System.out.println("Alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        if (activity.findViewById(R.id.btnOK).isEnabled()) {
            activity.findViewById(R.id.btnOK).performClick();
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("Result: " + (shadowOf(activity).getResultCode() == Iddk2000CaptureActivity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                    + ", Captured=" + result.getStringExtra("Captured")
                    + ", SerialNumber=" + result.getStringExtra("SerialNumber").trim());
        } else {
            System.out.println("OK is disabled");
        }
        for (File file : new File[] {right, left})
            if (file.exists())
                System.out.println("Wrote " + file + " (" + file.length() + " bytes)");
        controller.pause().stop().destroy();
    }

    /** Idles the main looper until the capture task has ended: Capture is enabled again, or the screen finished. */
    public static void waitForCapture(Iddk2000CaptureActivity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!activity.findViewById(R.id.btnCapture).isEnabled() && !activity.isFinishing()
                && System.currentTimeMillis() < deadline);
    }
}
