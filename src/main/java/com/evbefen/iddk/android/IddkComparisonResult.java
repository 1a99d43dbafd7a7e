package com.evbefen.iddk.android;

/**
 * One enrollee found by compare1N and its distance to the captured template.
 */
public class IddkComparisonResult {
	/**
	 * Set only by the constructor; the class has no setters.
	 */
	private String enrollId;
	private float distance;

	public IddkComparisonResult(String enrollId, float distance) {
		this.enrollId = enrollId;
		this.distance = distance;
	}

	public String getEnrollId() {
		return enrollId;
	}

	public float getDistance() {
		return distance;
	}
}
