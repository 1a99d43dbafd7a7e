/*
 * Wraps a mutable int device handle, -1 when built empty or copied from null; the copy constructor
 * copies the value, so later setHandle calls on either object do not affect the other.
 */
package com.evbefen.iddk.android;

public final class HIRICAMM {
	private int	handle;
	
	public HIRICAMM() {
		handle = -1;
	}
	
	public HIRICAMM(int h) {
		handle = h;
	}
	
	public HIRICAMM(HIRICAMM hDevice) {
		if (hDevice == null) {
			handle = -1;
		} else {
			handle = hDevice.handle;
		}
	}
	
	public int getHandle() {
		return handle;
	}
	
	public void setHandle(int value) {
		this.handle = value;
	}
	
	/**
	 * Equality compares only the handle value, and hashCode matches it.
	 */
	public boolean equals(Object c) {
		if (c == null || !(c instanceof HIRICAMM)) return false;

		return (this.handle == ((HIRICAMM)c).handle);
	}

	public int hashCode() {
		return handle;
	}
}
