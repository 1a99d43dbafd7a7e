/*
 * Holds a capture operation mode, IDDK_AUTO_CAPTURE or IDDK_OPERATOR_INITIATED_AUTO_CAPTURE,
 * defaulting to the first. The constructor and setValue check v against usableIndex; on
 * IddkException they print the stack trace and skip the assignment, so an invalid value silently
 * keeps the previous one.
 */
package com.evbefen.iddk.android;

public class IddkCaptureOperationMode extends IddkValue {
	private static final long serialVersionUID = 1360826667806852924L;
	public static final int IDDK_AUTO_CAPTURE = 0x0001;
	public static final int IDDK_OPERATOR_INITIATED_AUTO_CAPTURE = 0x0002;

	private int[] usableIndex = {IDDK_AUTO_CAPTURE, IDDK_OPERATOR_INITIATED_AUTO_CAPTURE};

	public IddkCaptureOperationMode() {
		this.value = IDDK_AUTO_CAPTURE;
	}

	/**
	 * An invalid v leaves value as IddkValue initialized it, not IDDK_AUTO_CAPTURE.
	 */
	public IddkCaptureOperationMode(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCaptureOperationMode invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	public void setValue(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCaptureOperationMode invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		switch (this.value) {
		case IDDK_AUTO_CAPTURE:
			return "IDDK_AUTO_CAPTURE";
		case IDDK_OPERATOR_INITIATED_AUTO_CAPTURE:
			return "IDDK_OPERATOR_INITIATED_AUTO_CAPTURE";
		default:
			return "Invalid value";
		}
	}

}
