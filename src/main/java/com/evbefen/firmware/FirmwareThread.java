/*
 * Runs one FirmwareProc callback with its parameters and device handle on a separate thread.
 * startThread sets mRunning before start, and run clears it when the callback returns; stopThread
 * clears it and joins, waiting forever for INFINITE, but does not interrupt the callback.
 */
package com.evbefen.firmware;

import com.evbefen.driver.UsbLog;
import com.evbefen.iddk.android.HIRICAMM;

public class FirmwareThread extends Thread {
	public static final int INFINITE = -1;
	private volatile boolean	mRunning = false;
	private FirmwareProc mProc = null;
	private Object mParams = null;
	private HIRICAMM mDeviceHandle = null;

	public FirmwareThread() {
		mRunning = false;
	}

	protected void finalize() {
		stopThread(10000);		
	}
	
	public void run() {	
		if (mProc != null && mRunning) {
			mProc.Invoke(mParams, mDeviceHandle);
		}			

		mRunning = false;
	}

	public boolean isThreadRunning()	{ return mRunning;	}
	
	public void stopThread(int maxTimeOut) {
		if(mRunning == false) {
			return;
		}
		mRunning = false;
		try{			
			if (maxTimeOut == INFINITE) {
				join();				
			} else {				
				join(maxTimeOut);				
			}	
			
		}catch(InterruptedException e) {			
			Thread.currentThread().interrupt();
			e.printStackTrace();
			UsbLog.writeToFile("Capture thread exception !", UsbLog.LEVEL_FIRMWARE);
		}
	}

	/**
	 * Always returns true; as with any Thread, a second start on the same object throws
	 * IllegalThreadStateException.
	 */
	public boolean startThread(FirmwareProc fwProc, Object params, HIRICAMM deviceHandle) {
		mRunning	= false;
		mProc		= fwProc;
		mParams 	= params;
		mRunning	= true;
		mDeviceHandle = deviceHandle;
		start();
		return true;
	}
	
}
