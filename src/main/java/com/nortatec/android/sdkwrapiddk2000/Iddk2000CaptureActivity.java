/*
 * Drives a USB iris scanner through the Iddk2000Apis SDK and returns the captured eye images to
 * the calling activity. initApp sets up the SDK and a USB broadcast receiver, updateListOfDevices
 * picks the first scanned device, and openDevice opens it, rejects old kernels and enables
 * Capture. Capture runs startCamera, which initializes the camera, fills mCaptureInfo in
 * setNativeConfig and starts a CaptureTask. That task streams preview frames, polls the capture
 * status until it completes or aborts, then shows the best images and their quality and writes
 * them as PNG files to the paths passed in the intent. OK, or an idle timeout, ends the activity
 * through doFinish, which sets the result extras and releases the scanner; the flags m_bInited,
 * mIsCameraReady and mIspreviewing decide which setup and teardown steps each call still performs.
 */
package com.nortatec.android.sdkwrapiddk2000;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbefen.driver.UsbNotification;
import com.evbefen.iddk.android.HIRICAMM;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkCaptureMode;
import com.evbefen.iddk.android.IddkCaptureOperationMode;
import com.evbefen.iddk.android.IddkCaptureStatus;
import com.evbefen.iddk.android.IddkCommStd;
import com.evbefen.iddk.android.IddkConfig;
import com.evbefen.iddk.android.IddkDeviceConfig;
import com.evbefen.iddk.android.IddkDeviceInfo;
import com.evbefen.iddk.android.IddkEyeSubType;
import com.evbefen.iddk.android.IddkImage;
import com.evbefen.iddk.android.IddkImageFormat;
import com.evbefen.iddk.android.IddkImageKind;
import com.evbefen.iddk.android.IddkInteger;
import com.evbefen.iddk.android.IddkIrisQuality;
import com.evbefen.iddk.android.IddkQualityMode;
import com.evbefen.iddk.android.IddkResult;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class Iddk2000CaptureActivity extends Activity {

	private Context m_oCurrentContext = this;
	private Window m_oWindow;
	private TextView m_txtStatusMessage;
	private Button m_btnCapture;
	private Button m_btnOK;

	/**
	 * Set to true only at the end of a successful initApp and cleared by releaseScanner;
	 * openDevice, onResume and the USB handler do nothing with the device while it is false.
	 */
	private Boolean m_bInited = false;
	/**
	 * Read and cleared by DoAutoStart, so any automatic click happens at most once per time the
	 * flag is set.
	 */
	private Boolean m_bAutoStart = false;
	private Boolean m_bCaptured = false;
	/**
	 * Start of the idle period for the timeout check in onProgressUpdate; set in onCreate and
	 * again when a capture completes.
	 */
	private Date m_dLastActivity;
	private String m_sLastError = "";
	/**
	 * Output paths for the saved best images, taken from the launching intent's extras in
	 * onCreate.
	 */
	private String m_sIrisRightFileNamePNG = "";
	private String m_sIrisLeftFileNamePNG = "";

	private ImageView mCaptureViewRight = null;
	private ImageView mCaptureViewLeft = null;
	/**
	 * Static, so the SDK instance is shared by every instance of this activity in the process.
	 */
	private static Iddk2000Apis mApis = null;
	private HIRICAMM mDeviceHandle = null;
	/**
	 * Capture status shared with CaptureTask: the background loop writes it and the completion
	 * check reads it after the loop ends.
	 */
	private IddkCaptureStatus mCurrentStatus = null;
	private IddkResult mCaptureResult = null;
	private MediaData mMediaData = null;
	private IddkCaptureInfo mCaptureInfo = null;
	/**
	 * Static counter that makes each capture's file prefix distinct within the process.
	 */
	private static int mCaptureCount = 0;
	private UsbNotification mUsbNotification = null;
	private Dialog mAboutDialog = null;
	private Bitmap mCurrentBitmap = null;

	private boolean mIspreviewing = false;
	private boolean mIsBadQualityImage = false;
	private boolean mIsRegFirstTime = true;
	private boolean mIsMatchFirstTime = true;
	private int irisRegCurrentAction = 0;
	private int mTotalScore = 0;
	private int mUsableArea = 0;
	private String mCurrentDeviceName = "";
	private String mCurrentDeviceSerialNumber = "";
	private String mCurrentOutputDir = "";
	private boolean mIsGalleryLoaded = false;
	private boolean mIsCameraReady = false;
	private boolean mIsJustError = false;
	private boolean mIsCheckDedup = true;
	/**
	 * Screen size in pixels, filled by initApp and used by CaptureTask to size the preview views;
	 * -1 until then.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;

	/**
	 * Idle limit in seconds for the check in onProgressUpdate; a value of 0 or less turns the
	 * timeout off.
	 */
	private int m_iAutoStopSeconds = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.activity_iddk2000capture);
			m_oWindow = getWindow();
			m_oWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Intent oIntent = getIntent();
			// Both paths are written later by CaptureTask through FileOutputStream, so the caller
			// must supply them.
			m_sIrisRightFileNamePNG = oIntent.getStringExtra("IrisRightFileNamePNG");
			m_sIrisLeftFileNamePNG = oIntent.getStringExtra("IrisLeftFileNamePNG");

			m_txtStatusMessage = (TextView) findViewById(R.id.txtStatusMessage);
			m_btnCapture = (Button) findViewById(R.id.btnCapture);
			// Capture stays disabled until openDevice accepts a device, and OK stays disabled
			// until images have been saved.
			m_btnCapture.setEnabled(false);
			m_btnOK = (Button) findViewById(R.id.btnOK);
			m_btnOK.setEnabled(false);

			mCaptureViewRight = (ImageView) findViewById(R.id.captureview2);
		    mCaptureViewLeft = (ImageView) findViewById(R.id.captureview1);

			// m_bInited starts false for every new instance, so this full setup runs once per
			// creation of the activity.
			if (!m_bInited) {
				m_dLastActivity = new Date();
				m_txtStatusMessage.setText("Initializing scanner...");
				int iRet = initApp();
        		// On init failure the activity stays open with only the alert; no device is
        		// opened.
        		if (iRet != 0) {
        			m_txtStatusMessage.setText("Init error");
        			Alert.showInfo(Iddk2000CaptureActivity.this, getResources().getString(R.string.app_name), m_sLastError);
    				return;
        		}
        		m_txtStatusMessage.setText("Opening scanner...");
        		if (m_bInited) {
        			// The device list must be scanned before openDevice, which refuses to run
        			// while mCurrentDeviceName is empty.
        			updateListOfDevices();
        			int iOpenRet = openDevice();
		    		// openDevice returns nonzero only when no device name is known, getDeviceInfo
		    		// fails, the kernel is too old or an exception occurs; its message stays in
		    		// m_sLastError and is not shown here.
		    		if (iOpenRet != 0) {
		    			return;
		    		}
		    		DoAutoStart();
		    	}
        		m_txtStatusMessage.setText("Initializing complete.");
			}
		}
		catch (Exception ex) {
			m_sLastError = "Error (onCreate): " + ex.getMessage();
			m_txtStatusMessage.setText("OnCreate error");
			Alert.showInfo(Iddk2000CaptureActivity.this, getResources().getString(R.string.app_name), m_sLastError);
			return;
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// releaseScanner does nothing if doFinish already ran, because it cleared m_bInited;
			// exceptions are ignored so super.onDestroy is always reached.
			releaseScanner();
		}
		catch (Exception ex) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On first launch onCreate has already opened the device, so this second openDevice gets
		// IDDK_DEVICE_ALREADY_OPEN, which openDevice accepts as success.
		if (m_bInited) {
    		int iOpenRet = openDevice();
    		if (iOpenRet != 0) {
    			return;
    		}
    		DoAutoStart();
    	}
	}

	@Override
	protected void onPause() {
		// Stops any running capture and deinitializes the camera while the activity is in the
		// background; the device itself stays open.
		stopCamera(false);

		super.onPause();
	}

	private void DoAutoStart() {
		if (m_bAutoStart) {
			m_bAutoStart = false;
			m_btnCapture.performClick();
		}
	}

	public void btnCapture_Click(View view) {
		// Clicks arriving while the button is disabled are ignored, including one sent through
		// performClick by DoAutoStart.
		if (!m_btnCapture.isEnabled()) {
			return;
		}
		// Disabling before startCamera keeps a second click from starting another CaptureTask; the
		// button is enabled again only if the start fails.
		m_btnCapture.setEnabled(false);
		int iRet = startCamera(true);
		if (iRet != 0) {
			Alert.showInfo(Iddk2000CaptureActivity.this, getResources().getString(R.string.app_name), m_sLastError);
			m_btnCapture.setEnabled(true);
			return;
		}
	}

	public void btnOK_Click(View view) {
		// Set before doFinish so the "Captured" extra is sent as "true".
		m_bCaptured = true;
		int iRet = doFinish(true);
		if (iRet != 0) {
			Alert.showInfo(Iddk2000CaptureActivity.this, getResources().getString(R.string.app_name), m_sLastError);
			return;
		}
	}

	private int doFinish(boolean bOK) {
		try {
			Intent oIntent = new Intent();
			// Boolean.toString gives the string "true" or "false"; on the timeout path this stays
			// "false" and the result is RESULT_CANCELED.
			oIntent.putExtra("Captured", m_bCaptured.toString());
			oIntent.putExtra("SerialNumber", mCurrentDeviceSerialNumber);
			if (bOK) {
				setResult(RESULT_OK, oIntent);
			} else {
				setResult(RESULT_CANCELED, oIntent);
			}
			// The result is set and the scanner released before finish so the caller gets the
			// extras and the device is closed when this activity goes away.
			releaseScanner();
			m_oWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	finish();
	        return 0;
		}
		catch (Exception ex) {
			m_sLastError = "Error (doFinish): " + ex.getMessage();
			return 1;
		}
	}

	private int releaseScanner() {
		try {
	    	if (m_bInited) {
	    		// Cleared first so a later call, such as onDestroy after doFinish, skips the
	    		// teardown.
	    		m_bInited = false;
	    		// The capture is stopped and the camera deinitialized before the device handle is
	    		// closed.
	    		stopCamera(false);
	    		mApis.closeDevice(mDeviceHandle);
	        	mUsbNotification.cancelNofitications();
	        	if (mUsbReceiver != null) {
	        		unregisterReceiver(mUsbReceiver);
	        	}
	        }
	        return 0;
		}
		catch (Exception ex) {
			m_sLastError = "Error (releaseScanner): " + ex.getMessage();
			return 1;
		}
	}

	private int initApp() {
		try {
			mMediaData = new MediaData(super.getApplicationContext());

	        //get device screen width and height
	        DisplayMetrics metrics = new DisplayMetrics();
	        // Screen metrics are read once here; CaptureTask sizes the preview views from them.
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        mScreenWidth = metrics.widthPixels;
	        mScreenHeight = metrics.heightPixels;

	        //init members and predefined configuration
			mApis = Iddk2000Apis.getInstance(Iddk2000CaptureActivity.this);

			mDeviceHandle = new HIRICAMM();
	    	mCurrentStatus = new IddkCaptureStatus();

	    	mCaptureResult = new IddkResult();
	    	mCaptureInfo = new IddkCaptureInfo();

	    	IddkResult iddkRet = new IddkResult();
	    	IddkConfig iddkConfig = new IddkConfig();
	    	// The SDK is set to talk over USB with logging turned off; a nonzero result aborts
	    	// init and leaves m_bInited false.
	    	iddkConfig.setCommStd(IddkCommStd.IDDK_COMM_USB);
	    	iddkConfig.setEnableLog(false);
	    	iddkRet = Iddk2000Apis.setSdkConfig(iddkConfig);
	    	if (iddkRet.getValue() != 0) {
	    		m_sLastError = "SDK init error (initApp)";
	    		return 1;
	    	}

	        //register broadcast receiver
	        mUsbNotification = UsbNotification.getInstance(Iddk2000CaptureActivity.this);
	        IntentFilter filter = new IntentFilter();
	        // Attach, detach and the permission reply all go to mUsbReceiver, which rescans and
	        // reopens the device.
	        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
	        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
	        filter.addAction("EVBEFEN_USB_PERMISSION");
	        registerReceiver(mUsbReceiver, filter);

	    	m_bInited = true;
	    	return 0;
		}
		catch (Exception ex) {
			m_sLastError = "Error (initApp): " + ex.getMessage();
			return 1;
		}
	}

	private int openDevice() {
		try {
			if (!m_bInited) {
				m_sLastError = "Please call init first.";
				return 1;
			}
			IddkResult oRet = new IddkResult();

	        // Each open resets the previews and the camera, preview and status flags, so the next
	        // startCamera initializes the camera again.
	        mCaptureViewRight.setImageBitmap(null);
	        mCaptureViewLeft.setImageBitmap(null);
	        mIsCameraReady = false;
	        mIsGalleryLoaded = false;
	        mCurrentStatus.setValue(IddkCaptureStatus.IDDK_IDLE);
	        mIspreviewing = false;
	        m_btnCapture.setEnabled(false);

	        // Empty when the last scan found no device; the caller gets this wait message and
	        // returns.
	        if (mCurrentDeviceName == null || mCurrentDeviceName.isEmpty()) {
	        	m_sLastError = "Iris camera is initializing... please wait...";
	    		return 1;
	        }

	        oRet = mApis.openDevice(mCurrentDeviceName, mDeviceHandle);
			// An already open device is handled like a fresh open, which lets onResume and the USB
			// handler call this repeatedly.
			if (oRet.intValue() == 0 || oRet.intValue() == IddkResult.IDDK_DEVICE_ALREADY_OPEN) {
				IddkDeviceInfo oDeviceInfo = new IddkDeviceInfo();
				oRet = mApis.getDeviceInfo(mDeviceHandle, oDeviceInfo);
				if (oRet.getValue() != 0) {
					m_sLastError = DemoUtility.getErrorDesc(oRet);
					return 1;
				}
				int majorVersion = oDeviceInfo.getKernelVersion();
				int minorVersion = oDeviceInfo.getKernelRevision();
				// Every kernel up to 2.24 is refused: 1.30 and 2.10 are rejected, while 2.25 and 3.0
				// are accepted.
				if (majorVersion < 2 || (majorVersion == 2 && minorVersion <= 24)) {
					m_sLastError = "openDevice - Version Incompatible";
	    			return 1;
				}
				updateCurrentStatus("openDevice - Connected: " + mCurrentDeviceName);
				// Both posts are queued on the status view, so the connected text is replaced by
				// the empty string straight away.
				updateCurrentStatus("");
				mCurrentDeviceSerialNumber = oDeviceInfo.getSerialNumber();
				m_btnCapture.setEnabled(true);
				DoAutoStart();
				mIsJustError = false;
	        } else if (oRet.getValue() == IddkResult.IDDK_DEVICE_ACCESS_DENIED) {
	        	updateCurrentStatus("openDevice - Access Denied");
			} else {
				updateCurrentStatus("openDevice - Failed");
			}
			return 0;
        } catch (Exception ex) {
    		m_sLastError = "Error (openDevice): " + ex.getMessage();
			return 1;
        }
	}

	private int startCamera(boolean sound) {
        IddkResult iRet = new IddkResult();
			try {
				//init camera
				if (!mIsCameraReady) {
					IddkInteger imageWidth = new IddkInteger();
					IddkInteger imageHeight = new IddkInteger();

					iRet = mApis.initCamera(mDeviceHandle, imageWidth, imageHeight);
					if (iRet.intValue() != 0) {
						updateCurrentStatus("camera not inited");
						m_sLastError = DemoUtility.getErrorDesc(iRet);
						return 1;
					}

					mIsCameraReady = true;
					updateCurrentStatus("Camera is ready");
				}
				// A running preview means a CaptureTask is active; this guard keeps a second task
				// from starting on the same device.
				if (!mIspreviewing) {
					m_btnCapture.setEnabled(false);

					if (sound) {
						mMediaData.moveEyeClosePlayer.start();
					}
					mCurrentStatus.setValue(IddkCaptureStatus.IDDK_IDLE);
					if (setNativeConfig() < 0) {
						m_sLastError = "config get failed.";
						return 1;
					}
					// The constructor runs here on the calling thread; it asks the device whether
					// it is binocular and resizes both views before the task starts.
					CaptureTask captureTask = new CaptureTask(Iddk2000CaptureActivity.this, mCaptureViewRight, mCaptureViewLeft);
					// doInBackground reads params[0] as the SDK and params[1] as the result
					// holder; it uses the field mCurrentStatus directly rather than params[2].
					captureTask.execute(mApis, mCaptureResult, mCurrentStatus);
					mIspreviewing = true;
				}
				return 0;
			} catch (Exception ex) {
				m_sLastError = "Error (startCamera): " + ex.getMessage();
				return 1;
			}
	}

	private int stopCamera(boolean sound) {
        try {
        	IddkResult iddkRet = new IddkResult();
	    	iddkRet.setValue(IddkResult.IDDK_OK);

			// The capture button is enabled again whenever a preview was running, even if
			// stopCapture then fails.
			if (mIspreviewing) {
	    		m_btnCapture.setEnabled(true);
				if (sound) {
					// With sound on, the 500 ms sleep on the calling thread gives the finish sound
					// time to play before the capture stops.
					mMediaData.captureFinishedPlayer.start();
					try {
					    Thread.sleep(500);
					} catch(InterruptedException e) {
					    e.printStackTrace();
					}
				}
	    		// If stopCapture fails the method returns early, so mIspreviewing stays true and
	    		// the camera is not deinitialized.
	    		iddkRet = mApis.stopCapture(mDeviceHandle);
	    		if (iddkRet.getValue() != 0) {
	    			m_sLastError = DemoUtility.getErrorDesc(iddkRet);
					return 1;
	    		}
	    		mIspreviewing = false;
	        }
			if (mIsCameraReady) {
		    	// The camera is deinitialized only after the preview flag has been handled, so the
		    	// capture is stopped first.
		    	iddkRet = mApis.deinitCamera(mDeviceHandle);
		    	if (iddkRet.getValue() != 0) {
		    		m_sLastError = DemoUtility.getErrorDesc(iddkRet);
					return 1;
		    	}
		    	mIsCameraReady = false;
			}
	        return 0;
        }
        catch (Exception ex) {
        	m_sLastError = "Error (stopCamera): " + ex.getMessage();
			return 1;
        }
	}

	//***********************************************************
	//Partial communication API call defined at below
	//***********************************************************
	private void updateListOfDevices() {
	    ArrayList<String> deviceDescs = new ArrayList<String>();
	    mApis.scanDevices(deviceDescs);
	    if (deviceDescs.size() == 0) {
	        mCurrentDeviceName = "";
	        return;
	    }
	    // Only the first scanned device is used; an empty scan clears the name so openDevice
	    // reports that the camera is still initializing.
	    mCurrentDeviceName = deviceDescs.get(0);
	}

	private int setNativeConfig() {
	    mTotalScore = 0;
	    mUsableArea = 0;
	    irisRegCurrentAction = 0;

	    // Auto capture with a count of 2, frame-based mode and normal quality; these values are
	    // passed to startCapture in CaptureTask.
	    mCaptureInfo.setCaptureOperationMode(IddkCaptureOperationMode.IDDK_AUTO_CAPTURE);
		int iCount = 2;
		mCaptureInfo.setCount(iCount);
	    mCaptureInfo.setCaptureMode(IddkCaptureMode.IDDK_FRAMEBASED);
	    mCaptureInfo.setQualitymode(IddkQualityMode.IDDK_QUALITY_NORMAL);
	    String prefixName = "dwEvbefen";
	    // The static counter makes each capture's prefix distinct within the process, e.g.
	    // dwEvbefen_0 then dwEvbefen_1.
	    mCaptureInfo.setPrefixName(prefixName + "_" + mCaptureCount);
	    mCaptureCount ++;
	    boolean isSaveBestImages = true;
	    mCaptureInfo.setSaveBest(isSaveBestImages);
	    String outputDirStr = getFilesDir().toString();
	    // A trailing slash is added if missing, so a directory ending in "files" becomes "files/".
	    if (!outputDirStr.trim().endsWith("/")) {
	        outputDirStr = outputDirStr + "/";
	    }
	    mCurrentOutputDir = outputDirStr;

	    IddkResult iRet;
	    IddkDeviceConfig deviceConfig = new IddkDeviceConfig();
	    iRet = mApis.getDeviceConfig(mDeviceHandle, deviceConfig);
	    boolean isShowImages = true;
	    // If getDeviceConfig fails, the stream is shown by default.
	    if (iRet.getValue() == 0) {
	    	isShowImages = deviceConfig.isEnableStream();
	    }
		if (!isShowImages) {
			Alert.showInfo(Iddk2000CaptureActivity.this, getResources().getString(R.string.app_name), "stream disabled");
		}
	    // With the stream off, doInBackground polls only the status every 60 ms and publishes no
	    // preview frames, so the timeout in onProgressUpdate is not checked during capture.
	    mCaptureInfo.setShowStream(isShowImages);
	    if (!isShowImages) {
	    	mCaptureViewRight.setImageBitmap(null);
	    	mCaptureViewLeft.setImageBitmap(null);
	    }
		mIsCheckDedup = true;
	    return 0;
	}

	//***********************************************************
	//AsyncTask to get stream and best images
	//***********************************************************
	private class CaptureTask extends AsyncTask<Object, Bitmap, Integer> {
		Context m_oContext;
	    IddkResult iRet;
	    ImageView captureViewRight = null;
	    ImageView captureViewLeft = null;
	    /**
	     * Set in the constructor from Iddk_IsBinocular; it chooses the eye subtype, the image
	     * indexes used and the layout of the two views.
	     */
	    boolean isBinocularDevice = false;

	    public CaptureTask(Context oContext, View captureViewRight, View captureViewLeft) {
	    	m_oContext = oContext;

	        this.captureViewRight = (ImageView)captureViewRight;
	        this.captureViewLeft = (ImageView)captureViewLeft;
	        if (captureViewLeft != null) {
	            IddkInteger isBino = new IddkInteger();
	            mApis.Iddk_IsBinocular(mDeviceHandle, isBino);
	            isBinocularDevice = isBino.getValue() == 1;
	            // For a single-eye device the left view shrinks to 1x1 and the right view takes
	            // almost the full width at 4:3; a 1280-pixel screen gives 1270 wide and (1270/4)*3
	            // = 951 high.
	            if (!isBinocularDevice) {
	            	this.captureViewLeft.setImageBitmap(null);
	            	this.captureViewLeft.setVisibility(View.INVISIBLE);
	            	this.captureViewLeft.getLayoutParams().height = 1;
	            	this.captureViewLeft.getLayoutParams().width = 1;

	            	this.captureViewRight.getLayoutParams().width = mScreenWidth - 10;
	            	this.captureViewRight.getLayoutParams().height = (this.captureViewRight.getLayoutParams().width / 4) * 3;
	            } else {
	            	this.captureViewLeft.setVisibility(View.VISIBLE);
	            	// Each view takes half the screen height at 4:3 width; a 720-pixel-high screen
	            	// gives 360 high and (360/3)*4 = 480 wide for each view.
	            	this.captureViewLeft.getLayoutParams().height = mScreenHeight / 2;
	            	this.captureViewLeft.getLayoutParams().width = (this.captureViewLeft.getLayoutParams().height / 3) * 4;

	            	this.captureViewRight.getLayoutParams().height = mScreenHeight / 2;
	            	this.captureViewRight.getLayoutParams().width = (this.captureViewRight.getLayoutParams().height / 3) * 4;
	            }
	        }
	    }

	    @Override
	    protected Integer doInBackground(Object... params) {
	        // Updated before each risky step so the exception message below names the last step
	        // reached.
	        String sNotes = "begin";
	    	try {
		        ArrayList<IddkImage> monoImages = new ArrayList<IddkImage>();
		        IddkCaptureStatus captureStatus = new IddkCaptureStatus(IddkCaptureStatus.IDDK_IDLE);
		        iRet = ((IddkResult)params[1]);
		        Iddk2000Apis mApis = ((Iddk2000Apis)params[0]);

		        sNotes = "a";
		        boolean bRun = true;
		        boolean eyeDetected = false;
		        IddkEyeSubType subType;
		        if (isBinocularDevice) {
		            subType = new IddkEyeSubType(IddkEyeSubType.IDDK_BOTH_EYE);
		        } else  {
		        	subType = new IddkEyeSubType(IddkEyeSubType.IDDK_UNKNOWN_EYE);
		        }
		        IddkInteger maxEyeSubtypes = new IddkInteger();
		        sNotes = "b";
		        // If the start fails, the result is stored and -1 is returned, which makes
		        // onPostExecute show an alert and stop the camera.
		        iRet = mApis.startCapture(mDeviceHandle, mCaptureInfo.getCaptureMode(), mCaptureInfo.getCount(), mCaptureInfo.getQualitymode(), mCaptureInfo.getCaptureOperationMode(), subType, true, null);
		        if (iRet.intValue() != 0) {
		        	mCaptureResult = iRet;
		        	return -1;
		        }
		        sNotes = "c";
		        while(bRun) {
		            if (mCaptureInfo.isShowStream()) {
		                iRet = mApis.getStreamImage(mDeviceHandle, monoImages, maxEyeSubtypes, captureStatus);
		                sNotes = "d";
		                if (iRet.intValue() == 0) {
		                    //show cameras
		                    if (isBinocularDevice) {
		                        Bitmap streamImageLeft = null, streamImageRight = null;
		                        // For both eyes, stream index 0 goes to the right view and index 1
		                        // to the left view; the view for a missing eye gets null.
		                        if (subType.getValue() == IddkEyeSubType.IDDK_LEFT_EYE) {
		                        	streamImageLeft = convertBitmap(monoImages.get(0).getImageData(), monoImages.get(0).getImageWidth(), monoImages.get(0).getImageHeight());
		                        } else if (subType.getValue() == IddkEyeSubType.IDDK_RIGHT_EYE) {
		                        	streamImageRight = convertBitmap(monoImages.get(0).getImageData(), monoImages.get(0).getImageWidth(), monoImages.get(0).getImageHeight());
		                        } else {
		                        	streamImageRight = convertBitmap(monoImages.get(0).getImageData(), monoImages.get(0).getImageWidth(), monoImages.get(0).getImageHeight());
		                        	streamImageLeft = convertBitmap(monoImages.get(1).getImageData(), monoImages.get(1).getImageWidth(), monoImages.get(1).getImageHeight());
		                        }
								publishProgress(streamImageRight, streamImageLeft);
		                    } else {
		                        Bitmap streamImage = convertBitmap(monoImages.get(0).getImageData(), monoImages.get(0).getImageWidth(), monoImages.get(0).getImageHeight());
		                        publishProgress(streamImage);
		                   }
		                } else if (iRet.intValue() == IddkResult.IDDK_SE_NO_FRAME_AVAILABLE) {
		                    sNotes = "g";
		                    iRet = mApis.getCaptureStatus(mDeviceHandle, captureStatus);
		                    mCurrentStatus.setValue(captureStatus.getValue());
		                    sNotes = "h";
		                }
		            } else {
		                sNotes = "i";
		                iRet = mApis.getCaptureStatus(mDeviceHandle, captureStatus);
		                mCurrentStatus.setValue(captureStatus.getValue());
		                DemoUtility.sleep(60);
		                sNotes = "j";
		            }

		            // Any nonzero result from the stream or status call ends the loop without
		            // completion, so no result images are fetched.
		            if (iRet.intValue() == 0) {
		                sNotes = "k";
		                if (captureStatus.intValue() == IddkCaptureStatus.IDDK_CAPTURING) {
		                    sNotes = "l";
		                    // eyeDetected makes the sound and status update happen once per
		                    // capture, not on every frame.
		                    if (!eyeDetected) {
		                        sNotes = "m";
		                        updateCurrentStatus("Eye detected");
		                        sNotes = "n";
		                        mMediaData.eyeDetectedPlayer.start();
		                        sNotes = "o";
		                        eyeDetected = true;
		                        sNotes = "p";
		                        mCurrentStatus.setValue(IddkCaptureStatus.IDDK_CAPTURING);
		                        sNotes = "q";
		                    }
		                } else if (captureStatus.intValue() == IddkCaptureStatus.IDDK_COMPLETE) {
		                    sNotes = "r";
		                    updateCurrentStatus("Capture Finished");
		                    sNotes = "s";
		                    mMediaData.captureFinishedPlayer.start();
		                    bRun = false;
		                    mCurrentStatus.setValue(IddkCaptureStatus.IDDK_COMPLETE);
		                    sNotes = "t";
		                } else if (captureStatus.intValue() == IddkCaptureStatus.IDDK_ABORT) {
		                    sNotes = "u";
		                    bRun = false;
		                    mCurrentStatus.setValue(IddkCaptureStatus.IDDK_ABORT);
		                    sNotes = "v";
		                }
		            } else {
		                sNotes = "w";
		                bRun = false;
		            }
		        }

		        sNotes = "x";
		        mCaptureResult = iRet;
		        // Best images are fetched only after a COMPLETE status; an abort or error skips
		        // straight to the return.
		        if (mCurrentStatus.getValue() == IddkCaptureStatus.IDDK_COMPLETE) {
					// Resets the idle timer, so showing the best images does not trigger the
					// timeout.
					m_dLastActivity = new Date();

		            sNotes = "y";
		            ArrayList<IddkImage> monoBestImage = new ArrayList<IddkImage>();
		            sNotes = "z";

		            iRet = mApis.getResultImage(mDeviceHandle, new IddkImageKind(IddkImageKind.IDDK_IKIND_K1), new IddkImageFormat(IddkImageFormat.IDDK_IFORMAT_MONO_RAW), (byte)1, monoBestImage, maxEyeSubtypes);
		            sNotes = "aa";
		            // A single-eye device needs full success; a binocular device also accepts one
		            // unqualified eye and then shows only the other eye.
		            if ((!isBinocularDevice && iRet.intValue() == 0) || (isBinocularDevice && ((iRet.intValue() == 0) || (iRet.intValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED) || (iRet.intValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)))) {
		            	sNotes = "ab";
		                Bitmap bestImage = null, bestImageRight = null, bestImageLeft = null;
		                if (isBinocularDevice) {
		                    if (iRet.intValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
		                    	bestImageLeft = convertBitmap(monoBestImage.get(1).getImageData(), monoBestImage.get(1).getImageWidth(), monoBestImage.get(1).getImageHeight());
		                    } else if (iRet.intValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED) {
		                    	bestImageRight = convertBitmap(monoBestImage.get(0).getImageData(), monoBestImage.get(0).getImageWidth(), monoBestImage.get(0).getImageHeight());
		                    } else {
		                    	bestImageRight = convertBitmap(monoBestImage.get(0).getImageData(), monoBestImage.get(0).getImageWidth(), monoBestImage.get(0).getImageHeight());
			                    bestImageLeft = convertBitmap(monoBestImage.get(1).getImageData(), monoBestImage.get(1).getImageWidth(), monoBestImage.get(1).getImageHeight());
		                    }
		                    publishProgress(bestImageRight, bestImageLeft);
		                } else {
		                    bestImage = convertBitmap(monoBestImage.get(0).getImageData(), monoBestImage.get(0).getImageWidth(), monoBestImage.get(0).getImageHeight());
		                    publishProgress(bestImage);
		                }

		                sNotes = "al";
		                //updateQualityValues
		                ArrayList<IddkIrisQuality> quality = new ArrayList<IddkIrisQuality>();
		                // iRet now holds the quality call's result, and the save branch below
		                // chooses its case from this code, not from the image result.
		                iRet = mApis.getResultQuality(mDeviceHandle, quality, maxEyeSubtypes);
		                if (isBinocularDevice) {
		                	sNotes = "am";
		                	sNotes = "an";
		                	if (iRet.intValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED)
		                		updateCurrentStatus("Left Eye: Total Score = " + (int)quality.get(0).getTotalScore() + ", Usable Area = " + (int)quality.get(0).getUsableArea());
		                	else if (iRet.intValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)
		                		updateCurrentStatus("Right Eye: Total Score = " + (int)quality.get(1).getTotalScore() + ", Usable Area = " + (int)quality.get(1).getUsableArea());
		                	else if (iRet.intValue() == 0)
		                		updateCurrentStatus("Left Eye: Total Score = " + (int)quality.get(0).getTotalScore() + ", Usable Area = " + (int)quality.get(0).getUsableArea() + "\nRight Eye: Total Score = " + (int)quality.get(1).getTotalScore() + ", Usable Area = " + (int)quality.get(1).getUsableArea());
		                	sNotes = "ao";
		                } else {
		                	updateCurrentStatus("Total Score = " + (int)quality.get(0).getTotalScore() + ", Usable Area = " + (int)quality.get(0).getUsableArea());
		                }

		        		sNotes = "ap";
		        		// For a binocular device the left bitmap is written to the right-eye path
		        		// and the right bitmap to the left-eye path; OK is enabled only when both
		        		// are written, or for a single-eye device.
		        		if (mCaptureInfo.isSaveBest()) {
		        			try {
                                if (isBinocularDevice) {
                                	sNotes = "aq";
		        						FileOutputStream out;
                                    if (iRet.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
		        							out = new FileOutputStream(m_sIrisRightFileNamePNG);
		        						bestImageLeft.compress(Bitmap.CompressFormat.PNG, 100, out);
		        						out.close();
                                    } else if (iRet.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED) {
                                    		out = new FileOutputStream(m_sIrisLeftFileNamePNG);
		        						bestImageRight.compress(Bitmap.CompressFormat.PNG, 100, out);
		        						out.close();
                                    } else if (iRet.getValue() == 0) {
                                    	sNotes = "ar";
		        							out = new FileOutputStream(m_sIrisRightFileNamePNG);
		        						bestImageLeft.compress(Bitmap.CompressFormat.PNG, 100, out);
		        						out.close();
		        						sNotes = "as2";
		        							out = new FileOutputStream(m_sIrisLeftFileNamePNG);
		        						bestImageRight.compress(Bitmap.CompressFormat.PNG, 100, out);
		        						out.close();
		        						sNotes = "at";
		        							enableButtonOK();
		        						sNotes = "au";
                                    }
		        					} else {
		        						FileOutputStream out;
		        						out = new FileOutputStream(m_sIrisRightFileNamePNG);
	        							bestImage.compress(Bitmap.CompressFormat.PNG, 100, out);
	        							out.close();
	        							enableButtonOK();
		        					}
		        					sNotes = "av";
                            } catch (FileNotFoundException e) {
		        					e.printStackTrace();
                            	iRet.setValue(IddkResult.IDDK_UNEXPECTED_ERROR);
		        			}
		        		}
                    }

                    // Plays the no-qualified-eye sound and shows a status when the result code
                    // reports that no frame qualified.
                    if (iRet.intValue() == IddkResult.IDDK_SE_NO_QUALIFIED_FRAME) {
                    	iRet.setValue(IddkResult.IDDK_SE_NO_QUALIFIED_FRAME);
                        updateCurrentStatus("No qualified images");
                        mMediaData.noEyeQualifiedPlayer.start();
                    }
                }

	    	}
	        catch (Exception ex) {
	        	// Returning 1 makes onPostExecute show this message, with the step tag from
	        	// sNotes.
	        	m_sLastError = "Error (doInBackground - " + sNotes + "): " + ex.getMessage();
				return 1;
	        }

	        return 0;
	    }

		// Expands 8-bit grayscale pixels to ARGB and mirrors the image horizontally
		private Bitmap convertBitmap(byte[] rawImage, int imageWidth, int imageHeight) {
            // Each gray byte g becomes the RGBA bytes g, g, g, -1 (alpha 0xFF), so a 640x480 frame
            // of 307200 bytes becomes 1228800 bytes; rawImage must hold at least width*height
            // bytes to fill the bitmap.
            byte[] Bits = new byte[rawImage.length * 4];
            for (int j = 0; j < rawImage.length; j++) {
                Bits[j * 4] = Bits[j * 4 + 1] = Bits[j * 4 + 2] = rawImage[j];
                Bits[j * 4 + 3] = -1;
            }
            Bitmap oOriginalBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            oOriginalBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
			
            Matrix oMatrix = new Matrix();
            // A scale of -1 on x and 1 on y flips the image left to right; createBitmap applies
            // the matrix to a new bitmap.
            oMatrix.preScale(-1.0f, 1.0f);
            
            mCurrentBitmap = Bitmap.createBitmap(oOriginalBitmap, 0, 0, oOriginalBitmap.getWidth(), oOriginalBitmap.getHeight(), oMatrix, true);
            
            return mCurrentBitmap;
		}

	    @Override
	    protected void onProgressUpdate(Bitmap... bm) {
	        // Runs on the UI thread; a null entry from a single-eye best image clears that view.
	        if (isBinocularDevice) {
	            captureViewRight.setImageBitmap(bm[0]);
	            captureViewLeft.setImageBitmap(bm[1]);
	        } else {
	            captureViewRight.setImageBitmap(bm[0]);
	        }
			if (m_iAutoStopSeconds > 0) {
				// Seconds since the last activity, counted only when a frame is published; with
				// activity at onCreate and a frame 61 seconds later, 61 > 60 ends the activity as
				// cancelled.
				int iElapsedSeconds = (int) ((new Date().getTime() - m_dLastActivity.getTime()) / 1000);
				if (iElapsedSeconds > m_iAutoStopSeconds) {
					updateCurrentStatus("Scanner timeout");
					doFinish(false);
					return;
				}
			}
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	        if (result.intValue() != 0) {
				Alert.showInfo(m_oContext, getResources().getString(R.string.app_name), m_sLastError);
	        }
	        // Runs whether the capture worked or not: it stops the capture, deinitializes the
	        // camera and enables Capture, so the next click initializes the camera again.
	        stopCamera(false);
	    }
	}

	private void updateCurrentStatus(final String newStatus) {
		// Posting to the view lets CaptureTask call this from its background thread; the text is
		// set later on the UI thread.
		m_txtStatusMessage.post(new Runnable() {
	        @Override
	        public void run() {
	        	m_txtStatusMessage.setText(newStatus);
	        }
	    });
	}

	private void enableButtonOK() {
		// Posted for the same reason, because it is called from doInBackground.
		m_btnOK.post(new Runnable() {
	        @Override
	        public void run() {
	        	m_btnOK.setEnabled(true);
	        }
	    });
	}

	private void setInitState() {
		mIsCameraReady = false;
        mIsGalleryLoaded = false;
        mIspreviewing = false;
        mCurrentStatus.setValue(IddkCaptureStatus.IDDK_IDLE);
        mIsJustError = false;
        // Sleeps a second on the calling thread, which is the main thread when reached through the
        // USB receiver.
        DemoUtility.sleep(1000);
        m_txtStatusMessage.setText("(setInitState) - Not Found");
        mCaptureViewRight.setImageBitmap(null);
        mCaptureViewLeft.setImageBitmap(null);
        m_btnCapture.setEnabled(false);
	}

	public void handleError(IddkResult error) {
        // Clearing this flag makes the next startCamera call initCamera again.
        mIsCameraReady = false;
        Alert.showInfo(Iddk2000CaptureActivity.this, getResources().getString(R.string.app_name), DemoUtility.getErrorDesc(error));
    }

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // Attach and detach are handled the same way: notify, play a sound, rescan, then reset
	        // and reopen through mHandler.
	        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
	            mUsbNotification.cancelNofitications();
	            mUsbNotification.createNotification("usbReceiver - device disconnected");
	            mMediaData.deviceDisconnected.start();
	            updateListOfDevices();
	            Message msg = Message.obtain(mHandler, 0, null);
	            // dispatchMessage runs handleMessage right away on the current thread instead of
	            // queuing the message.
	            mHandler.dispatchMessage(msg);
	        } else if ("EVBEFEN_USB_PERMISSION".equals(intent.getAction())) {
	            // A permission reply reopens the device only when permission was granted, without
	            // rescanning the device list.
	            boolean p = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
	            if (p) {
	            	mMediaData.deviceDisconnected.start();
	                Message msg = Message.obtain(mHandler, 0, null);
	                mHandler.dispatchMessage(msg);
	            }
	        }
	    }
	};

	final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	       // Resets the capture state and views, then reopens the scanner if the SDK is still
	       // initialized and shows any open error in the status line.
	       setInitState();
	       if (m_bInited) {
	    	   if (openDevice() != 0) {
	    		   updateCurrentStatus(m_sLastError);
	    	   }
	    	   DoAutoStart();
	       }
	    }
	};

}
