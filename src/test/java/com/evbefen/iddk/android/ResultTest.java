/*
 * Robolectric tests of the calls that return a capture's result: images in several kinds and
 * formats, quality scores, the ISO record and the decoding of packed image data. The capture
 * helper attaches a simulated camera with the given frames, opens it and captures with the given
 * eyes value. It stores the device in a field that resultImage and the quality calls then use. The
 * images list and the count output are shared fields passed to each call. The tests cover a good
 * eye, per-slot results when one of two eyes fails, and a capture with no usable image.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    private Iddk2000Apis apis;
    private HIRICAMM device;
    private final ArrayList<IddkImage> images = new ArrayList<>();
    private final IddkInteger count = new IddkInteger();

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Frames go to the simulated camera in order. With eyes 3 the two-frame tests get one result
     * slot per frame, and the first frame lands in the first slot.
     */
    private SimulatedCamera capture(int eyes, byte[]... frames) {
        SimulatedCamera camera = SimulatedCamera.create(frames).attach();
        device = CameraFixtures.open(apis);
        CameraFixtures.capture(apis, device, eyes);
        return camera;
    }

    /**
     * Wraps the raw kind and format numbers and the quality byte, and returns only the numeric
     * result code. The images themselves land in the images field.
     */
    private int resultImage(int kind, int format, int quality) {
        return apis.getResultImage(device, new IddkImageKind(kind), new IddkImageFormat(format), (byte) quality, images, count).getValue();
    }

    /**
     * ImageIO decodes the format-10 output, so these checks need an ImageIO reader that accepts
     * that data. ImageIO.read returns null when no reader recognizes it.
     */
    private static BufferedImage jpeg2000(byte[] data) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    @Test
    public void givesTheBestImageAndItsQuality() {
        capture(0, CameraFixtures.eye(1));
        // Kind 1 with format 2 returns the captured frame unchanged: 640 pixels wide and equal
        // byte for byte.
        assertEquals(0, resultImage(1, 2, 100));
        assertEquals(1, images.size());
        assertEquals(640, images.get(0).getImageWidth());
        assertArrayEquals(CameraFixtures.eye(1), images.get(0).getImageData());
        ArrayList<IddkIrisQuality> qualities = new ArrayList<>();
        assertEquals(0, apis.getResultQuality(device, qualities, count).getValue());
        // The quality check only bounds both scores from below at 30, so the simulated scoring may
        // vary above that.
        assertTrue(qualities.get(0).getTotalScore() >= 30 && qualities.get(0).getUsableArea() >= 30);
    }

    @Test
    public void givesEachKindAndFormat() throws Exception {
        capture(0, CameraFixtures.eye(1));
        // Kind 7 halves the 640 by 480 frame to 320 by 240.
        assertEquals(0, resultImage(7, 2, 100));
        assertEquals(320, images.get(0).getImageWidth());
        assertEquals(240, images.get(0).getImageHeight());
        // Format 10 at quality 80 yields data that decodes back to the full 640-pixel width.
        assertEquals(0, resultImage(3, 10, 80));
        assertEquals(10, images.get(0).getImageFormat().getValue());
        assertEquals(640, jpeg2000(images.get(0).getImageData()).getWidth());

        // Formats 130 and 138 give data that must pass through getImageData to become usable. From
        // 130 it yields the raw 480-row frame, and from 138 a format-10 image.
        assertEquals(0, resultImage(2, 130, 100));
        IddkImage plain = new IddkImage();
        assertEquals(0, apis.getImageData(images.get(0), plain).getValue());
        assertEquals(480, plain.getImageHeight());
        assertArrayEquals(CameraFixtures.eye(1), plain.getImageData());
        assertEquals(0, resultImage(1, 138, 80));
        assertEquals(0, apis.getImageData(images.get(0), plain).getValue());
        assertEquals(10, plain.getImageFormat().getValue());
        assertEquals(480, jpeg2000(plain.getImageData()).getHeight());

        IddkDataBuffer iso = new IddkDataBuffer();
        assertEquals(0, apis.getResultIsoImage(device, new IddkIsoRevision(2), new IddkImageFormat(2), new IddkImageKind(1),
                (byte) 100, new IddkEyeSubType(0), iso).getValue());
        // The ISO record starts with the three bytes IIR. Its length is 14 + 15 bytes plus one
        // byte per pixel: 29 + 307200 = 307229.
        assertEquals("IIR", new String(iso.getData(), 0, 3));
        assertEquals(14 + 15 + 640 * 480, iso.getData().length);
    }

    @Test
    public void refusesUnknownKindsFormatsAndQualities() {
        capture(0, CameraFixtures.eye(1));
        // Kind 4, format 6 and quality 0 each get 15 on their own. The ISO call refuses revision 1
        // with kind 3, and revision 2 with kind 4103.
        assertEquals(15, resultImage(4, 2, 100));
        assertEquals(15, resultImage(1, 6, 100));
        assertEquals(15, resultImage(1, 10, 0));
        assertEquals(15, apis.getResultIsoImage(device, new IddkIsoRevision(1), new IddkImageFormat(2), new IddkImageKind(3),
                (byte) 100, new IddkEyeSubType(0), new IddkDataBuffer()).getValue());
        assertEquals(15, apis.getResultIsoImage(device, new IddkIsoRevision(2), new IddkImageFormat(2), new IddkImageKind(4103),
                (byte) 100, new IddkEyeSubType(0), new IddkDataBuffer()).getValue());
        // getImageData refuses a three-byte array starting with 7, returning 15.
        IddkImage notEvbefen = new IddkImage();
        notEvbefen.setImageData(new byte[] {7, 0, 0});
        assertEquals(15, apis.getImageData(notEvbefen, new IddkImage()).getValue());
    }

    @Test
    public void oneUnqualifiedEyeGivesTheOtherInItsSlot() {
        // With eyes 3, an eye frame followed by a blank frame returns 12296, yet two slots are
        // still filled: the image in the first and null image data in the second. The quality list
        // mirrors this with a total score of zero in slot two.
        SimulatedCamera camera = capture(3, CameraFixtures.eye(1), CameraFixtures.blank());
        assertEquals(12296, resultImage(1, 2, 100));
        assertEquals(2, images.size());
        assertArrayEquals(CameraFixtures.eye(1), images.get(0).getImageData());
        assertNull(images.get(1).getImageData());
        ArrayList<IddkIrisQuality> qualities = new ArrayList<>();
        assertEquals(12296, apis.getResultQuality(device, qualities, count).getValue());
        assertTrue(qualities.get(0).getTotalScore() > 0);
        assertEquals(0, qualities.get(1).getTotalScore());

        // The first camera is detached before the next capture attaches a new one with the frames
        // swapped. This mirrored case returns 12295 and puts the null slot first.
        camera.detach();
        capture(3, CameraFixtures.blank(), CameraFixtures.eye(2));
        assertEquals(12295, resultImage(1, 2, 100));
        assertNull(images.get(0).getImageData());
        assertArrayEquals(CameraFixtures.eye(2), images.get(1).getImageData());
    }

    @Test
    public void noQualifiedImageGivesNoResult() {
        // A single blank frame gives 12294 from both calls and no quality entries at all. This
        // differs from the two-eye case, where the failed slot is still present.
        capture(0, CameraFixtures.blank());
        assertEquals(12294, resultImage(1, 2, 100));
        ArrayList<IddkIrisQuality> qualities = new ArrayList<>();
        assertEquals(12294, apis.getResultQuality(device, qualities, count).getValue());
        assertTrue(qualities.isEmpty());
    }
}
