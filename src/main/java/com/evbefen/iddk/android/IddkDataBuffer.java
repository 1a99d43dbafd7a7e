package com.evbefen.iddk.android;

/**
 * A byte array that a call takes or fills in.
 */
public class IddkDataBuffer {
	private byte[] data = null;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		// Keeps the given array itself, so later changes by the caller show through.
		this.data = data;
	}
}
