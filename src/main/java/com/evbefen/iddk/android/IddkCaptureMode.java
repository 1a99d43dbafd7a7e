/*
 * Holds a capture mode restricted to IDDK_TIMEBASED or IDDK_FRAMEBASED, defaulting to time-based.
 * When isIndexUsable throws IddkException for a value outside usableIndex, the stack trace is
 * printed and value is left unchanged, so no error reaches the caller.
 */
package com.evbefen.iddk.android;

public final class IddkCaptureMode extends IddkValue {
	private static final long serialVersionUID = 1360826667806852923L;
	public static final int	IDDK_TIMEBASED = 0x0001;
	public static final int	IDDK_FRAMEBASED = 0x0002;
	
	private int[] usableIndex = {IDDK_TIMEBASED, IDDK_FRAMEBASED,};
	
	public IddkCaptureMode() {
		this.value = IDDK_TIMEBASED;
	}
	
	/**
	 * An invalid v leaves value as IddkValue initialized it.
	 */
	public IddkCaptureMode(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCaptureMode invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	public void setValue(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCaptureMode invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
		switch (this.value) {
		case IDDK_TIMEBASED:
			return "IDDK_TIMEBASED";
		case IDDK_FRAMEBASED:
			return "IDDK_FRAMEBASED";
		default:
			return "Invalid value";
		}	
	}
}
