package com.evbefen.iddk.android;

import java.io.Serializable;

/**
 * Base of every Iddk value class: one int, checked by subclasses against their usable values.
 */
public class IddkValue implements Serializable {
	/**
	 * A fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1360826667806852920L;

	protected int value;

	public IddkValue() {
		value = 0;
	}

	public IddkValue(int v) {
		value = v;
	}

	public IddkValue(IddkValue v) {
		// A null source copies as 0.
		value = (v == null) ? 0 : v.value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int v) {
		value = v;
	}

	public int intValue() {
		return value;
	}

	public byte byteValue() {
		// Keeps the low 8 bits: 300 becomes 44.
		return (byte) value;
	}

	/**
	 * Throws when v is not one of the usable values.
	 */
	protected void isIndexUsable(int[] usableIndex, int v, String message) throws IddkException {
		// Linear search. An empty array makes every value throw.
		for (int usable : usableIndex) {
			if (usable == v) {
				return;
			}
		}
		throw new IddkException(message);
	}

	public String toString() {
		return String.valueOf(value);
	}
}
