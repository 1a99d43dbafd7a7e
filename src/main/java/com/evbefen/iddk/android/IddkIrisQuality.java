package com.evbefen.iddk.android;

/**
 * Quality of one eye's result image, as the camera scores it (0 to 100 each).
 */
public class IddkIrisQuality {
	private int totalScore = 0;
	private int usableArea = 0;

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(byte score) {
		// Reads the byte as unsigned: (byte) -56 becomes 200.
		totalScore = score & 0xff;
	}

	public int getUsableArea() {
		return usableArea;
	}

	public void setUsableArea(byte area) {
		// Unsigned as well, so the range is 0 to 255.
		usableArea = area & 0xff;
	}
}
