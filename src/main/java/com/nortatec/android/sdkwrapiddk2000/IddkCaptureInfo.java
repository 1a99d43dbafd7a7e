/*
 * Holds the settings the capture screen passes to startCapture: the operation, capture and quality
 * modes as their value objects, the image count, the saveBest and showStream flags, and a name
 * prefix.
 */
package com.nortatec.android.sdkwrapiddk2000;

import com.evbefen.iddk.android.IddkCaptureMode;
import com.evbefen.iddk.android.IddkCaptureOperationMode;
import com.evbefen.iddk.android.IddkQualityMode;

/**
 * The capture screen's capture settings, in the form startCapture takes them.
 */
public class IddkCaptureInfo {
	private IddkCaptureOperationMode captureOperationMode = new IddkCaptureOperationMode();
	/**
	 * Starts at 0; CaptureTest gets 15 from startCapture for a count of 0, so set the count before
	 * the settings are used.
	 */
	private int count = 0;
	private IddkCaptureMode captureMode = new IddkCaptureMode();
	private IddkQualityMode qualitymode = new IddkQualityMode();
	private String prefixName = "";
	private boolean saveBest = false;
	private boolean showStream = false;

	public IddkCaptureOperationMode getCaptureOperationMode() {
		return captureOperationMode;
	}

	public void setCaptureOperationMode(int mode) {
		// Each mode setter builds a new value object from the int, so objects handed out earlier
		// by the getters keep their old mode.
		captureOperationMode = new IddkCaptureOperationMode(mode);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public IddkCaptureMode getCaptureMode() {
		return captureMode;
	}

	public void setCaptureMode(int mode) {
		captureMode = new IddkCaptureMode(mode);
	}

	public IddkQualityMode getQualitymode() {
		return qualitymode;
	}

	public void setQualitymode(int mode) {
		qualitymode = new IddkQualityMode(mode);
	}

	public void setPrefixName(String prefixName) {
		this.prefixName = prefixName;
	}

	public boolean isSaveBest() {
		return saveBest;
	}

	public void setSaveBest(boolean saveBest) {
		this.saveBest = saveBest;
	}

	public boolean isShowStream() {
		return showStream;
	}

	public void setShowStream(boolean showStream) {
		this.showStream = showStream;
	}
}
