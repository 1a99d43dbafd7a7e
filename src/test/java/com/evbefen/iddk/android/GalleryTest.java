/*
 * Robolectric tests of the gallery calls. Before each test the fixture is reset, a simulated
 * camera showing one eye is attached and opened, and one capture is made, so every test begins
 * with a result on the device. The first test covers enrolling from a capture and from a template,
 * listing, committing, unenrolling, reloading and clearing the gallery. The second checks the
 * result codes returned for bad ids, duplicates, unknown enrollees and null inputs.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Iddk2000Apis apis;
    private HIRICAMM device;

    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        apis = Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
        SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        device = CameraFixtures.open(apis);
        // Capturing with eyes 0 gives the device a result, which enrollCapture and
        // getResultTemplate read in the tests.
        CameraFixtures.capture(apis, device, 0);
    }

    /**
     * Collects only the enroll ids and passes null for count, used and max. getGalleryInfo accepts
     * those nulls, but the second test shows that a null id list is refused with 15.
     */
    private List<String> ids() {
        ArrayList<String> ids = new ArrayList<>();
        apis.getGalleryInfo(device, ids, null, null, null);
        return ids;
    }

    @Test
    public void enrollsListsCommitsReloadsAndUnenrolls() {
        // Alice is enrolled from the current capture and Bob from the template extracted from that
        // same capture, so both entries hold the same iris.
        assertEquals(0, apis.enrollCapture(device, "Alice").getValue());
        IddkDataBuffer template = new IddkDataBuffer();
        apis.getResultTemplate(device, template);
        assertEquals(0, apis.enrollTemplate(device, "Bob", template).getValue());
        IddkInteger count = new IddkInteger();
        IddkInteger used = new IddkInteger();
        IddkInteger max = new IddkInteger();
        ArrayList<String> ids = new ArrayList<>();
        assertEquals(0, apis.getGalleryInfo(device, ids, count, used, max).getValue());
        assertEquals(List.of("Alice", "Bob"), ids);
        assertEquals(2, count.getValue());
        assertEquals(2, used.getValue());
        // max reports a capacity of 1000 entries, while used and count both equal the two
        // enrollees.
        assertEquals(1000, max.getValue());
        IddkTemplateInfo info = new IddkTemplateInfo();
        assertEquals(0, apis.getEnrolleeInfo(device, "Bob", info).getValue());
        assertEquals(1, info.getTotalIrisCount());
        IddkDataBuffer enrolled = new IddkDataBuffer();
        assertEquals(0, apis.getEnrolleeTemplate(device, "Bob", enrolled).getValue());
        assertArrayEquals(template.getData(), enrolled.getData());

        // Committing before Alice is unenrolled is what lets loadGallery bring her back: the
        // reload restores the committed gallery and drops the later unenroll.
        assertEquals(0, apis.commitGallery(device).getValue());
        assertEquals(0, apis.unenrollTemplate(device, "Alice").getValue());
        assertEquals(List.of("Bob"), ids());
        assertEquals(0, apis.loadGallery(device, ids, count, used, max).getValue());
        assertEquals(List.of("Alice", "Bob"), ids);
        // A null id unenrolls every entry. getGalleryInfo on the empty gallery then returns 16387,
        // yet it still writes 0 into count.
        assertEquals(0, apis.unenrollTemplate(device, null).getValue());
        assertEquals(16387, apis.getGalleryInfo(device, ids, count, used, max).getValue());
        assertEquals(0, count.getValue());
    }

    @Test
    public void galleryCallsCheckIdsAndEnrollees() {
        // Ids are refused with 15 when they contain a space, are empty or run to 32 characters.
        // The 31-character id is accepted, so 31 is the longest id allowed.
        assertEquals(15, apis.enrollCapture(device, "no spaces").getValue());
        assertEquals(15, apis.enrollCapture(device, "A234567890123456789012345678901X").getValue());
        assertEquals(15, apis.enrollCapture(device, "").getValue());
        assertEquals(0, apis.enrollCapture(device, "A234567890123456789012345678901").getValue());
        // Enrolling the same id a second time returns 16393 instead of replacing the entry.
        assertEquals(16393, apis.enrollCapture(device, "A234567890123456789012345678901").getValue());
        assertEquals(16389, apis.unenrollTemplate(device, "Nobody").getValue());
        assertEquals(16389, apis.getEnrolleeInfo(device, "Nobody", new IddkTemplateInfo()).getValue());
        // An empty template buffer is refused with 15 before anything is enrolled.
        assertEquals(15, apis.enrollTemplate(device, "Carol", new IddkDataBuffer()).getValue());
        assertEquals(15, apis.getGalleryInfo(device, null, null, null, null).getValue());
    }
}
