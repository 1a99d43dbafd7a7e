package com.evbefen.iddk.android;

/**
 * An int that a call fills in for its caller.
 */
public class IddkInteger extends IddkValue {
	/**
	 * A fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1360826667806852941L;

	public IddkInteger() {
		super();
	}

	public IddkInteger(int v) {
		super(v);
	}
}
