package com.evbefen.iddk.android;

import java.util.ArrayList;

/**
 * Callback of startCapture: the capture worker hands it stream images, each status change and an
 * error that ends the capture.
 */
public interface IddkCaptureProc {
	/**
	 * Any argument may be null. The tests' callback checks images and status before using them.
	 */
	void invoke(ArrayList<IddkImage> images, IddkInteger imageCount,
			IddkCaptureStatus captureStatus, IddkResult captureError);
}
