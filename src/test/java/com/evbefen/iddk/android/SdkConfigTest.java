package com.evbefen.iddk.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    @Test
    public void setSdkConfigAcceptsUsbOnly() {
        Iddk2000Apis.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, Iddk2000Apis.setSdkConfig(new IddkConfig(1, false, 115200)).getValue());
        assertEquals(20, Iddk2000Apis.setSdkConfig(new IddkConfig(2, false, 115200)).getValue());
        assertEquals(15, Iddk2000Apis.setSdkConfig(new IddkConfig(3, false, 115200)).getValue());
        assertEquals(15, Iddk2000Apis.setSdkConfig(null).getValue());
    }
}
