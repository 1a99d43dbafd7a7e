/*
 * Plain holder that getDeviceInfo fills with the camera's product id, name, property flag, serial
 * number, device type, kernel version and revision, and features.
 */
package com.evbefen.iddk.android;

/**
 * What getDeviceInfo reads from the camera.
 */
public class IddkDeviceInfo {
	private IddkProductId productId = new IddkProductId();
	/**
	 * Strings start empty rather than null, so a caller such as the example's trim() works even
	 * when nothing was filled in.
	 */
	private String productName = "";
	private int propertyFlag = 0;
	private String serialNumber = "";
	private int deviceTypeID = 0;
	private int kernelVersion = 0;
	private int kernelRevision = 0;
	private int deviceFeatures = 0;

	public IddkProductId getProductId() {
		return productId;
	}

	public void setProductId(int pid) {
		// Each call wraps the int in a new IddkProductId, so an object returned earlier by
		// getProductId keeps its old value.
		productId = new IddkProductId(pid);
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String name) {
		productName = name;
	}

	public int getPropertyFlag() {
		return propertyFlag;
	}

	public void setPropertyFlag(int flag) {
		propertyFlag = flag;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serial) {
		serialNumber = serial;
	}

	public int getDeviceTypeID() {
		return deviceTypeID;
	}

	public void setDeviceTypeID(int id) {
		deviceTypeID = id;
	}

	public int getKernelVersion() {
		return kernelVersion;
	}

	public void setKernelVersion(int version) {
		kernelVersion = version;
	}

	public int getKernelRevision() {
		return kernelRevision;
	}

	public void setKernelRevision(int revision) {
		kernelRevision = revision;
	}

	public int getDeviceFeatures() {
		return deviceFeatures;
	}

	public void setDeviceFeatures(int features) {
		deviceFeatures = features;
	}
}
