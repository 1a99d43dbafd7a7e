package com.nortatec.android.sdkwrapiddk2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    @Test
    public void noCameraLeavesScannerOpeningAndCaptureDisabled() {
        Iddk2000CaptureActivity activity = Robolectric.buildActivity(Iddk2000CaptureActivity.class).setup().get();
        assertEquals("Opening scanner...", ((TextView) activity.findViewById(R.id.txtStatusMessage)).getText().toString());
        assertFalse(activity.findViewById(R.id.btnCapture).isEnabled());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
