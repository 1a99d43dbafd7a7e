/*
 * Robolectric tests of the static configuration calls: the version number and description text,
 * setSdkConfig with getSdkConfig, and the log switch. Setup resets the fixture and creates the
 * instance without keeping it. The log test fetches the instance again to scan for devices after
 * logging is switched on.
 */
package com.evbefen.iddk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import standin.CameraFixtures;
import standin.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    @Before
    public void setUp() {
        CameraFixtures.freshProcess();
        Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void reportsItsVersionAndDescription() {
        // The version packs major, minor and revision into separate bytes: 3 << 24 | 4 << 16 | 1 =
        // 50593793. This matches the 3.4.1 text expected at the end of the description's first
        // line.
        assertEquals((3 << 24) | (4 << 16) | 1, Iddk2000Apis.getSdkVersion());
        StringBuffer description = new StringBuffer();
        assertEquals(0, Iddk2000Apis.getSdkDescription(description).getValue());
        String firstLine = description.toString().split("\n")[0];
        assertTrue(firstLine.endsWith(" SDK version 3.4.1."));
        // A null StringBuffer is refused with 15.
        assertEquals(15, Iddk2000Apis.getSdkDescription(null).getValue());
    }

    @Test
    public void setSdkConfigAcceptsUsbOnlyAndGetSdkConfigReturnsIt() {
        // The five-argument form with comm standard 1 is accepted and read back, including baud
        // rate 9600 and the reset-on-open flag. Standard 2 gets 20, 3 gets 15 and null gets 15, so
        // of these only 1 is accepted.
        assertEquals(0, Iddk2000Apis.setSdkConfig(new IddkConfig(1, false, 9600, true, false)).getValue());
        IddkConfig config = new IddkConfig();
        assertEquals(0, Iddk2000Apis.getSdkConfig(config).getValue());
        assertEquals(1, config.getCommStd().getValue());
        assertEquals(9600, config.getUartBaudrate());
        assertTrue(config.isResetOnOpenDevice());
        assertEquals(20, Iddk2000Apis.setSdkConfig(new IddkConfig(2, false, 115200)).getValue());
        assertEquals(15, Iddk2000Apis.setSdkConfig(new IddkConfig(3, false, 115200)).getValue());
        assertEquals(15, Iddk2000Apis.setSdkConfig(null).getValue());
    }

    @Test
    public void theLogSwitchMakesUsbLogWriteItsFile() throws Exception {
        SimulatedCamera.create(CameraFixtures.eye(1)).attach();
        assertEquals(0, Iddk2000Apis.setSdkConfig(new IddkConfig(1, true, 115200)).getValue());
        Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication()).scanDevices(new ArrayList<>());
        Calendar now = Calendar.getInstance();
        // The file name uses Calendar.MONTH as returned, and that field counts from 0. So the name
        // carries a month number one lower than the calendar month.
        File log = new File(Environment.getExternalStorageDirectory(), "evbefen/logs/Log_" + now.get(Calendar.DAY_OF_MONTH)
                + "_" + now.get(Calendar.MONTH) + "_" + now.get(Calendar.YEAR) + ".txt");
        // Scanning with logging on must have written the Found device line for the attached
        // simulated camera.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Found device: 1F63:F001"));
    }
}
