/*
 * Holds one image as a result or stream call returns it; the tests read its bytes through
 * getImageData.
 */
package com.evbefen.iddk.android;

/**
 * An image from the camera: its data, size, kind and format.
 */
public class IddkImage {
	private byte[] imageData = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Kind and format start as default-constructed objects, never null.
	 */
	private IddkImageKind imageKind = new IddkImageKind();
	private IddkImageFormat imageFormat = new IddkImageFormat();

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] data) {
		imageData = data;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int width) {
		imageWidth = width;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int height) {
		imageHeight = height;
	}

	public IddkImageKind getImageKind() {
		return imageKind;
	}

	public void setImageKind(int kind) {
		imageKind = new IddkImageKind(kind);
	}

	public void setImageKind(IddkImageKind kind) {
		// Copies the int into a new object, so the image never shares the caller's IddkImageKind;
		// a null argument throws NullPointerException.
		imageKind = new IddkImageKind(kind.getValue());
	}

	public IddkImageFormat getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(int format) {
		imageFormat = new IddkImageFormat(format);
	}

	public void setImageFormat(IddkImageFormat format) {
		// Copies in the same way as setImageKind, so later changes to the argument do not reach
		// this image.
		imageFormat = new IddkImageFormat(format.getValue());
	}
}
