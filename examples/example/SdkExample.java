/*
 * Runs one whole pass through the SDK as a JUnit test under Robolectric. It attaches a
 * SimulatedCamera showing the eye image and takes the Iddk2000Apis instance for the application.
 * It then scans, opens the first device, reads its info, initializes the camera, captures and
 * polls until the capture ends, and reads the result images, qualities and template. Finally it
 * enrolls that template, compares it one-to-many, deinitializes the camera and closes the device.
 * Each call's IddkResult is printed rather than asserted, so the test fails only when an exception
 * is thrown.
 */
package example;

import com.evbefen.iddk.android.HIRICAMM;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkCaptureMode;
import com.evbefen.iddk.android.IddkCaptureOperationMode;
import com.evbefen.iddk.android.IddkCaptureStatus;
import com.evbefen.iddk.android.IddkComparisonResult;
import com.evbefen.iddk.android.IddkDataBuffer;
import com.evbefen.iddk.android.IddkDeviceInfo;
import com.evbefen.iddk.android.IddkEyeSubType;
import com.evbefen.iddk.android.IddkImage;
import com.evbefen.iddk.android.IddkImageFormat;
import com.evbefen.iddk.android.IddkImageKind;
import com.evbefen.iddk.android.IddkInteger;
import com.evbefen.iddk.android.IddkIrisQuality;
import com.evbefen.iddk.android.IddkQualityMode;
import com.evbefen.iddk.android.IddkResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import standin.SimulatedCamera;

/**
 * The SDK's example: what a caller of Iddk2000Apis does, under Robolectric with the stand-in camera
 * fed from the image file in -Dimage. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Prints the call text, a colon and the result's toString on one line, e.g. "closeDevice: "
     * followed by the result.
     */
    private static void print(String call, IddkResult result) {
        System.out.println(call + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // The path comes from the system property image and falls back to the right-eye file,
        // resolved against the working directory; the camera is attached before getInstance and
        // scanDevices so the scan can find it.
        SimulatedCamera.create(SimulatedCamera.loadEye(new File(System.getProperty("image", "stubs/eyes/right.png")))).attach();
        Iddk2000Apis apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());

        ArrayList<String> devices = new ArrayList<>();
        IddkResult result = apis.scanDevices(devices);
        print("scanDevices " + devices, result);
        HIRICAMM device = new HIRICAMM();
        // devices.get(0) throws IndexOutOfBoundsException when the scan found no device; the
        // HIRICAMM filled in here is the handle every later call takes.
        print("openDevice " + devices.get(0), apis.openDevice(devices.get(0), device));
        IddkDeviceInfo info = new IddkDeviceInfo();
        print("getDeviceInfo", apis.getDeviceInfo(device, info));
        System.out.println("  " + info.getProductName() + ", serial " + info.getSerialNumber().trim()
                + ", kernel " + info.getKernelVersion() + "." + info.getKernelRevision());

        IddkInteger width = new IddkInteger();
        IddkInteger height = new IddkInteger();
        result = apis.initCamera(device, width, height);
        print("initCamera " + width.getValue() + "x" + height.getValue(), result);
        // Frame-based auto capture of 3 with a null callback, so progress is read by polling
        // getCaptureStatus below instead of through an IddkCaptureProc.
        print("startCapture", apis.startCapture(device, new IddkCaptureMode(IddkCaptureMode.IDDK_FRAMEBASED), 3,
                new IddkQualityMode(IddkQualityMode.IDDK_QUALITY_NORMAL),
                new IddkCaptureOperationMode(IddkCaptureOperationMode.IDDK_AUTO_CAPTURE),
                new IddkEyeSubType(IddkEyeSubType.IDDK_UNKNOWN_EYE), true, null));
        IddkCaptureStatus status = new IddkCaptureStatus();
        // Polls without a pause and leaves only when the status is IDDK_COMPLETE or IDDK_ABORT.
        do {
            apis.getCaptureStatus(device, status);
        } while (status.getValue() != IddkCaptureStatus.IDDK_COMPLETE && status.getValue() != IddkCaptureStatus.IDDK_ABORT);
        System.out.println("capture status: " + status);

        ArrayList<IddkImage> images = new ArrayList<>();
        // The same count object is passed to both getResultImage and getResultQuality.
        IddkInteger count = new IddkInteger();
        print("getResultImage", apis.getResultImage(device, new IddkImageKind(IddkImageKind.IDDK_IKIND_K1),
                new IddkImageFormat(IddkImageFormat.IDDK_IFORMAT_MONO_RAW), (byte) 100, images, count));
        for (IddkImage image : images)
            System.out.println("  " + image.getImageWidth() + "x" + image.getImageHeight() + " " + image.getImageFormat());
        ArrayList<IddkIrisQuality> qualities = new ArrayList<>();
        print("getResultQuality", apis.getResultQuality(device, qualities, count));
        for (IddkIrisQuality quality : qualities)
            System.out.println("  total score " + quality.getTotalScore() + ", usable area " + quality.getUsableArea());

        IddkDataBuffer template = new IddkDataBuffer();
        print("getResultTemplate", apis.getResultTemplate(device, template));
        // A template whose data stays null, as when getResultTemplate fills nothing in, prints 0
        // bytes instead of throwing.
        System.out.println("  " + (template.getData() == null ? 0 : template.getData().length) + " bytes");
        // The template is enrolled under Example1 before compare1N, which then lists each match
        // with its enroll id and distance.
        print("enrollTemplate Example1", apis.enrollTemplate(device, "Example1", template));
        ArrayList<IddkComparisonResult> matches = new ArrayList<>();
        print("compare1N", apis.compare1N(device, 1.0f, matches));
        for (IddkComparisonResult match : matches)
            System.out.println("  " + match.getEnrollId() + " at distance " + match.getDistance());

        // deinitCamera comes before closeDevice, the reverse of the openDevice then initCamera
        // order above.
        print("deinitCamera", apis.deinitCamera(device));
        print("closeDevice", apis.closeDevice(device));
    }
}
