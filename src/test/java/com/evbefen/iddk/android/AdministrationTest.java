/*
 * Tests admin enrollment, login, logout, locking and role changes. Before each test, setUp calls
 * freshProcess, takes the Iddk2000Apis instance, attaches a camera showing eye 1, opens it and
 * captures once.
 */
package com.evbefen.iddk.android;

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
public class AdministrationTest {
    /**
     * One admin role object, shared by the login and setUserRole calls.
     */
    private static final IddkSystemRole ADMIN = new IddkSystemRole(IddkSystemRole.IDDK_SYS_ROLE_ADMIN);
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
    public void anAdminLogsInByIrisAndLocksAndUnlocksTheDevice() {
        assertEquals(0, apis.enrollAsAdmin(device, "Admin1").getValue());
        ArrayList<String> admins = new ArrayList<>();
        assertEquals(0, apis.getAdminGalleryInfo(device, admins, null, null, null).getValue());
        assertEquals(List.of("Admin1"), admins);
        // Before any login, lockDevice gets 8208, the same code that unenrollAdmin gets after
        // logout and that setUserRole gets when a superuser asks for the admin role.
        assertEquals(8208, apis.lockDevice(device).getValue());

        assertEquals(0, apis.login(device, "Admin1", ADMIN).getValue());
        assertEquals(0, apis.lockDevice(device).getValue());
        // While the device is locked, enrolling User1 gets 4106; after unlockDevice the same call
        // returns 0.
        assertEquals(4106, apis.enrollCapture(device, "User1").getValue());
        assertEquals(0, apis.unlockDevice(device).getValue());
        assertEquals(0, apis.enrollCapture(device, "User1").getValue());
        assertEquals(0, apis.setUserRole(device, "User1", new IddkSystemRole(IddkSystemRole.IDDK_SYS_ROLE_SUPERUSER)).getValue());
        assertEquals(0, apis.logout(device).getValue());
        assertEquals(8208, apis.unenrollAdmin(device, "Admin1").getValue());
        // The superuser login succeeds but cannot make User1 an admin; logging in as Admin1 again
        // then lets the admin unenroll itself.
        assertEquals(0, apis.login(device, "User1", new IddkSystemRole(IddkSystemRole.IDDK_SYS_ROLE_SUPERUSER)).getValue());
        assertEquals(8208, apis.setUserRole(device, "User1", ADMIN).getValue());
        assertEquals(0, apis.login(device, "Admin1", ADMIN).getValue());
        assertEquals(0, apis.unenrollAdmin(device, "Admin1").getValue());
        // With the only admin unenrolled, the admin gallery query returns 16387.
        assertEquals(16387, apis.getAdminGalleryInfo(device, admins, null, null, null).getValue());
    }

    @Test
    public void loginAndRolesCheckTheirIrisIdAndRole() {
        assertEquals(0, apis.enrollAsAdmin(device, "Admin1").getValue());
        // The camera now shows eye 2 and captures again, so the login for Admin1, enrolled from
        // eye 1, gets 8193 instead of 0.
        camera.show(CameraFixtures.eye(2));
        CameraFixtures.capture(apis, device, 0);
        assertEquals(8193, apis.login(device, "Admin1", ADMIN).getValue());
        // An id that was never enrolled gets 16389, while a null role, the id bad-id, a null user
        // id and a null enroll id each get 15.
        assertEquals(16389, apis.login(device, "Nobody", ADMIN).getValue());
        assertEquals(15, apis.login(device, "Admin1", null).getValue());
        assertEquals(15, apis.login(device, "bad-id", ADMIN).getValue());
        assertEquals(15, apis.setUserRole(device, null, ADMIN).getValue());
        assertEquals(15, apis.enrollAsAdmin(device, null).getValue());
    }
}
