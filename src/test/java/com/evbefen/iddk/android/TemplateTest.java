/*
 * Robolectric tests of template extraction, inspection and comparison. Setup keeps the simulated
 * camera so a test can change the shown eye and capture again. The first test matches a capture
 * against its own template, then tests a different eye against it. The second checks result codes
 * for bad templates, ids and outputs.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    private Iddk2000Apis apis;
    private SimulatedCamera camera;
    private HIRICAMM device;

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
        camera = SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        device = CameraFixtures.open(apis);
        CameraFixtures.capture(apis, device, 0);
    }

    @Test
    public void aTemplateOfTheCaptureMatchesItAndNotAnotherEye() {
        IddkDataBuffer template = new IddkDataBuffer();
        assertEquals(0, apis.getResultTemplate(device, template).getValue());
        IddkTemplateInfo info = new IddkTemplateInfo();
        assertEquals(0, apis.getTemplateInfo(device, template, info).getValue());
        // A single-eye capture yields one iris in the template, counted as unknown.
        assertEquals(1, info.getTotalIrisCount());
        assertEquals(1, info.getUnknownIrisCount());
        assertEquals(0, apis.enrollTemplate(device, "Alice", template).getValue());

        ArrayList<IddkComparisonResult> matches = new ArrayList<>();
        // With threshold 1.0, Alice is returned at distance 0 from the capture she was enrolled
        // from.
        assertEquals(0, apis.compare1N(device, 1.0f, matches).getValue());
        assertEquals(1, matches.size());
        assertEquals("Alice", matches.get(0).getEnrollId());
        assertEquals(0.0f, matches.get(0).getDistance(), 0);
        IddkFloat distance = new IddkFloat();
        assertEquals(0, apis.compare11(device, "Alice", distance).getValue());
        assertEquals(0.0f, distance.getValue(), 0);

        // After the camera shows eye 2 and captures again, compare1N with the same 1.0 threshold
        // finds no match. Comparing the stored template against the new capture gives a distance
        // above 1.1.
        camera.show(CameraFixtures.eye(2));
        CameraFixtures.capture(apis, device, 0);
        matches.clear();
        assertEquals(0, apis.compare1N(device, 1.0f, matches).getValue());
        assertTrue(matches.isEmpty());
        assertEquals(0, apis.compare11WithTemplate(device, template, distance).getValue());
        assertTrue(distance.getValue() > 1.1f);
    }

    @Test
    public void templateCallsCheckTheirInput() {
        IddkDataBuffer corrupted = new IddkDataBuffer();
        corrupted.setData(new byte[] {1, 2, 3});
        // Three arbitrary bytes give 20482 from both template calls, while a 700416-byte buffer
        // gets 15 instead.
        assertEquals(20482, apis.getTemplateInfo(device, corrupted, new IddkTemplateInfo()).getValue());
        assertEquals(20482, apis.compare11WithTemplate(device, corrupted, new IddkFloat()).getValue());
        corrupted.setData(new byte[700416]);
        assertEquals(15, apis.getTemplateInfo(device, corrupted, new IddkTemplateInfo()).getValue());
        // An id containing spaces gets 15 before any lookup, while a valid but unknown id gets
        // 16389.
        assertEquals(15, apis.compare11(device, "not an id", new IddkFloat()).getValue());
        assertEquals(16389, apis.compare11(device, "Nobody", new IddkFloat()).getValue());
        // compare1N on the empty gallery gives 16387, the same code getGalleryInfo returns for an
        // empty gallery. A null result list gets 15.
        assertEquals(16387, apis.compare1N(device, 1.0f, new ArrayList<>()).getValue());
        assertEquals(15, apis.compare1N(device, 1.0f, null).getValue());
    }
}
