/*
 * Robolectric tests of the certificate, nonvolatile-info and encrypted-result calls on a simulated
 * camera opened in setup. The first test updates, reads back and resets certificates, and checks
 * empty, oversized and null inputs. The second captures once, then compares the encrypted image,
 * ISO and template outputs with their plain forms. It also checks that an encrypted template
 * enrolls and compares at the same distance as the capture it came from.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static standin.CameraFixtures.buffer;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private Iddk2000Apis apis;
    private HIRICAMM device;

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
        SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        device = CameraFixtures.open(apis);
    }

    @Test
    public void certificatesAreKeptReturnedAndReset() {
        IddkDataBuffer certificate = new IddkDataBuffer();
        // A certificate can be read before any update. After resetCertificates, the one returned
        // no longer equals the signed bytes written below.
        assertEquals(0, apis.getCameraCertificate(device, certificate).getValue());
        byte[] signed = "signed camera certificate".getBytes();
        // The camera certificate update takes a password buffer. Passing null in its place is
        // refused with 15.
        assertEquals(0, apis.updateCameraCertificate(device, buffer(signed), buffer("password".getBytes())).getValue());
        assertEquals(0, apis.getCameraCertificate(device, certificate).getValue());
        assertArrayEquals(signed, certificate.getData());
        assertEquals(0, apis.updateCustomerCertificate(device, buffer("customer certificate".getBytes())).getValue());
        assertEquals(0, apis.resetCertificates(device, true, true).getValue());
        assertEquals(0, apis.getCameraCertificate(device, certificate).getValue());
        assertFalse(Arrays.equals(signed, certificate.getData()));
        // Nonvolatile info accepts three bytes and also null, but an empty array is refused with
        // 15.
        assertEquals(0, apis.updateNonvolatileInfo(device, buffer(new byte[] {1, 2, 3})).getValue());
        assertEquals(0, apis.updateNonvolatileInfo(device, null).getValue());

        assertEquals(15, apis.updateNonvolatileInfo(device, buffer(new byte[0])).getValue());
        // A 700417-byte customer certificate is refused with 15.
        assertEquals(15, apis.updateCustomerCertificate(device, buffer(new byte[700417])).getValue());
        assertEquals(15, apis.updateCameraCertificate(device, buffer(signed), null).getValue());
        assertEquals(15, apis.getCameraCertificate(device, null).getValue());
    }

    @Test
    public void encryptedResultsCarryTheCapture() {
        CameraFixtures.capture(apis, device, 0);
        byte[] volatileInfo = {9, 8, 7, 6};
        ArrayList<IddkDataBuffer> blocks = new ArrayList<>();
        IddkInteger count = new IddkInteger();
        assertEquals(0, apis.getEncryptedResultImage(device, new IddkImageKind(1), new IddkImageFormat(2), (byte) 100,
                buffer(volatileInfo), blocks, count).getValue());
        // The block is read little-endian: a 4-byte length for the volatile info, the info itself,
        // then a 4-byte length for the payload. With 4 info bytes the payload length sits at
        // offset 8 and equals 10 + 640 * 480 = 307210. The whole block is 8 + 4 + 307210 = 307222
        // bytes.
        ByteBuffer block = ByteBuffer.wrap(blocks.get(0).getData()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(volatileInfo.length, block.getInt());
        assertEquals(10 + 640 * 480, block.getInt(4 + volatileInfo.length));
        assertEquals(8 + volatileInfo.length + 10 + 640 * 480, blocks.get(0).getData().length);

        IddkDataBuffer plainIso = new IddkDataBuffer();
        IddkDataBuffer encryptedIso = new IddkDataBuffer();
        // The plain ISO record is fetched only so its length and bytes can be compared; its return
        // code goes unchecked.
        apis.getResultIsoImage(device, new IddkIsoRevision(2), new IddkImageFormat(2), new IddkImageKind(1), (byte) 100,
                new IddkEyeSubType(0), plainIso);
        assertEquals(0, apis.getEncryptedResultIsoImage(device, new IddkIsoRevision(2), new IddkImageFormat(2),
                new IddkImageKind(1), (byte) 100, new IddkEyeSubType(0), buffer(volatileInfo), encryptedIso).getValue());
        // Encryption keeps the ISO record's length but changes its bytes.
        assertEquals(plainIso.getData().length, encryptedIso.getData().length);
        assertFalse(Arrays.equals(plainIso.getData(), encryptedIso.getData()));

        IddkDataBuffer encryptedTemplate = new IddkDataBuffer();
        assertEquals(0, apis.getEncryptedResultTemplate(device, buffer(volatileInfo), encryptedTemplate).getValue());
        assertEquals(0, apis.enrollEncryptedTemplate(device, "Enc1", encryptedTemplate).getValue());
        // distance starts at 9 so the 0 checked below must come from compare11 itself, which
        // matches the encrypted enrollment against the same capture.
        IddkFloat distance = new IddkFloat(9);
        assertEquals(0, apis.compare11(device, "Enc1", distance).getValue());
        assertEquals(0.0f, distance.getValue(), 0);
        IddkDataBuffer enrolled = new IddkDataBuffer();
        assertEquals(0, apis.getEncryptedEnrolleeTemplate(device, buffer(volatileInfo), "Enc1", enrolled).getValue());
        // distance is reset to 9 so that the 0 must come from compare11WithEncryptedTemplate.
        distance.setValue(9);
        assertEquals(0, apis.compare11WithEncryptedTemplate(device, enrolled, distance).getValue());
        assertEquals(0.0f, distance.getValue(), 0);

        // Volatile info of 65 bytes, of zero bytes and null are each refused with 15, while the
        // 4-byte info above works.
        assertEquals(15, apis.getEncryptedResultImage(device, new IddkImageKind(1), new IddkImageFormat(2), (byte) 100,
                buffer(new byte[65]), blocks, count).getValue());
        assertEquals(15, apis.getEncryptedResultTemplate(device, buffer(new byte[0]), encryptedTemplate).getValue());
        assertEquals(15, apis.getEncryptedEnrolleeTemplate(device, null, "no id", enrolled).getValue());
    }
}
