package com.evbefen.firmware;

import com.evbefen.iddk.android.HIRICAMM;

/**
 * The procedure a FirmwareThread runs.
 */
public interface FirmwareProc {
	/**
	 * Receives an untyped parameter together with the device to act on.
	 */
	void Invoke(Object param, HIRICAMM device);
}
