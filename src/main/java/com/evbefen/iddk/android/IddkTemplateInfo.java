/*
 * Holds the template and creator versions and the left, right, unknown and total iris counts read
 * for a template or an enrollee.
 */
package com.evbefen.iddk.android;

/**
 * Versions and iris counts of a template or an enrollee.
 */
public class IddkTemplateInfo {
	private int templateVersion = 0;
	private int creatorVersion = 0;
	private int leftIrisCount = 0;
	private int rightIrisCount = 0;
	private int unknownIrisCount = 0;
	private int totalIrisCount = 0;

	public int getTemplateVersion() {
		return templateVersion;
	}

	public void setTemplateVersion(int version) {
		templateVersion = version;
	}

	public int getCreatorVersion() {
		return creatorVersion;
	}

	public void setCreatorVersion(int version) {
		creatorVersion = version;
	}

	public int getLeftIrisCount() {
		return leftIrisCount;
	}

	public void setLeftIrisCount(byte count) {
		// Masking with 0xff reads the byte as unsigned, so a count of 200, which arrives as byte
		// -56, is stored as 200; each count setter does the same, giving 0 to 255.
		leftIrisCount = count & 0xff;
	}

	public int getRightIrisCount() {
		return rightIrisCount;
	}

	public void setRightIrisCount(byte count) {
		rightIrisCount = count & 0xff;
	}

	public int getUnknownIrisCount() {
		return unknownIrisCount;
	}

	public void setUnknownIrisCount(byte count) {
		unknownIrisCount = count & 0xff;
	}

	public int getTotalIrisCount() {
		return totalIrisCount;
	}

	public void setTotalIrisCount(byte count) {
		totalIrisCount = count & 0xff;
	}
}
