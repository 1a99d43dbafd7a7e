/*
 * Turns an IddkResult into its text through IddkErrorDesc, and puts the current thread to sleep.
 */
package com.nortatec.android.sdkwrapiddk2000;

import com.evbefen.iddk.android.IddkErrorDesc;
import com.evbefen.iddk.android.IddkResult;

/**
 * Helpers of the capture screen.
 */
public class DemoUtility {
	public static String getErrorDesc(IddkResult result) {
		return IddkErrorDesc.getIddkResultSpecificDesc(result);
	}

	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so the caller can still see the interruption; the
			// sleep itself ends early.
			Thread.currentThread().interrupt();
		}
	}
}
