/*
 * Robolectric tests of the capture activity driven by a simulated camera. They cover opening the
 * scanner, the kernel and serial checks, capturing one or two eyes, the result returned to the
 * caller, the idle timeout and USB plug handling. Each test starts the activity with extras naming
 * two PNG files in a temporary folder. It reads state through the status text, button states,
 * sounds and private fields fetched by reflection. start builds and sets up the activity; capture
 * clicks the capture button and then waits through CaptureRun. plug sends a USB broadcast and
 * idles the main looper so receivers run before the assertions.
 */
package com.nortatec.android.sdkwrapiddk2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbefen.iddk.android.IddkErrorDesc;
import com.evbefen.iddk.android.IddkResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import standin.CameraFixtures;
import standin.CaptureRun;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File right;
    private File left;
    private ActivityController<Iddk2000CaptureActivity> controller;

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        // The activity writes the right and left eye images to these paths, so their existence and
        // size show whether a capture was saved.
        right = new File(folder.getRoot(), "right.png");
        left = new File(folder.getRoot(), "left.png");
    }

    private Iddk2000CaptureActivity start() {
        Intent intent = new Intent()
                .putExtra("IrisRightFileNamePNG", right.getPath())
                .putExtra("IrisLeftFileNamePNG", left.getPath());
        // setup drives the activity through create, start and resume, so the scanner open attempt
        // has already run when start returns.
        controller = Robolectric.buildActivity(Iddk2000CaptureActivity.class, intent).setup();
        return controller.get();
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatusMessage)).getText().toString();
    }

    private static boolean captureEnabled(Activity activity) {
        return activity.findViewById(R.id.btnCapture).isEnabled();
    }

    private static Iddk2000CaptureActivity capture(Iddk2000CaptureActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btnCapture).performClick();
        CaptureRun.waitForCapture(activity);
        return activity;
    }

    private static void plug(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to the registered receivers before the
        // caller checks status or buttons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowMediaPlayer.State sound(Activity activity, String player) {
        // Sound state comes from a MediaPlayer field, named by player, inside the private
        // mMediaData field. Renaming either field breaks these tests.
        MediaData media = ReflectionHelpers.getField(activity, "mMediaData");
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(media, player)).getState();
    }

    @Test
    public void noCameraLeavesScannerOpeningAndCaptureDisabled() {
        Iddk2000CaptureActivity activity = start();
        // With no camera attached, the status stays at the opening text, capture stays disabled
        // and no dialog appears.
        assertEquals("Opening scanner...", status(activity));
        assertFalse(captureEnabled(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void opensTheAttachedCameraAndEnablesCapture() {
        SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        Iddk2000CaptureActivity activity = start();
        assertTrue(captureEnabled(activity));
        assertNotEquals("Opening scanner...", status(activity));
        // Once the camera is open, its serial is kept in mCurrentDeviceSerialNumber.
        assertEquals("D00002ABC1234567", ReflectionHelpers.getField(activity, "mCurrentDeviceSerialNumber"));
    }

    @Test
    public void refusesEveryKernelUpToVersion2Point24() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1));
        // Kernel 2.10 leaves the activity still opening; only an attach broadcast shows the
        // version refusal. 1.30 is refused as well, while 2.25 is accepted, so version is compared
        // first and revision second.
        camera.kernelVersion = 2;
        camera.kernelRevision = 10;
        camera.attach();
        Iddk2000CaptureActivity activity = start();
        assertEquals("Opening scanner...", status(activity));
        assertFalse(captureEnabled(activity));
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals("openDevice - Version Incompatible", status(activity));
        assertFalse(captureEnabled(activity));

        camera.kernelVersion = 1;
        camera.kernelRevision = 30;
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals("openDevice - Version Incompatible", status(activity));

        camera.kernelVersion = 2;
        camera.kernelRevision = 25;
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertTrue(captureEnabled(activity));
    }

    @Test
    public void aCameraRefusedForItsSerialStaysRefusedOnResume() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1));
        // Changing only the serial's first letter from D to X makes the open fail with openDevice
        // - Failed.
        camera.serial = "X00002ABC1234567";
        camera.attach();
        Iddk2000CaptureActivity activity = start();
        assertFalse(captureEnabled(activity));
        assertEquals("openDevice - Failed", status(activity));
    }

    @Test
    public void capturesBothEyesShowsScoresAndWritesMirroredPngs() throws Exception {
        SimulatedCamera.create(CameraFixtures.eye(1), CameraFixtures.eye(2)).attach();
        Iddk2000CaptureActivity activity = capture(start());
        // Two frames produce a two-line status with the left eye first.
        assertTrue(status(activity), status(activity).matches("Left Eye: Total Score = \\d+, Usable Area = \\d+\nRight Eye: Total Score = \\d+, Usable Area = \\d+"));
        assertTrue(activity.findViewById(R.id.btnOK).isEnabled());
        assertTrue(right.length() > 0 && left.length() > 0);
        BufferedImage saved = ImageIO.read(left);
        byte[] eye = CameraFixtures.eye(1);
        // Pixel (400, 250) of the first frame appears at x = WIDTH - 1 - 400 in the left PNG, so
        // the saved image is mirrored horizontally. Masking both sides with 0xFF compares the
        // unsigned frame byte with the low byte of the RGB value.
        assertEquals(eye[250 * SimulatedCamera.WIDTH + 400] & 0xFF, saved.getRGB(SimulatedCamera.WIDTH - 1 - 400, 250) & 0xFF);
        assertTrue(((ImageView) activity.findViewById(R.id.captureview1)).getDrawable() != null);
        assertTrue(((ImageView) activity.findViewById(R.id.captureview2)).getDrawable() != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(activity, "moveEyeClosePlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(activity, "eyeDetectedPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(activity, "captureFinishedPlayer"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void okAfterASingleEyeCaptureReturnsTheSerial() throws Exception {
        SimulatedCamera.create(CameraFixtures.eye(3)).attach();
        Iddk2000CaptureActivity activity = capture(start());
        // One frame gives a single-line status with no eye name, and only the right PNG is
        // checked.
        assertTrue(status(activity).startsWith("Total Score = "));
        assertTrue(right.length() > 0);
        assertTrue(activity.findViewById(R.id.btnOK).isEnabled());
        // Clicking OK finishes the activity with RESULT_OK, Captured as the string true and the
        // camera serial.
        activity.findViewById(R.id.btnOK).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
        assertEquals("D00002ABC1234567", shadowOf(activity).getResultIntent().getStringExtra("SerialNumber"));
    }

    @Test
    public void aBlankCaptureQualifiesNoImage() throws Exception {
        SimulatedCamera.create(CameraFixtures.blank()).attach();
        Iddk2000CaptureActivity activity = capture(start());
        // When no image qualifies, OK stays disabled, no right PNG is written and the no-eye sound
        // plays.
        assertEquals("No qualified images", status(activity));
        assertFalse(activity.findViewById(R.id.btnOK).isEnabled());
        assertFalse(right.exists());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(activity, "noEyeQualifiedPlayer"));
    }

    @Test
    public void aFailingStepShowsTheErrorsDescription() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        Iddk2000CaptureActivity activity = start();
        // Detaching after the open makes the capture click fail. The alert carries the description
        // for result code 8, and the capture button is enabled again.
        camera.detach();
        activity.findViewById(R.id.btnCapture).performClick();
        assertEquals(IddkErrorDesc.getIddkResultSpecificDesc(new IddkResult(8)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(captureEnabled(activity));
    }

    @Test
    public void aFrameShownAMinuteAfterTheLastCaptureCancels() throws Exception {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1));
        camera.frameMillis = 500;
        camera.attach();
        Iddk2000CaptureActivity activity = start();
        // m_dLastActivity is set 61 seconds back, past one minute, with frameMillis at 500. The
        // capture then ends with the activity finishing, RESULT_CANCELED and Captured as false.
        ReflectionHelpers.setField(activity, "m_dLastActivity", new Date(System.currentTimeMillis() - 61000));
        capture(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("false", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
    }

    @Test
    public void plugEventsAndLifecycleReopenAndReleaseTheCamera() {
        SimulatedCamera camera = SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        Iddk2000CaptureActivity activity = start();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        camera.detach();
        // Detaching posts one notification, disables capture and plays the disconnected sound.
        // Reattaching enables capture again, and a pause then resume keeps it enabled.
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertFalse(captureEnabled(activity));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(activity, "deviceDisconnected"));

        camera.attach();
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertTrue(captureEnabled(activity));

        controller.pause();
        controller.resume();
        assertTrue(captureEnabled(activity));

        // Full teardown must clear the notification, leave the LED entry at index 2 off and
        // unregister the USB attach receiver.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("off", camera.leds.get(2));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.getIntentFilter().hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }
}
