/*
 * Holds the communication standard, USB or UART, defaulting to IDDK_COMM_USB. An out-of-range
 * value makes isIndexUsable throw IddkException, which is printed, and value keeps its previous
 * setting.
 */
package com.evbefen.iddk.android;

public class IddkCommStd extends IddkValue {
	private static final long serialVersionUID = 1360826667806852922L;
	public static final int	IDDK_COMM_USB = 0x0001;
	public static final int	IDDK_COMM_UART = 0x0002;
	
	private int[] usableIndex = {IDDK_COMM_USB, IDDK_COMM_UART};
	
	public IddkCommStd() {
		this.value = IDDK_COMM_USB;
	}
	
	/**
	 * An invalid v leaves value as IddkValue initialized it, not IDDK_COMM_USB.
	 */
	public IddkCommStd(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCommStd invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	public void setValue(int v) {
		try {
			isIndexUsable(usableIndex, v, "IddkCommStd invalid value !");
			this.value = v;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	public String toString() {
		switch (this.value) {
		case IDDK_COMM_USB:
			return "IDDK_COMM_USB";
		case IDDK_COMM_UART:
			return "IDDK_COMM_UART";
		default: 
			return "Invalid value";	
		}
	}
}
