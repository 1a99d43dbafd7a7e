/*
 * Holds a capture status, defaulting to IDDK_IDLE, and accepts only the five values in
 * usableIndex. The constructor and setValue print the IddkException stack trace and skip the
 * assignment for any other value, so callers get no error.
 */
package com.evbefen.iddk.android;

public class IddkCaptureStatus extends IddkValue {
	private static final long serialVersionUID = 1360826667806852926L;
	public static final int IDDK_IDLE = 0x0000;
	public static final int IDDK_READY = 0x0001;
	public static final int IDDK_CAPTURING = 0x0002;
	public static final int IDDK_COMPLETE = 0x0003;
	public static final int IDDK_ABORT = 0x0005;
	
	/**
	 * There is no constant for 4, so setValue(4) is rejected like any unlisted value.
	 */
	private int[] usableIndex = {IDDK_IDLE, IDDK_READY, IDDK_CAPTURING, 
			IDDK_COMPLETE, IDDK_ABORT};
	
	public IddkCaptureStatus() {
		value = IDDK_IDLE;
	}
	
	public IddkCaptureStatus(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCaptureStatus invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	public void setValue(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCaptureStatus invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
		switch (value) {
		case IDDK_IDLE:
			return "IDDK_IDLE";
		case IDDK_READY:
			return "IDDK_READY";
		case IDDK_CAPTURING:
			return "IDDK_CAPTURING";
		case IDDK_COMPLETE:
			return "IDDK_COMPLETE";
		case IDDK_ABORT:
			return "IDDK_ABORT";
		default:
			return "Invalid value";
		}
		
	}
}
