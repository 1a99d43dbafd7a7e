/*
 * Collects the settings used when opening a device: communication standard, logging, UART baud
 * rate, reset on open and UART flow control. Every constructor and the three-argument
 * setInitValues set reset and flow control to false unless given explicitly. commStd is held as an
 * object, and setCommStd(int) and setInitValues change it in place through setValue, so an invalid
 * code keeps the old standard.
 */
package com.evbefen.iddk.android;

public class IddkConfig {
	private IddkCommStd commStd;
	private boolean enableLog;
	private int uartBaudrate;
	private boolean resetOnOpenDevice;
	private boolean uartFlowControl;

	public IddkConfig() {
		enableLog = false;
		uartBaudrate = 0;
		commStd = new IddkCommStd();
		resetOnOpenDevice = false;
		uartFlowControl = false;
	}
	
	/**
	 * Stores the given IddkCommStd itself, so later in-place changes are seen by the caller too.
	 */
	public IddkConfig(IddkCommStd commStdVal, boolean enableLogVal, int uartBaudrateVal) {
		commStd = commStdVal;
		enableLog = enableLogVal;
		uartBaudrate = uartBaudrateVal;
		resetOnOpenDevice = false;
		uartFlowControl = false;
	}
	
	public IddkConfig(int commStdVal, boolean enableLogVal, int uartBaudrateVal) {
		commStd = new IddkCommStd(commStdVal);
		enableLog = enableLogVal;
		uartBaudrate = uartBaudrateVal;
		resetOnOpenDevice = false;
		uartFlowControl = false;
	}
	
	public IddkConfig(int commStdVal, boolean enableLogVal, int uartBaudrateVal, boolean isReset, boolean isFlowCtl) {
		commStd = new IddkCommStd(commStdVal);
		enableLog = enableLogVal;
		uartBaudrate = uartBaudrateVal;
		resetOnOpenDevice = isReset;
		uartFlowControl = isFlowCtl;
	}
	
	/**
	 * Resets resetOnOpenDevice and uartFlowControl to false even if they were set before.
	 */
	public void setInitValues(int commStdVal, boolean enableLogVal, int uartBaudrateVal) {
		commStd.setValue(commStdVal);
		enableLog = enableLogVal;
		uartBaudrate = uartBaudrateVal;
		resetOnOpenDevice = false;
		uartFlowControl = false;
	}
	
	public void setInitValues(int commStdVal, boolean enableLogVal, int uartBaudrateVal, boolean isReset, boolean isFlowCtl) {
		commStd.setValue(commStdVal);
		enableLog = enableLogVal;
		uartBaudrate = uartBaudrateVal;
		resetOnOpenDevice = isReset;
		uartFlowControl = isFlowCtl;
	}
	
	public IddkCommStd getCommStd() {
		return commStd;
	}
	public void setCommStd(IddkCommStd value) {
		commStd = value;
	}
	/**
	 * Mutates the held object, unlike setCommStd(IddkCommStd), which replaces it.
	 */
	public void setCommStd(int value) {
		commStd.setValue(value);
	}
	
	public boolean isEnableLog() {
		return enableLog;
	}
	public void setEnableLog(boolean enableLog) {
		this.enableLog = enableLog;
	}

	public void setUartBaudrate(int uartBaudrate) {
		this.uartBaudrate = uartBaudrate;
	}
	
	public int getUartBaudrate() {
		return uartBaudrate;
	}

	public boolean isResetOnOpenDevice() {
		return resetOnOpenDevice;
	}

	public void setResetOnOpenDevice(boolean resetOnOpenDevice) {
		this.resetOnOpenDevice = resetOnOpenDevice;
	}
	
	public boolean isUartFlowControl() {
		return uartFlowControl;
	}
	
	public void setUartFlowControl(boolean uartFlowControl) {
		this.uartFlowControl = uartFlowControl;
	}
}
