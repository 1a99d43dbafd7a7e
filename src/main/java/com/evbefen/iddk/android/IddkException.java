package com.evbefen.iddk.android;

/**
 * Thrown when a value is not usable for an Iddk value class.
 */
public class IddkException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable between builds.
	 */
	private static final long serialVersionUID = 1360826667806852940L;

	public IddkException(String message) {
		super(message);
	}
}
