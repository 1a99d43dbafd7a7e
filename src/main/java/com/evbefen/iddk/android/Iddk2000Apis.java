/*
 * Wraps a USB iris camera behind one singleton API. Most public methods follow the same pattern:
 * check the controller, find the caller's handle in the open-device list and confirm the device is
 * open. They then pack a little-endian command block, run it through the shared FirmwareProtocol
 * and unpack the status block or output buffer into the caller's holder objects. Device-wide state
 * sits in static fields (controller, protocol, SDK config), while the open lists, the firmware
 * version read at open time, the binocular flag and the reusable buffers sit on the one instance.
 * The expected order is getInstance, scanDevices or openDevice, initCamera, startCapture, then the
 * result, template and gallery calls, and finally closeDevice. While a capture runs, an optional
 * FirmwareThread polls frames and status, sharing the capture info and raw buffers with the
 * synchronized API methods.
 */
package com.evbefen.iddk.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.evbefen.driver.UsbController;
import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;
import com.evbefen.driver.UsbProductId;
import com.evbefen.firmware.FirmwareCommand;
import com.evbefen.firmware.FirmwareData;
import com.evbefen.firmware.FirmwareProc;
import com.evbefen.firmware.FirmwareProtocol;
import com.evbefen.firmware.FirmwareThread;

import india.com.evbefen.iddk.filterSerial.IddkCheckSerialFilter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public final class Iddk2000Apis {
	/**
	 * Byte count of the reserved block that ends the long image header; the header parser reads
	 * exactly this many bytes when the header's first byte is -1.
	 */
	private static final int EVBEFEN_IMAGE_RESERVED_SIZE = 32;
	/**
	 * Highest header version the parser accepts; a long header with a larger version is rejected
	 * with IDDK_ALG_VERSION_INVALID before any later field is read.
	 */
	private static final int EVBEFEN_IMAGE_HEADER_VERSION = 2;
	/**
	 * Length of the capture date-time field in an ISO request; when no usable time is given, all
	 * nine bytes are filled with 0xFF.
	 */
	private static final int ISO_CAPTURE_TIME_LEN = 9;
	/**
	 * Upper bound for the capture-mode parameter in startCapture; the accepted range is 1 to 600,
	 * and the value goes to the device as a 16-bit field.
	 */
	private static final int MAX_TIMES_FRAMES_CAPTURE = 600;
	/**
	 * Upper bound, inclusive, for LED durations in milliseconds-style int fields; it is checked
	 * only when an LED is turned on, so an off request may carry any duration.
	 */
	private static final int MAX_LED_DURATION = 600000;
	/**
	 * openDevice refuses a third open descriptor with IDDK_TOO_MANY_OPEN_DEVICES; asking again for
	 * a descriptor that is already open doesn't count against this limit.
	 */
	private static final int MAX_OF_DEVICE_OPEN = 2;
	/**
	 * Fixed width of one ID slot in compare1N replies; validateID allows at most 31 characters, so
	 * an ID plus its NUL terminator fits this width.
	 */
	public static final int IRIC_ID_SIZE = 32;
	
	/**
	 * Firmware versions at or above this value carry the power-management fields (deep-sleep
	 * interrupt flag, sleep mode, sleep timeout) in the device configuration payload.
	 */
	public static int FW_VERSION_THAT_HAVE_PM = 262144; 

	public static final String ACTION_USB_PERMISSION = "EVBEFEN_USB_PERMISSION";

	/**
	 * The single instance handed out by getInstance, created lazily under the class lock.
	 */
	private static Iddk2000Apis iddk2000Instance = null;
	/**
	 * SDK-wide settings shared by every handle; setSdkConfig copies into it and getSdkConfig
	 * copies out of it.
	 */
	private static IddkConfig gIddkConfig = null;
	/**
	 * Created once by setContext and never replaced, so the Context passed to any later
	 * getInstance call is ignored.
	 */
	private static UsbController gUsbController = null;
	/**
	 * Command transport built on the controller. It owns the command block written before each
	 * execute call and the status block read after it, so the steps of one command must not
	 * interleave with another's.
	 */
	private static FirmwareProtocol fwProtocol = null;
	/**
	 * Copied from the SDK config by setSdkConfig; when true, setOpeningDev sends stop-capture,
	 * clear-capture and logout to each newly opened device.
	 */
	private static boolean g_resetOnOpenDevice = false;

	/**
	 * Descriptors and handles of open devices kept as parallel lists: index i of one matches index
	 * i of the other, since openDevice adds to both and closeDevice removes the same index from
	 * both.
	 */
	private ArrayList<String> gOpenDevices = null;
	private ArrayList<Integer> gDeviceHandles = null;
	/**
	 * Devices found by the last scan; 0 makes openDevice scan first. scanDevices resets it to 0
	 * before anything else, so a failed scan forces a rescan on the next open.
	 */
	private int gNumOfDevices = 0;
	
	/**
	 * Scratch buffer shared by most commands for input and output payloads. Some methods point its
	 * data at a caller's array for one command and put the original array back afterwards, so its
	 * data is not always the default-size array mid-call.
	 */
	private UsbDataObject gIOBuffer = null;
	/**
	 * Capture state shared between the API methods and the capture thread: init and start flags,
	 * selected eye, callback and last status.
	 */
	private IddkCaptureInfo gCaptureInfo = null;
	/**
	 * Holds the NUL-separated ID list read after gallery commands; initLibrary allocates it to
	 * 180000 bytes, which also bounds the list size internalGetGalleryInfo accepts.
	 */
	private UsbDataObject gGalleryInfo = null;
	private UsbDataObject gResultTemplate = null;
	/**
	 * Reply buffer for streaming frames, sized by initCamera to width*height*2+10: a 10-byte
	 * header followed by up to two frames.
	 */
	private UsbDataObject gRawBuffer = null;
	/**
	 * One result buffer per eye, sized by initCamera; only index 0 is handed to the parsing code,
	 * which reads both eyes of a binocular reply from it.
	 */
	private UsbDataObject[] gResultBuffer = null;
	/**
	 * Receives encrypted templates read after getEncryptedResultTemplate; initCamera sizes it to
	 * width*height*2.
	 */
	private UsbDataObject gResultTemplateBuffer = null;

	/**
	 * Background poller created by startCapture when a callback is given, and stopped and dropped
	 * by stopCapture.
	 */
	private FirmwareThread gCaptureThread = null;
	/**
	 * Set by setOpeningDev from the product's property flags; decides whether one or two images,
	 * qualities and buffers are produced.
	 */
	private boolean mIsBinoDevice = false;
	
	/**
	 * Two-slot arrays reused on every call, slot 0 and slot 1 for the two eyes of a binocular
	 * device. Lists returned to callers hold these same objects, so a later call overwrites what
	 * an earlier caller received.
	 */
	private IddkImage[] gRawImages = null;
	private IddkDataBuffer[] gEncryptedBuffers = null;
	private IddkImage[] gResultImages = null;
	private IddkIrisQuality[] gResultQualities = null;

	/**
	 * Version read in openDevice. Values above 131099 switch many commands to their newer layouts;
	 * values at or above FW_VERSION_THAT_HAVE_PM also add the power fields.
	 */
	private int gFirmwareVersion = 0;

	/**
	 * Accepted values of the upper 16 bits of the firmware version, checked at open time.
	 */
	private int[] gSupportedDeviceVersions = { 2, 3, 4 };

	/**
	 * Cloning is refused, leaving getInstance as the only source of an instance.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Sets the default SDK config (USB transport, baud value 115200, the three flags false) and
	 * allocates the two-slot per-eye holders; the larger gallery, template and frame buffers are
	 * allocated later by initLibrary and initCamera.
	 */
	private Iddk2000Apis() {
		gIddkConfig = new IddkConfig(IddkCommStd.IDDK_COMM_USB,
				false, 115200, false, false);
		gOpenDevices = new ArrayList<String>();
		gDeviceHandles = new ArrayList<Integer>();
		gIOBuffer = new UsbDataObject();
		// gIOBuffer is sized once here; later methods compare payloads against
		// DEFAULT_DATA_BUFFER_SIZE or the data length before copying into it.
		gIOBuffer.data = new byte[FirmwareData.DEFAULT_DATA_BUFFER_SIZE];
		gIOBuffer.length = FirmwareData.DEFAULT_DATA_BUFFER_SIZE;
		gCaptureInfo = new IddkCaptureInfo();
		gGalleryInfo = new UsbDataObject();
		gResultTemplate = new UsbDataObject();
		gRawBuffer = new UsbDataObject();
		gResultBuffer = new UsbDataObject[2];
		gRawImages = new IddkImage[2];
		gEncryptedBuffers = new IddkDataBuffer[2];
		gResultQualities = new IddkIrisQuality[2];
		gResultImages = new IddkImage[2];
		
		for (int i = 0;i < 2; i++) {
			gResultBuffer[i]	=	new UsbDataObject();
			gRawImages[i]		=	new IddkImage();
			gEncryptedBuffers[i]	=	new IddkDataBuffer();
			gResultQualities[i]	=	new IddkIrisQuality();
			gResultImages[i]	=	new IddkImage();
		}
		gResultTemplateBuffer = new UsbDataObject();
	}
	
	/**
	 * Allocates the gallery ID buffer and the template buffer, stopping at the first failed
	 * allocation with IDDK_MEMORY_ALLOCATION_FAILED. getInstance ignores the returned result.
	 */
	protected IddkResult initLibrary() {
		IddkResult iRet = new IddkResult(0);
		
		if (!gGalleryInfo.safeAlloc(180000)) {
			iRet.setValue(IddkResult.IDDK_MEMORY_ALLOCATION_FAILED);
			return iRet;
		}
		if (!gResultTemplate.safeAlloc(FirmwareData.IDDK_TEMPL_MAX_SIZE)) {
			iRet.setValue(IddkResult.IDDK_MEMORY_ALLOCATION_FAILED);
			return iRet;
		}
		return iRet;
	}

	/**
	 * Returns the index of the handle in gDeviceHandles, which is also the index of its descriptor
	 * in gOpenDevices, or -1 for a null or unknown handle. Most public methods turn -1 into
	 * IDDK_INVALID_HANDLE before touching the device.
	 */
	private int findDeviceHandle(HIRICAMM hDevice) {
		UsbLog.writeToFile("-->findDeviceHandle", UsbLog.LEVEL_IDDK);
		if (hDevice == null) {
			return -1;
		}
		for (int i = 0; i < gDeviceHandles.size(); i++) {
			int handle = gDeviceHandles.get(i);
			if (handle == hDevice.getHandle()) {
				return i;
			}
		}
		UsbLog.writeToFile("<--findDeviceHandle", UsbLog.LEVEL_IDDK);
		return -1;
	}

	/**
	 * True only after initCamera succeeded and before deinitCamera cleared the flag.
	 */
	private boolean checkIfDeviceInit() {
		return (gCaptureInfo != null && gCaptureInfo.isDeviceInit);
	}
	
	/**
	 * Empties the image objects in place rather than the list, so the shared gRawImages slots are
	 * cleared too.
	 */
	private void resetImage(ArrayList<IddkImage> images) {
		for (int i = 0;i < images.size(); i++) {
			images.get(i).setImageWidth(0);
			images.get(i).setImageHeight(0);
			images.get(i).setImageData(null);
		}
	}

	/**
	 * Fetches one streaming reply and splits it into frames. Reply layout, little endian: status
	 * byte, format byte, width int, height int, then frames of width*height bytes starting at
	 * offset 10. Example, 640x480 binocular in both-eye mode: frame 0 is copied from offset 10 and
	 * frame 1 from 307210, ending at 614410, exactly the size initCamera gave gRawBuffer.
	 */
	private IddkResult getStreamImage_ex(HIRICAMM hDevice,
			ArrayList<IddkImage> images, IddkInteger imageCount,
			IddkCaptureStatus captureStatus) {
		IddkResult iRet = new IddkResult();

		if (images == null || imageCount == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		// Without an active capture no request is sent and the caller sees
		// IDDK_SE_NO_FRAME_AVAILABLE; captureProcess answers that code by polling the status
		// instead.
		if (!gCaptureInfo.isCaptureStarted) {
			iRet.setValue(IddkResult.IDDK_SE_NO_FRAME_AVAILABLE);
			return iRet;
		}
		iRet = fwProtocol.executeWithOutput(
				(short) FirmwareCommand.SE_GetStreamingImage, 0, 12,
				gRawBuffer, hDevice.getHandle());

		if (iRet.getValue() != 0) {
			return iRet;
		}
		
		// imageCount follows the device type, 2 for binocular and 1 otherwise, and is set before
		// parsing; the images list holds only the frames actually copied.
		imageCount.setValue(mIsBinoDevice ? 2:1);
		images.clear();

		ByteBuffer buffer = ByteBuffer.wrap(gRawBuffer.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// The status byte is consumed either way, so the format byte after it is read from the
		// right position.
		if (captureStatus != null) {
			captureStatus.setValue(buffer.get());
		} else {
			buffer.get();
		}
		// Format, width and height are read once and applied to every frame in the reply.
		byte imageFormat = (byte)(buffer.get()&0xff);
		int imageWidth = buffer.getInt();
		int imageHeight = buffer.getInt();

		int i = 0;
		while (i < imageCount.getValue()) {
			// In left-eye mode on a binocular device the index jumps to 1 so the frame lands in
			// slot 1, while the offset below still uses 0 in that mode, so the first frame of the
			// reply is the one copied. Right-eye mode keeps slot 0 and also reads the first frame.
			if (mIsBinoDevice && gCaptureInfo.selectEyeMode == IddkEyeSubType.IDDK_LEFT_EYE) {
				i = 1;
			}
			// Sizes are computed as long so a large width*height from the device can't wrap before
			// the bounds check.
			long frameSize = (long) imageWidth * imageHeight;
			long frameOffset = 10 + ((gCaptureInfo.selectEyeMode==IddkEyeSubType.IDDK_LEFT_EYE)?0:i) * frameSize;
			// Negative sizes, a slot without a buffer (initCamera not run), a frame larger than
			// the slot or a frame past the reply's end all give IDDK_DEVICE_IO_DATA_INVALID and
			// stop the loop.
			if (imageWidth < 0 || imageHeight < 0
					|| gRawImages[i].getImageData() == null
					|| frameSize > gRawImages[i].getImageData().length
					|| frameOffset + frameSize > gRawBuffer.data.length) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
				break;
			}
			System.arraycopy(gRawBuffer.data, (int) frameOffset,
					gRawImages[i].getImageData(), 0, (int) frameSize);
			
			gRawImages[i].setImageFormat(imageFormat);
			gRawImages[i].setImageWidth(imageWidth);
			gRawImages[i].setImageHeight(imageHeight);
			images.add(gRawImages[i]);

			// Single-eye modes on a binocular device yield one image, so the loop ends after the
			// first copy.
			if (mIsBinoDevice && (gCaptureInfo.selectEyeMode == IddkEyeSubType.IDDK_LEFT_EYE || 
					gCaptureInfo.selectEyeMode == IddkEyeSubType.IDDK_RIGHT_EYE)) {
				break;
			}
			i++;
		}
		// On failure the images already added are emptied, so no partly filled frame reaches the
		// caller.
		if (iRet.getValue() != 0) {
			resetImage(images);
		}
		return iRet;
	}
	
	/**
	 * Reads a one-byte status block: the holder is first set to IDDK_IDLE and then overwritten by
	 * the byte from the device. When the command fails the holder is left as it was.
	 */
	private IddkResult getCaptureStatus_ex(HIRICAMM hDevice,
			IddkCaptureStatus captureStatus) {
		IddkResult iRet = new IddkResult();
		if (captureStatus == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_GetCaptureStatus, 0, 1,
				hDevice.getHandle());
		if (iRet.getValue() == 0) {
			captureStatus.setValue(IddkCaptureStatus.IDDK_IDLE);
			byte[] buffer = new byte[1];
			fwProtocol.getStatusBlkData(buffer, 1);
			captureStatus.setValue(buffer[0]);
		}
		return iRet;
	}

	/**
	 * Creates the controller and protocol only on the first call; both are static, so every later
	 * call reuses them.
	 */
	private static IddkResult setContext(Context context,
			boolean requestPermissionOnDeviceOpen) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			gUsbController = new UsbController(context,
					requestPermissionOnDeviceOpen);
			fwProtocol = new FirmwareProtocol(gUsbController);
		}
		return iRet;
	}

	/**
	 * Reads the version with USB control request 20 into 4 zeroed bytes read little endian; if the
	 * request fails the zeros give 0 and the result is IDDK_DEVICE_IO_FAILED. Only when the
	 * reported value is 196631 is request 225 sent for a second value, stored in realVersion, or 0
	 * if that request fails; otherwise realVersion is left as given.
	 */
	protected IddkResult getDeviceVersion(HIRICAMM hDevice,
			IddkInteger deviceVersion, IddkInteger realVersion) {
		IddkResult iRet = new IddkResult();
		int r = findDeviceHandle(hDevice);
		int success = 0;
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (deviceVersion == null || realVersion == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		UsbDataObject dataObject = new UsbDataObject();
		dataObject.data = new byte[4];
		
		UsbLog.writeToFile("USB_GET_DEVICE_VERSION", UsbLog.LEVEL_DRIVER);
		success = gUsbController.ioclt(20,
				dataObject, hDevice.getHandle());
		if (success < 0) {
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
			UsbLog.writeToFile("USB_GET_DEVICE_VERSION failed", UsbLog.LEVEL_DRIVER);
		}
		
		ByteBuffer buffer = ByteBuffer.wrap(dataObject.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		deviceVersion.setValue(buffer.getInt());

		if (iRet.getValue() == 0
				&& deviceVersion.getValue() == 196631) {
			// A fresh zeroed buffer, so the second request starts from zeros rather than the first
			// reply's bytes.
			dataObject = new UsbDataObject();
			dataObject.data = new byte[4];
			dataObject.data[0] = 0;
			dataObject.data[1] = 0;
			dataObject.data[2] = 0;
			dataObject.data[3] = 0;
			
			UsbLog.writeToFile("USB_GET_REAL_VERSION", UsbLog.LEVEL_DRIVER);
			success = gUsbController.ioclt(225,
					dataObject, hDevice.getHandle());
			if (success < 0) {
				realVersion.setValue(0);
				UsbLog.writeToFile("USB_GET_REAL_VERSION failed", UsbLog.LEVEL_DRIVER);
			} else {
				buffer = ByteBuffer.wrap(dataObject.data);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				realVersion.setValue(buffer.getInt());
			}
		}
		return iRet;
	}

	/**
	 * Lazily builds the singleton, creates the shared controller and protocol with
	 * permission-on-open off, and allocates the library buffers. The context only matters on the
	 * very first call.
	 */
	public synchronized static Iddk2000Apis getInstance(Context context) {
		if (iddk2000Instance == null) {
			iddk2000Instance = new Iddk2000Apis();
			setContext(context, false);
			iddk2000Instance.initLibrary();
			UsbLog.writeToLogCat("initialize APIS");
			UsbLog.writeToFile("initialize APIS", UsbLog.LEVEL_IDDK);
		}
		return iddk2000Instance;
	}

	/**
	 * Packs major into the top byte, minor into the next byte and revision into the low 16 bits.
	 * Example: major 1, minor 2, revision 3 gives 0x01020003.
	 */
	public static int getSdkVersion() {
		return (IddkVersion.IDDK_SDK_MAJOR_VER << 24) | (IddkVersion.IDDK_SDK_MINOR_VER << 16)
				| IddkVersion.IDDK_SDK_REVISION;
	}

	/**
	 * Appends to the caller's buffer without clearing it, so two calls on one buffer hold the text
	 * twice.
	 */
	public static IddkResult getSdkDescription(StringBuffer sdkDescription) {
		IddkResult iRet = new IddkResult(0);
		if (sdkDescription == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		String temp = "IriShield SDK version 3.4.1.\n"
				+ "Copyright(C) 2013 by Sample Devices Ltd. All rights reserved.";

		sdkDescription.append(temp);
		return iRet;
	}

	/**
	 * Copies the SDK settings out; the reset flag is taken from the static g_resetOnOpenDevice,
	 * which setSdkConfig keeps in step with the config.
	 */
	public static IddkResult getSdkConfig(IddkConfig iddkConfig) {
		IddkResult iRet = new IddkResult(0);
		if (iddkConfig == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		iddkConfig.setCommStd(gIddkConfig.getCommStd());
		iddkConfig.setEnableLog(gIddkConfig.isEnableLog());
		iddkConfig.setUartBaudrate(gIddkConfig.getUartBaudrate());
		iddkConfig.setResetOnOpenDevice(g_resetOnOpenDevice);
		iddkConfig.setUartFlowControl(gIddkConfig.isUartFlowControl());

		return iRet;
	}

	/**
	 * Accepts only the USB and UART transports and then rejects UART as unsupported, so only USB
	 * configs are applied. Logging switches on or off at once; the reset flag takes effect on the
	 * next openDevice.
	 */
	public static IddkResult setSdkConfig(IddkConfig iddkConfig) {
		IddkResult iRet = new IddkResult(0);
		if (iddkConfig == null
				|| (iddkConfig.getCommStd().getValue() != IddkCommStd.IDDK_COMM_UART && iddkConfig
						.getCommStd().getValue() != IddkCommStd.IDDK_COMM_USB)) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (iddkConfig.getCommStd().getValue() == IddkCommStd.IDDK_COMM_UART) {
			iRet.setValue(IddkResult.IDDK_UNSUPPORTED_COMMAND);
			return iRet;
		}
		gIddkConfig.setCommStd(iddkConfig.getCommStd());
		gIddkConfig.setEnableLog(iddkConfig.isEnableLog());
		gIddkConfig.setUartBaudrate(iddkConfig.getUartBaudrate());
		gIddkConfig.setUartFlowControl(iddkConfig.isUartFlowControl());
		gIddkConfig.setResetOnOpenDevice(iddkConfig.isResetOnOpenDevice());
		if (gIddkConfig.isEnableLog()) {
			UsbLog.enableLog();
		} else {
			UsbLog.disableLog();
		}
		g_resetOnOpenDevice = iddkConfig.isResetOnOpenDevice();
		return iRet;
	}

	/**
	 * Reads the configuration reply. The base layout is 20 bytes: encryption mode, dedup flag,
	 * dedup threshold float, authentication threshold float, supervise, closure and stream flags,
	 * scale, format, compression quality and a baud int. Firmware above 131099 adds flow control,
	 * margin flag and two ratio floats, then power fields from 262144, then 12 reserved bytes;
	 * older firmware gets fixed defaults for those fields.
	 */
	public synchronized IddkResult getDeviceConfig(HIRICAMM hDevice,
			IddkDeviceConfig deviceConfig) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (deviceConfig == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		iRet = fwProtocol.executeWithOutput(
				(short) FirmwareCommand.CAM_GetDeviceConfig, 0, 4,
				gIOBuffer, hDevice.getHandle());
		if (iRet.getValue() != 0) {
			return iRet;
		}
		if (gIOBuffer.length < 20) {
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
		}
		ByteBuffer buffer = ByteBuffer.wrap(gIOBuffer.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		deviceConfig.setEncryptionMode(buffer.get());
		deviceConfig.setEnableDeduplication(buffer.get() != 0);
		deviceConfig.setDeduplicationThreshold(buffer.getFloat());
		deviceConfig.setAuthenThreshold(buffer.getFloat());
		deviceConfig.setSuperviseEnrollment(buffer.get() != 0);
		deviceConfig.setDataClosure(buffer.get() != 0);
		deviceConfig.setEnableStream(buffer.get() != 0);
		deviceConfig.setStreamScale(buffer.get());
		deviceConfig.setStreamFormat(buffer.get());
		deviceConfig.setCompressionQuality(buffer.get());

		deviceConfig.setBaudrate(buffer.getInt());
		// Same version thresholds as setDeviceConfig, so the layouts read and written for one
		// device agree.
		if (gFirmwareVersion > 131099) {
			deviceConfig.setFlowControl(buffer.get());
			deviceConfig.setCheckImageMargin(buffer.get() != 0);
			deviceConfig.setLeftRightRatio(buffer.getFloat());
			deviceConfig.setTopBottomRatio(buffer.getFloat());
			if (gFirmwareVersion >= 262144) {

				deviceConfig.setEnableDeepsleepInterrupt(buffer.get() != 0);
				deviceConfig.setSleepMode(buffer.get());
				deviceConfig.setSleepTimeout(buffer.getShort());
			}
			// The 12 reserved bytes come after the power fields on firmware that has them,
			// otherwise right after the ratios.
			byte[] reservedData = new byte[12];
			for (int i = 0; i < 12; i++) {
				reservedData[i] = buffer.get();
			}
			deviceConfig.setReservedData(reservedData);
		} else {
			deviceConfig.setFlowControl((byte) IddkFlowControl.IDDK_UART_FC_NONE);
			deviceConfig.setCheckImageMargin(false);
			deviceConfig.setLeftRightRatio(0);
			deviceConfig.setTopBottomRatio(0);
		}
		return iRet;
	}

	/**
	 * Validates every field against the firmware's layout, then sends the packed config as input
	 * data with its byte length in a 4-byte command block.
	 */
	public synchronized IddkResult setDeviceConfig(HIRICAMM hDevice,
			IddkDeviceConfig deviceConfig) {
		UsbLog.writeToFile("-->setDeviceConfig", UsbLog.LEVEL_IDDK);
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			UsbLog.writeToFile("setDeviceConfig(). INVALID HANDLE", UsbLog.LEVEL_IDDK);
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (deviceConfig == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		// Only the two encryption modes NONE and FORCE are accepted.
		if ((deviceConfig.getEncryptionMode() != IddkEncryptionMode.IDDK_ENCRYPTION_NONE)
				&& (deviceConfig.getEncryptionMode() != IddkEncryptionMode.IDDK_ENCRYPTION_FORCE)) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		// Both thresholds must lie within FirmwareData's matching range, inclusive at both ends.
		if (deviceConfig.getDeduplicationThreshold() < FirmwareData.MATCHING_MIN_THRESHOLD
				|| deviceConfig.getDeduplicationThreshold() > FirmwareData.MATCHING_MAX_THRESHOLD) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (deviceConfig.getAuthenThreshold() < FirmwareData.MATCHING_MIN_THRESHOLD
				|| deviceConfig.getAuthenThreshold() > FirmwareData.MATCHING_MAX_THRESHOLD) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		// Stream scale must be a power of two from 1 to 16.
		if (deviceConfig.getStreamScale() != 1
				&& deviceConfig.getStreamScale() != 2
				&& deviceConfig.getStreamScale() != 4
				&& deviceConfig.getStreamScale() != 8
				&& deviceConfig.getStreamScale() != 16) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		if (deviceConfig.getStreamFormat() != IddkImageFormat.IDDK_IFORMAT_MONO_RAW) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		// Compression quality is sent as one byte and must lie in 1..100.
		if (deviceConfig.getCompressionQuality() < 1
				|| deviceConfig.getCompressionQuality() > 100) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		// Flow-control and margin checks apply only where the firmware has those fields; the
		// ratios are checked only with margin checking on and must lie in (0, 1].
		if (gFirmwareVersion > 131099) {
			if (deviceConfig.getFlowControl() != IddkFlowControl.IDDK_UART_FC_HW
					&& deviceConfig.getFlowControl() != IddkFlowControl.IDDK_UART_FC_NONE) {
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}
			if (deviceConfig.isCheckImageMargin()) {
				if (deviceConfig.getLeftRightRatio() <= 0.0f
						|| deviceConfig.getLeftRightRatio() > 1.0
						|| deviceConfig.getTopBottomRatio() <= 0.0f
						|| deviceConfig.getTopBottomRatio() > 1.0) {
					iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					return iRet;
				}
			}

		}

		// Power checks: sleep mode must be standby, sleep or deep sleep, and the timeout must be 0
		// or at least 10. Example: 0 and 10 pass, 5 and -1 are refused.
		if (gFirmwareVersion >= FW_VERSION_THAT_HAVE_PM) {

			if (deviceConfig.getSleepMode() != IddkSleepCode.IDDK_PM_STANDBY
					&& deviceConfig.getSleepMode() != IddkSleepCode.IDDK_PM_SLEEP
					&& deviceConfig.getSleepMode() != IddkSleepCode.IDDK_PM_DEEPSLEEP) {
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}

			if (deviceConfig.getSleepTimeout() < 0
					|| (deviceConfig.getSleepTimeout() > 0 && deviceConfig
							.getSleepTimeout() < 10)) {
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}
		}

		ByteBuffer buffer;
		// 46 bytes is enough for the longest layout: 20 base bytes, 10 for newer firmware, then 4
		// for the power fields of firmware with power management, and 12 reserved.
		buffer = ByteBuffer.allocate(46);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(deviceConfig.getEncryptionMode());
		buffer.put((byte) (deviceConfig.isEnableDeduplication() ? 1 : 0));
		buffer.putFloat(deviceConfig.getDeduplicationThreshold());
		buffer.putFloat(deviceConfig.getAuthenThreshold());
		buffer.put((byte) (deviceConfig.isSupervisedEnrollment() ? 1 : 0));
		buffer.put((byte) (deviceConfig.isDataClosure() ? 1 : 0));
		buffer.put((byte) (deviceConfig.isEnableStream() ? 1 : 0));
		buffer.put(deviceConfig.getStreamScale());
		buffer.put(deviceConfig.getStreamFormat());
		buffer.put(deviceConfig.getCompressionQuality());
		buffer.putInt(deviceConfig.getBaudrate());

		if (gFirmwareVersion > 131099) {
			buffer.put(deviceConfig.getFlowControl());
			buffer.put((byte) (deviceConfig.isCheckImageMargin() ? 1 : 0));
			buffer.putFloat(deviceConfig.getLeftRightRatio());
			buffer.putFloat(deviceConfig.getTopBottomRatio());
			if (gFirmwareVersion >= FW_VERSION_THAT_HAVE_PM) {
				buffer.put((byte) (deviceConfig.isEnableDeepsleepInterrupt() == true ? 1
						: 0));
				buffer.put(deviceConfig.getSleepMode());
				buffer.putShort(deviceConfig.getSleepTimeout());
			}
			// Skipping leaves the reserved bytes zero from allocate; below the power threshold the
			// payload is 42 bytes.
			buffer.position(buffer.position() + 12);
		}

		// flip sets the limit to the bytes written; the copy into gIOBuffer must come before the
		// size is written at the front, since that write reuses the start of the same array.
		buffer.flip();
		// Only the bytes written are sent. Example: older firmware sends 20 bytes.
		System.arraycopy(buffer.array(), 0, gIOBuffer.data, 0, buffer.limit());

		gIOBuffer.length = buffer.limit();

		// the first 4 bytes of the array now carry the payload size
		buffer.putInt(buffer.limit());
		buffer.flip();

		// The 4-byte command block carries only the size; the config itself goes out as input data
		// from gIOBuffer.
		fwProtocol.setCommandBlkData(buffer.array(), 4);
		iRet = fwProtocol.executeWithInput(
				(short) FirmwareCommand.CAM_SetDeviceConfig, 4, 0,
				gIOBuffer, hDevice.getHandle());
		if (iRet.getValue() != 0) {
			return iRet;
		}
		UsbLog.writeToFile("<--setDeviceConfig", UsbLog.LEVEL_IDDK);
		return iRet;
	}

	/**
	 * Fills descriptors with the devices found; an empty result gives IDDK_DEVICE_NOT_FOUND and a
	 * controller error clears the list. Every scan that gets past the UART check closes all
	 * devices and empties the open lists, so handles held by callers become invalid.
	 */
	public synchronized IddkResult scanDevices(ArrayList<String> descriptors) {
		IddkResult iRet = new IddkResult(0);

		gNumOfDevices = 0;
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		if (descriptors == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (gIddkConfig.getCommStd().getValue() == IddkCommStd.IDDK_COMM_UART) {
			iRet.setValue(IddkResult.IDDK_UNSUPPORTED_COMMAND);
			return iRet;
		}
		if (gUsbController.scanDevice(descriptors) == 0) {
			gNumOfDevices = descriptors.size();
			if (descriptors.size() == 0) {
				iRet.setValue(IddkResult.IDDK_DEVICE_NOT_FOUND);
			}
		} else {
			iRet.setValue(IddkResult.IDDK_DEV_RUNTIME_EXCEPTION);
			descriptors.clear();
		}
		gUsbController.closeDevices();
		gOpenDevices.clear();
		gDeviceHandles.clear();
		return iRet;
	}

	/**
	 * Opens a USB device by descriptor and registers its handle. A descriptor already open returns
	 * IDDK_DEVICE_ALREADY_OPEN with the existing handle. After the controller open the serial is
	 * read and checked, then the firmware version is read and checked, and only after both pass is
	 * the device set up.
	 */
	public synchronized IddkResult openDevice(String deviceDescriptor,
			HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult(0);
		UsbLog.writeToFile("openDevice", UsbLog.LEVEL_IDDK);
		UsbLog.writeToLogCat("openDevice");

		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		if (deviceDescriptor == null || deviceDescriptor.isEmpty()
				|| hDevice == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (gIddkConfig.getCommStd().getValue() == IddkCommStd.IDDK_COMM_USB) {
			ArrayList<String> arrDevices = new ArrayList<String>();

			// The first open scans only when no scan result is recorded; that scan also closes any
			// open devices and empties the open lists.
			if (gNumOfDevices == 0) {
				iRet = scanDevices(arrDevices);
				if (iRet.getValue() != 0) {
					return iRet;
				}
				if (arrDevices.size() == 0) {
					iRet.setValue(IddkResult.IDDK_DEVICE_NOT_FOUND);
					return iRet;
				}
			}

			// Looking up by descriptor hands back the registered handle instead of opening the
			// same device twice.
			for (int i = 0; i < gOpenDevices.size(); i++) {
				if (gOpenDevices.get(i).equals(deviceDescriptor)) {
					iRet.setValue(IddkResult.IDDK_DEVICE_ALREADY_OPEN);
					hDevice.setHandle(gDeviceHandles.get(i));
					return iRet;
				}
			}


			// The limit counts open descriptors, so closing one frees a place.
			if (gOpenDevices.size() >= MAX_OF_DEVICE_OPEN) {
				iRet.setValue(IddkResult.IDDK_TOO_MANY_OPEN_DEVICES);
				return iRet;
			}

			// Controller codes map to results: 0 opens, -7 access denied, -8 not found, anything
			// else open failed. A 0 with no handle for the descriptor also counts as open failed.
			int ret = gUsbController.openDevice(deviceDescriptor);
			if (ret == 0) {
				int deviceHandle = gUsbController
						.getDeviceDescriptor(deviceDescriptor);
				if (deviceHandle == -1) {
					iRet.setValue(IddkResult.IDDK_DEVICE_OPEN_FAILED);
					return iRet;
				}

				gOpenDevices.add(deviceDescriptor);
				gDeviceHandles.add(deviceHandle);
				hDevice.setHandle(deviceHandle);
			} else if (ret == -7) {
				iRet.setValue(IddkResult.IDDK_DEVICE_ACCESS_DENIED);
			} else if (-8 == ret) {
				iRet.setValue(IddkResult.IDDK_DEVICE_NOT_FOUND);
			} else {
				iRet.setValue(IddkResult.IDDK_DEVICE_OPEN_FAILED);
			}

		} else {
			iRet.setValue(IddkResult.IDDK_DEVICE_OPEN_FAILED);
		}
		if (iRet.getValue() == 0) {

			// Command 4101 returns length-prefixed fields: a 4-byte length and a field that is
			// skipped, then a 4-byte length and the serial. Each length is checked against the
			// reply length, giving result code 10 when it overruns.
			iRet = fwProtocol.executeWithOutput(
					(short) 4101, 0, 4,
					gIOBuffer, hDevice.getHandle());
			if (iRet.getValue() != 0) {
				return iRet;
			}
			iRet = fwProtocol.executeWithOutput(
					(short) 4101, 0, 4,
					gIOBuffer, hDevice.getHandle());

			ByteBuffer buffer = ByteBuffer.wrap(gIOBuffer.data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			int nTemp = buffer.getInt();
			int nPos = 0;
			nPos += 4;
			if(nPos + nTemp > gIOBuffer.length){
				iRet.setValue(10);
				return iRet;
			}

			nPos += nTemp;
			buffer.position(nPos);

			byte[]serialNumber = new byte[16];

			nTemp = buffer.getInt();
			nPos += 4;
			if(nPos + nTemp > gIOBuffer.length){
				iRet.setValue(10);
				return iRet;
			}
			
			// At most 16 serial bytes are read; a shorter serial leaves zero bytes at the end of
			// the array, and these stay in the decoded string.
			int nSerial;
			if (nTemp > 16)
				nSerial = 16;
			else
				nSerial = nTemp;
			for (int i = 0; i < nSerial; i++) {
				serialNumber[i] = buffer.get();
				nPos++;
			}
			// The decoded serial goes through the serial filter; a rejected serial sets result
			// code 24, which later closes the device again.
			boolean isSerialLegal = false;
			try {
				Log.d("Dana", new String(serialNumber, "UTF-8"));
				if("univConfig".equals("indiaConfig")) {
					isSerialLegal = IddkCheckSerialFilter.filterSerialNumber(new String(serialNumber, "UTF-8"));
				}					
				else if ("univConfig".equals("univConfig")){
					isSerialLegal  = univ.com.evbefen.iddk.filterSerial.IddkCheckSerialFilter.filterSerialNumber(new String(serialNumber, "UTF-8"));
				}
				
				if(!isSerialLegal){
					iRet.setValue(24);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The second version value wins when it is nonzero, otherwise the first is used; the
		// protocol is told the version so it can pick its own layouts.
		if (iRet.getValue() == 0) {
			IddkInteger deviceVersion = new IddkInteger();
			IddkInteger realVersion = new IddkInteger();
			gFirmwareVersion = 0;

			iRet = getDeviceVersion(hDevice, deviceVersion, realVersion);

			if (iRet.getValue() == 0) {
				if (realVersion.getValue() == 0) {
					gFirmwareVersion = deviceVersion.getValue();
				} else {
					gFirmwareVersion = realVersion.getValue();
				}

				fwProtocol.setFirmwareVersion(gFirmwareVersion);
				deviceVersion.setValue(gFirmwareVersion);
				UsbLog.writeToFile("deviceversion: " + deviceVersion.toString(), UsbLog.LEVEL_FIRMWARE);
				UsbLog.writeToFile("realVersion: " + realVersion.toString(), UsbLog.LEVEL_FIRMWARE);
				// A version with nonzero upper 16 bits must have those bits listed in
				// gSupportedDeviceVersions. Example: 0x30010 gives 3 and passes; 0x50000 gives 5
				// and yields IDDK_VERSION_INCOMPATIBLE. A version below 0x10000 skips the check.
				int tempVersion = (deviceVersion.getValue() & ~0xffff) >> 16;
				if ((gFirmwareVersion & ~0xffff) > 0) {
					iRet.setValue(IddkResult.IDDK_VERSION_INCOMPATIBLE);
					for (int i = 0; i < gSupportedDeviceVersions.length; i++) {
						if (tempVersion == gSupportedDeviceVersions[i]) {
							iRet.setValue(IddkResult.IDDK_OK);
							break;
						}
					}
				}
			}
		}
		// Binocular detection and the optional reset sequence run only once the open fully
		// succeeded. A camera refused for its serial or version is closed again.
		if (iRet.getValue() == 0) {
			setOpeningDev(hDevice);
		} else if (iRet.getValue() == 24 || iRet.getValue() == 18) {
			closeDevice(hDevice);
		}
		return iRet;
	}
	/**
	 * Deinitializes the camera if needed, turns the red LED off, closes the USB handle and removes
	 * the descriptor and handle at the same index. Results of deinit and the LED command are
	 * ignored, so a handle that was found is always removed.
	 */
	public synchronized IddkResult closeDevice(HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}

		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}

		// The receive timeout is 1 while deinit and LED-off are sent and is set to 0 before the
		// USB close.
		fwProtocol.setRxTimeout((byte) 0x01);

		if (gCaptureInfo.isDeviceInit) {
			deinitCamera(hDevice);
		}
		// The duration 1000 is not checked here, since durations are validated only when turning
		// an LED on.
		controlLed(hDevice, new IddkLedId(IddkLedId.IDDK_LED_RED), false, 1000);
		fwProtocol.setRxTimeout((byte) 0x00);
		gUsbController.closeDevice(hDevice.getHandle());
		gDeviceHandles.remove(r);
		gOpenDevices.remove(r);

		return iRet;
	}

	/**
	 * Fills product id, name and property flag from the controller first; an unknown product (flag
	 * -1) stops before any firmware command. The firmware reply is a chain of length-prefixed
	 * fields, and each length is checked against the reply size before it is skipped or read.
	 */
	public synchronized IddkResult getDeviceInfo(HIRICAMM hDevice,
			IddkDeviceInfo deviceInfo) {
		UsbLog.writeToFile("-->getDeviceInfo", UsbLog.LEVEL_IDDK);

		int nPos = 0;


		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (deviceInfo == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		int devicePID;
		devicePID = gUsbController.getDeviceProductId(hDevice.getHandle());

		deviceInfo.setProductId(devicePID);
		deviceInfo.setProductName(UsbProductId.nameOfDevice(devicePID));
		deviceInfo.setPropertyFlag(UsbProductId.getPropFlag(deviceInfo.getProductId().getValue()));
		if (deviceInfo.getPropertyFlag() == -1) {
			iRet.setValue(IddkResult.IDDK_UNKNOWN_DEVICE);
			return iRet;
		}

		iRet = fwProtocol.executeWithOutput(
				(short) FirmwareCommand.CAM_GetDeviceInfo, 0, 4, gIOBuffer, hDevice.getHandle());
		
		if (iRet.getValue() != 0) {
			return iRet;
		}

		ByteBuffer buffer = ByteBuffer.wrap(gIOBuffer.data);

		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// The first field is skipped using its own length prefix.
		int nTemp = buffer.getInt();
		nPos += 4;
		if(nPos + nTemp > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}
		
		nPos += nTemp;
		buffer.position(nPos);

		byte[]serialNumber = new byte[16];

		nTemp = buffer.getInt();
		nPos += 4;
		if(nPos + nTemp > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}
		
		// Up to 16 serial bytes are read, then the position moves past the rest of the field.
		// Example: a 20-byte serial reads 16 bytes and then skips 4 more.
		int nSerial;
		if (nTemp > 16)
			nSerial = 16;
		else
			nSerial = nTemp;
		for (int i = 0; i < nSerial; i++) {
			serialNumber[i] = buffer.get();
			nPos++;
		}
		try {
			deviceInfo.setSerialNumber(new String(serialNumber, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			deviceInfo.setSerialNumber("-");
		}
		nPos = nPos + nTemp - nSerial;
		buffer.position(nPos);

		// The device type is a signed 16-bit value; a reply that ends before this point is
		// refused.
		nTemp = buffer.getShort();
		nPos += 2;
		if(nPos > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}
		deviceInfo.setDeviceTypeID(nTemp);

		// skip two unused fields
		buffer.getInt();
		buffer.getInt();
		nPos += 8;

		if(nPos > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}

		// A length-prefixed field that is skipped whole.
		nTemp = buffer.getInt();
		nPos += 4;
		if(nPos + nTemp > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}
		nPos += nTemp;
		buffer.position(nPos);

		// skip two unused fields
		buffer.getInt();
		buffer.getInt();
		nPos += 8;

		nTemp = buffer.getInt();
		nPos += 4;
		if(nPos + nTemp > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}
		nPos += nTemp;
		buffer.position(nPos);

		// skip two unused fields
		buffer.getInt();
		buffer.getInt();
		nPos += 8;

		if(nPos > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}

		// The last three ints are kernel version, revision and feature bits. deviceInfo already
		// holds the earlier fields if the final length check fails.
		nTemp = buffer.getInt();
		nPos += 4;
		deviceInfo.setKernelVersion(nTemp);

		nTemp = buffer.getInt();
		nPos += 4;
		deviceInfo.setKernelRevision(nTemp);
	
		nTemp = buffer.getInt();
		nPos += 4;
		deviceInfo.setDeviceFeatures(nTemp);
	
		if(nPos > gIOBuffer.length){
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			return iRet;
		}
		UsbLog.writeToFile("<--getDeviceInfo", UsbLog.LEVEL_IDDK);
		return iRet;
	}

	/**
	 * Initializes the sensor and sizes every frame buffer from the width and height it reports. An
	 * initialized camera is deinitialized first, and only an I/O failure there stops the call.
	 * Example for 640x480: stream buffer 614410 bytes, each result buffer 616448, template buffer
	 * 614400, each raw image 307200.
	 */
	public synchronized IddkResult initCamera(HIRICAMM hDevice,
			IddkInteger imageWidth, IddkInteger imageHeight) {
		UsbLog.writeToFile("-->initCamera", UsbLog.LEVEL_IDDK);
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (gCaptureInfo.isDeviceInit) {
			iRet = deinitCamera(hDevice);
			if (iRet.getValue() == IddkResult.IDDK_DEVICE_IO_FAILED) {
				return iRet;
			}
		}
		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_InitCamera, 0, 8,
				hDevice.getHandle());
		if (iRet.getValue() != 0) {
			return iRet;
		}
		byte[] tempData = new byte[8];
		fwProtocol.getStatusBlkData(tempData, 8);

		ByteBuffer buffer = ByteBuffer.wrap(tempData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		gCaptureInfo.imageWidth = buffer.getInt();
		gCaptureInfo.imageHeight = buffer.getInt();
		// Both size holders are optional; null ones are skipped.
		if (imageWidth != null) {
			imageWidth.setValue(gCaptureInfo.imageWidth);
		}
		if (imageHeight != null) {
			imageHeight.setValue(gCaptureInfo.imageHeight);
		}
		if (!gRawBuffer.safeAlloc((gCaptureInfo.imageWidth
				* gCaptureInfo.imageHeight * 2 + 10))) {
			iRet.setValue(IddkResult.IDDK_MEMORY_ALLOCATION_FAILED);
			return iRet;
		}
		for (int i = 0;i < 2; i++) {
			if (!gResultBuffer[i].safeAlloc((gCaptureInfo.imageWidth * 
					gCaptureInfo.imageHeight + 1024) * 2)) {
				iRet.setValue(IddkResult.IDDK_MEMORY_ALLOCATION_FAILED);
				return iRet;
			}
			gRawImages[i].setImageData(new byte[gCaptureInfo.imageWidth * gCaptureInfo.imageHeight]);
		}
		if (!gResultTemplateBuffer.safeAlloc((gCaptureInfo.imageWidth
				* gCaptureInfo.imageHeight * 2))) {
			iRet.setValue(IddkResult.IDDK_MEMORY_ALLOCATION_FAILED);
			return iRet;
		}
		// Set only after every allocation succeeded, so an allocation failure leaves the camera
		// marked as not initialized here.
		gCaptureInfo.isDeviceInit = true;
		UsbLog.writeToFile("<--initCamera", UsbLog.LEVEL_IDDK);
		return iRet;
	}

	/**
	 * Stops a running capture, then clears the init flag before sending the deinit command, so
	 * local state reads as not initialized even if the command fails.
	 */
	public synchronized IddkResult deinitCamera(HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (!checkIfDeviceInit()) {
			iRet.setValue(IddkResult.IDDK_SE_NOT_INIT);
			return iRet;
		}
		if (gCaptureInfo.isCaptureStarted) {
			stopCapture(hDevice);
			gCaptureInfo.isCaptureStarted = false;
		}
		gCaptureInfo.isDeviceInit = false;
		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_DeinitCamera, 0, 0,
				hDevice.getHandle());
		return iRet;
	}

	/**
	 * Capture-thread loop. While streaming it fetches frames every 30 ms and passes them, with any
	 * status change, to the callback. When no frame is ready or the device disables streaming it
	 * reads the status instead, and a disabled stream stays off for the rest of the run. It ends
	 * on an error, on COMPLETE or ABORT, or when the thread is told to stop.
	 */
	private void captureProcess(HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult();
		ArrayList<IddkImage> images = new ArrayList<IddkImage>();
		IddkInteger imageCount = new IddkInteger();
		IddkCaptureStatus oldStatus = new IddkCaptureStatus(IddkCaptureStatus.IDDK_IDLE);
		IddkCaptureStatus newStatus = null;
		boolean mRunning = true;
		// isThreadRunning lets stopCapture end the loop from outside; mRunning ends it from
		// inside.
		while (gCaptureThread.isThreadRunning() && mRunning) {
			if (gCaptureInfo.enableStream) {
				iRet = getStreamImage_ex(hDevice, images, imageCount,
						gCaptureInfo.captureStatus);

				// Updating oldStatus here makes the status check below see no change, so one
				// status change triggers one callback.
				if (iRet.getValue() == 0) {
					if (oldStatus.getValue() != gCaptureInfo.captureStatus
							.getValue()) {
						oldStatus.setValue(gCaptureInfo.captureStatus
								.getValue());
						newStatus = new IddkCaptureStatus();
						newStatus.setValue(gCaptureInfo.captureStatus
								.getValue());
					} else {
						newStatus = null;
					}
					if (gCaptureInfo.captureProc != null) {
						gCaptureInfo.captureProc.invoke(images, imageCount,
								newStatus, null);
					}
				} else if (iRet.getValue() == IddkResult.IDDK_SE_NO_FRAME_AVAILABLE) {
					// No frame yet: the status is read instead, so capture progress is still seen.
					iRet = getCaptureStatus_ex(hDevice,
							gCaptureInfo.captureStatus);
				} else if (iRet.getValue() == IddkResult.IDDK_DEV_FUNCTION_DISABLED) {
					gCaptureInfo.enableStream = false;
					iRet = getCaptureStatus_ex(hDevice,
							gCaptureInfo.captureStatus);
				}
			} else {
				iRet = getCaptureStatus_ex(hDevice, gCaptureInfo.captureStatus);
			}
			// An error ends the loop and is reported once through the callback, with no images, a
			// zero count and the error result.
			if (iRet.getValue() != 0) {
				mRunning = false;
				if (gCaptureInfo.captureProc != null) {
					imageCount.setValue(0);
					gCaptureInfo.captureProc.invoke(null, imageCount, null,
							iRet);
				}
			} else {
				if (oldStatus.getValue() != gCaptureInfo.captureStatus
						.getValue()) {
					oldStatus.setValue(gCaptureInfo.captureStatus.getValue());
					newStatus = new IddkCaptureStatus();
					newStatus
							.setValue(gCaptureInfo.captureStatus.getValue());
				} else {
					newStatus = null;
				}
				if (gCaptureInfo.captureProc != null) {
					if (newStatus != null) {
						imageCount.setValue(0);
						gCaptureInfo.captureProc.invoke(null, imageCount,
								newStatus, null);
					}
				}
			}
			
			// The pause applies only while streaming; in status-only mode the next poll follows at
			// once.
			if (gCaptureInfo.enableStream) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					UsbLog.writeToFile(
							"Sleep failed in capture proc !",
							UsbLog.LEVEL_IDDK);
				}
			}
			if ((iRet.getValue() == 0)
					&& (gCaptureInfo.captureStatus.getValue() == IddkCaptureStatus.IDDK_COMPLETE || gCaptureInfo.captureStatus
							.getValue() == IddkCaptureStatus.IDDK_ABORT)) {
				mRunning = false;
			}
		}
		// Covers exits by thread stop or by error, where the status never reached COMPLETE or
		// ABORT; the caller is then told ABORT once.
		if (gCaptureInfo.captureStatus.getValue() <= IddkCaptureStatus.IDDK_CAPTURING) {
			gCaptureInfo.captureStatus
					.setValue(IddkCaptureStatus.IDDK_ABORT);
			if (oldStatus.getValue() != gCaptureInfo.captureStatus.getValue()) {
				oldStatus.setValue(gCaptureInfo.captureStatus.getValue());
				newStatus = new IddkCaptureStatus();
				newStatus.setValue(gCaptureInfo.captureStatus.getValue());
			} else {
				newStatus = null;
			}
			if (gCaptureInfo.captureProc != null) {
				if (newStatus != null) {
					imageCount.setValue(0);
					gCaptureInfo.captureProc.invoke(null, imageCount, newStatus,
							null);
				}
			}
		}
	}

	/**
	 * Adapter run by FirmwareThread: startCapture passes this instance as the parameter, and the
	 * loop runs on that thread for the given device.
	 */
	private FirmwareProc gCaptureProc = new FirmwareProc() {
		@Override
		public void Invoke(Object param, HIRICAMM device) {

			if (param == null) {
				return;
			}
			if (param instanceof Iddk2000Apis) {
				Iddk2000Apis obj = (Iddk2000Apis) param;
				obj.captureProcess(device);
			}
		}
	};

	/**
	 * Reports 1 for a binocular device and 0 otherwise, from the flag set at open time; no command
	 * is sent.
	 */
	public IddkResult Iddk_IsBinocular(HIRICAMM hDevice, IddkInteger binoType) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (binoType == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		binoType.setValue(mIsBinoDevice ? 1: 0);				
		return iRet;
	}
	
	/**
	 * Marks the device binocular when the binocular modal bit, shifted into the upper 16 bits of
	 * the product's property flags, is set. With reset-on-open enabled it then stops capture,
	 * clears captures for eye code 0 and logs out, ignoring each result.
	 */
	private IddkResult setOpeningDev(HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult();
		int pid = gUsbController.getDeviceProductId(hDevice.getHandle());
		int flag = UsbProductId.getPropFlag(pid);
		int mask = 0;

		mask = mask | (UsbProductId.IddkProductModal.IDDK_PMODAL_BINOCULAR << 16);
		mIsBinoDevice = (flag & mask) == mask;

		if (g_resetOnOpenDevice) {
			fwProtocol.executeSimple(
					(short) FirmwareCommand.SE_StopCapture, 0, 0,
					hDevice.getHandle());
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put((byte) 0);
			buffer.flip();
			fwProtocol.setCommandBlkData(buffer.array(), buffer.limit());
			fwProtocol.executeSimple(
					(short) FirmwareCommand.SE_ClearCapture, 1, 0,
					hDevice.getHandle());
			fwProtocol
					.executeSimple((short) FirmwareCommand.MAN_Logout,
							0, 0, hDevice.getHandle());
		}
		return iRet;
	}

	/**
	 * Validates the request, stops any earlier thread and capture, then sends a 7-byte command:
	 * mode byte, 16-bit mode parameter, quality, operation mode, automatic-LED flag and eye. A
	 * single-eye device accepts only the UNKNOWN eye; a binocular one also accepts LEFT, RIGHT and
	 * BOTH. Operator-initiated capture needs firmware above 131099.
	 */
	public synchronized IddkResult startCapture(HIRICAMM hDevice,
			IddkCaptureMode captureMode, int captureModeParam, IddkQualityMode qualityMode,
			IddkCaptureOperationMode operationMode, IddkEyeSubType whichEye,
			boolean enableLedAutomatic, IddkCaptureProc proc) {
		ByteBuffer buffer;
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (!checkIfDeviceInit()) {
			iRet.setValue(IddkResult.IDDK_SE_NOT_INIT);
			return iRet;
		}
		if (captureMode == null || qualityMode == null
				|| operationMode == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		// The earlier thread and capture are stopped before validation, so an invalid request
		// still ends a capture in progress.
		if (gCaptureThread != null) {
			gCaptureThread.stopThread(-1);
		}
		stopCapture(hDevice);
		// Accepted: operation AUTO or OPERATOR_INITIATED_AUTO, quality NORMAL, HIGH or VERY_HIGH,
		// parameter 1..600, mode TIMEBASED or FRAMEBASED.
		if ((operationMode.getValue() != IddkCaptureOperationMode.IDDK_AUTO_CAPTURE && operationMode
				.getValue() != IddkCaptureOperationMode.IDDK_OPERATOR_INITIATED_AUTO_CAPTURE)
				|| (qualityMode.getValue() != IddkQualityMode.IDDK_QUALITY_NORMAL
						&& qualityMode.getValue() != IddkQualityMode.IDDK_QUALITY_HIGH && qualityMode
						.getValue() != IddkQualityMode.IDDK_QUALITY_VERY_HIGH)
				|| (captureModeParam <= 0 || captureModeParam > MAX_TIMES_FRAMES_CAPTURE)
				|| (captureMode.getValue() != IddkCaptureMode.IDDK_TIMEBASED && captureMode
						.getValue() != IddkCaptureMode.IDDK_FRAMEBASED)
				|| ((gFirmwareVersion <= 131099) && operationMode
						.getValue() == IddkCaptureOperationMode.IDDK_OPERATOR_INITIATED_AUTO_CAPTURE)
				|| ((!mIsBinoDevice) && whichEye.getValue() != IddkEyeSubType.IDDK_UNKNOWN_EYE)
				|| (mIsBinoDevice
						&& whichEye.getValue() != IddkEyeSubType.IDDK_LEFT_EYE
						&& whichEye.getValue() != IddkEyeSubType.IDDK_RIGHT_EYE
						&& whichEye.getValue() != IddkEyeSubType.IDDK_UNKNOWN_EYE && whichEye
						.getValue() != IddkEyeSubType.IDDK_BOTH_EYE)) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		gCaptureInfo.captureProc = null;

		gCaptureInfo.pParam = null;
		buffer = ByteBuffer.allocate(7);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// Mode, operation, LED flag and eye are also kept in gCaptureInfo; selectEyeMode later
		// decides how streaming replies are split.
		buffer.put((byte) captureMode.getValue());
		gCaptureInfo.captureMode = captureMode.getValue();
		buffer.putShort((short) captureModeParam);
		buffer.put((byte) qualityMode.getValue());
		buffer.put((byte) operationMode.getValue());
		gCaptureInfo.operationMode = operationMode.getValue();
		buffer.put((byte) (enableLedAutomatic ? 1 : 0));
		gCaptureInfo.enableAutoLed = (byte) (enableLedAutomatic ? 1 : 0);
		buffer.put((byte) whichEye.getValue());
		gCaptureInfo.selectEyeMode = (byte) whichEye.getValue();

		buffer.flip();

		fwProtocol.setCommandBlkData(buffer.array(), buffer.limit());
		// Streaming starts on; captureProcess turns it off if the device reports the function
		// disabled.
		gCaptureInfo.enableStream = true;
		gCaptureInfo.captureProc = proc;
		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_StartCapture, 7, 0,
				hDevice.getHandle());
		if (iRet.getValue() != 0) {
			return iRet;
		}

		// With a callback a FirmwareThread runs captureProcess; without one the caller polls
		// getStreamImage and getCaptureStatus. A thread that fails to start stops the capture
		// again and returns IDDK_THREAD_FAILED.
		gCaptureInfo.isCaptureStarted = true;
		if (gCaptureInfo.captureProc != null) {
			if (gCaptureThread == null) {
				gCaptureThread = new FirmwareThread();
			}
			if (!gCaptureThread.startThread(gCaptureProc, this, hDevice)) {
				iRet.setValue(IddkResult.IDDK_THREAD_FAILED);
				stopCapture(hDevice);
			}
		}
		return iRet;
	}

	public synchronized IddkResult operateCapture(HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (!checkIfDeviceInit()) {
			iRet.setValue(IddkResult.IDDK_SE_NOT_INIT);
			return iRet;
		}
		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_OperateCapture, 0, 0,
				hDevice.getHandle());
		return iRet;
	}

	/**
	 * Stops the device capture only if one was started, otherwise returns
	 * IDDK_SE_STARTSTOP_CAPTURE_FAILED. The capture thread is stopped and dropped in both cases,
	 * which startCapture relies on when it calls this before a new capture.
	 */
	public synchronized IddkResult stopCapture(HIRICAMM hDevice) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (!checkIfDeviceInit()) {
			iRet.setValue(IddkResult.IDDK_SE_NOT_INIT);
			return iRet;
		} 

		if (!gCaptureInfo.isCaptureStarted) {
			iRet.setValue(IddkResult.IDDK_SE_STARTSTOP_CAPTURE_FAILED);
		} else {
			gCaptureInfo.isCaptureStarted = false;
			iRet = fwProtocol.executeSimple(
					(short) FirmwareCommand.SE_StopCapture, 0, 0,
					hDevice.getHandle());
		}
		if (gCaptureThread != null) {
			gCaptureThread.stopThread(-1);
		}
		gCaptureThread = null;
		return iRet;
	}

	/**
	 * Sends a single eye byte to clear stored captures.
	 */
	public synchronized IddkResult clearCapture(HIRICAMM hDevice,
			IddkEyeSubType whichEyesToClear) {
		ByteBuffer buffer;
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if(whichEyesToClear == null){
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		
		// A single-eye device accepts only eye value 0.
		if(!mIsBinoDevice && whichEyesToClear.getValue() != 0){
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		buffer = ByteBuffer.allocate(1);
		buffer.put((byte) whichEyesToClear.getValue());
		buffer.flip();
		fwProtocol.setCommandBlkData(buffer.array(), buffer.limit());
		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_ClearCapture, 1, 0,
				hDevice.getHandle());
		return iRet;
	}

	/**
	 * Public wrapper that checks handle and open state, then reads the one-byte capture status.
	 */
	public synchronized IddkResult getCaptureStatus(HIRICAMM hDevice,
			IddkCaptureStatus captureStatus) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		return getCaptureStatus_ex(hDevice, captureStatus);
	}

	/**
	 * Public wrapper that checks handle and open state, then parses one streaming reply; the
	 * images returned are the shared raw-image slots, overwritten by the next fetch.
	 */
	public synchronized IddkResult getStreamImage(HIRICAMM hDevice,
			ArrayList<IddkImage> images, IddkInteger imageCount,
			IddkCaptureStatus captureStatus) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		return getStreamImage_ex(hDevice, images, imageCount, captureStatus);
	}

	/**
	 * Parses one result image from p_ResultBuf starting at usedByteCount and advances
	 * usedByteCount past it, so a second call with isExecute false reads the next eye from the
	 * same reply. The command runs only when isExecute is true. Success and both frame-unqualified
	 * codes count as a usable reply; any other code empties the output.
	 */
	private IddkResult internal_getResultImage(boolean isExecute, int nCmdSize,
			boolean bEncrypted, UsbDataObject p_ResultBuf,
			IddkInteger usedByteCount, IddkImage p_pOutput,
			IddkDataBuffer p_pOutputEnc, HIRICAMM hDevice) {
		IddkResult r = new IddkResult(0);
		if (isExecute) {
			if (bEncrypted) {
				r = fwProtocol
						.executeWithInputOutput(
								(short) FirmwareCommand.SE_GetEncryptedResultImage,
								nCmdSize, 4, gIOBuffer, p_ResultBuf,
								hDevice.getHandle());
			} else {
				r = fwProtocol.executeWithOutput(
						(short) FirmwareCommand.SE_GetResultImage,
						nCmdSize, 4, p_ResultBuf, hDevice.getHandle());
			}
		}
		// Encrypted layout: int n, n bytes, int m, m bytes, copied as one block. Example: n = 100
		// and m = 16 copy 4 + 100 + 4 + 16 = 124 bytes.
		if (bEncrypted) {
			int nDataSize = 0;
			if (!(r.getValue() == 0
					|| r.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED || r
						.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)) {
				p_pOutputEnc.setData(null);
			} else {
				// Every length read from the reply is checked, in long arithmetic, against the
				// buffer before it is used.
				if (usedByteCount.getValue() < 0
						|| (long) usedByteCount.getValue() + 4 > p_ResultBuf.data.length) {
					p_pOutputEnc.setData(null);
					r.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					return r;
				}
				ByteBuffer temp = ByteBuffer.allocate(4);
				temp.order(ByteOrder.LITTLE_ENDIAN);
				temp.put(p_ResultBuf.data[usedByteCount.getValue()]);
				temp.put(p_ResultBuf.data[usedByteCount.getValue() + 1]);
				temp.put(p_ResultBuf.data[usedByteCount.getValue() + 2]);
				temp.put(p_ResultBuf.data[usedByteCount.getValue() + 3]);
				temp.flip();
				int nTemp = temp.getInt();
				if (nTemp < 0 || (long) usedByteCount.getValue() + nTemp + 8 > p_ResultBuf.data.length) {
					p_pOutputEnc.setData(null);
					r.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					return r;
				}
				nDataSize = nTemp + 4;

				ByteBuffer temp2 = ByteBuffer.allocate(4);
				temp2.order(ByteOrder.LITTLE_ENDIAN);

				temp2.put(p_ResultBuf.data[usedByteCount.getValue() + nDataSize]);
				temp2.put(p_ResultBuf.data[usedByteCount.getValue()
						+ nDataSize + 1]);
				temp2.put(p_ResultBuf.data[usedByteCount.getValue()
						+ nDataSize + 2]);
				temp2.put(p_ResultBuf.data[usedByteCount.getValue()
						+ nDataSize + 3]);
				temp2.flip();
				int nLength = temp2.getInt();
				if (nLength < 0 || (long) usedByteCount.getValue() + nDataSize + 4
						+ nLength > p_ResultBuf.data.length) {
					p_pOutputEnc.setData(null);
					r.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					return r;
				}
				nDataSize += 4;
				nDataSize += nLength;

				// resultData holds the whole block from usedByteCount, both length prefixes
				// included.
				byte[] resultData = new byte[nDataSize];
				System.arraycopy(p_ResultBuf.data, usedByteCount.getValue(),
						resultData, 0, nDataSize);
				p_pOutputEnc.setData(resultData);
			}
			usedByteCount.setValue(usedByteCount.getValue() + nDataSize);
		} else {
			if (!(r.getValue() == 0
					|| r.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED || r
						.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)) {
				p_pOutput.setImageData(null);
				p_pOutput.setImageWidth(0);
				p_pOutput.setImageHeight(0);
			} else {
				// Plain layout: kind byte, format byte, then for MONO_RAW width and height ints
				// and width*height pixels, otherwise a data-size int and an unused int before the
				// data. The header is 10 bytes either way. Example: raw 640x480 advances
				// usedByteCount by 10 + 307200 = 307210.
				int headerSize = 0;

				if (usedByteCount.getValue() < 0
						|| (long) usedByteCount.getValue() + 10 > p_ResultBuf.data.length) {
					p_pOutput.setImageData(null);
					p_pOutput.setImageWidth(0);
					p_pOutput.setImageHeight(0);
					r.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					return r;
				}

				ByteBuffer temp = ByteBuffer.wrap(p_ResultBuf.data);
				temp.order(ByteOrder.LITTLE_ENDIAN);

				// Moves the read position to usedByteCount one byte at a time.
				for (int i = 0; i < usedByteCount.getValue(); i++) {
					temp.get();
				}

				p_pOutput.setImageKind(temp.get());
				// The format byte is read unsigned: a stored byte of -16 becomes 240.
				int temp2 = temp.get();
				if (temp2 < 0) {
					temp2 += 256;
				}
				p_pOutput.setImageFormat(temp2);

				headerSize += 2;

				int imageLen;
				long imageSize;
				if (p_pOutput.getImageFormat().getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_RAW) {
					p_pOutput.setImageWidth(temp.getInt());
					p_pOutput.setImageHeight(temp.getInt());
					imageSize = (long) p_pOutput.getImageWidth()
							* p_pOutput.getImageHeight();
					headerSize += 8;
				} else {
					p_pOutput.setImageWidth(0);
					p_pOutput.setImageHeight(0);
					imageSize = temp.getInt();
					temp.getInt();
					headerSize += 8;
				}
				// Compared in long so a large size from the reply can't wrap before the check.
				if (imageSize < 0 || (long) usedByteCount.getValue() + headerSize
						+ imageSize > p_ResultBuf.data.length) {
					p_pOutput.setImageData(null);
					p_pOutput.setImageWidth(0);
					p_pOutput.setImageHeight(0);
					r.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					return r;
				}
				imageLen = (int) imageSize;
				byte[] imageData = new byte[imageLen];
				System.arraycopy(p_ResultBuf.data, usedByteCount.getValue()
						+ headerSize, imageData, 0, imageLen);
				p_pOutput.setImageData(imageData);
				usedByteCount.setValue(usedByteCount.getValue() + headerSize
						+ imageLen);
			}
		}
		return r;
	}

	/**
	 * Validates kind, format and compression, builds the request in the command block, fetches the
	 * reply into gResultBuffer[0] and splits it into one or two images, plain or encrypted. The
	 * labeled block lets parsing stop early while still reaching the code that fills the caller's
	 * list.
	 */
	protected IddkResult internalGetResultImage(HIRICAMM hDevice,
			IddkImageKind imageKind, IddkImageFormat imageFormat,
			byte compressOption, byte compressValue,
			ArrayList<IddkImage> images, boolean bEncrypted,
			IddkDataBuffer volatileInfo,
			ArrayList<IddkDataBuffer> encryptedImages, IddkInteger imageCount) {
		IddkResult iddkResult = new IddkResult(0);
		IddkInteger usedByCount = new IddkInteger();
		
		if (imageKind == null || imageFormat == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		compressionByKind: {
			if ((imageKind.getValue() != IddkImageKind.IDDK_IKIND_K1
					&& imageKind.getValue() != IddkImageKind.IDDK_IKIND_K2
					&& imageKind.getValue() != IddkImageKind.IDDK_IKIND_K3
					&& imageKind.getValue() != IddkImageKind.IDDK_IKIND_K7) || 
					(imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_MONO_RAW
					&& imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000
					&& imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_EVBEFEN_RAW
					&& imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_EVBEFEN_JPEG2000)) {
				iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iddkResult;
			}

			if (bEncrypted) {
				if (encryptedImages == null || imageCount == null) {
					iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					return iddkResult;
				}
			} else {
				if (images == null || imageCount == null) {
					iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					return iddkResult;
				}
			}

			// Firmware up to 131099 accepts only quality compression; newer firmware also accepts
			// ratio and size for the JPEG 2000 formats.
			if (gFirmwareVersion <= 131099) {
				if (compressOption != FirmwareData.IDDK_COMPRESS_QUALITY) {
					iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					return iddkResult;
				}
			} else {
				if (imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000
						|| imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_EVBEFEN_JPEG2000) {
					if (compressOption != FirmwareData.IDDK_COMPRESS_QUALITY
							&& compressOption != FirmwareData.IDDK_COMPRESS_RATIO
							&& compressOption != FirmwareData.IDDK_COMPRESS_SIZE) {
						iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
						return iddkResult;
					}
				}
			}

			if (imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000
					|| imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_EVBEFEN_JPEG2000) {

				// Quality and ratio values must lie in 1..100.
				if (compressOption == FirmwareData.IDDK_COMPRESS_QUALITY
						|| compressOption == FirmwareData.IDDK_COMPRESS_RATIO) {
					if (compressValue < 1 || compressValue > 100) {
						iddkResult
								.setValue(IddkResult.IDDK_INVALID_PARAMETER);
						return iddkResult;
					}
				}

				if (compressOption == FirmwareData.IDDK_COMPRESS_SIZE) {
					if (compressValue < 1536) {
						iddkResult
								.setValue(IddkResult.IDDK_INVALID_PARAMETER);
						return iddkResult;
					}
				}
			}

			// gIOBuffer carries the optional volatile info as input to the encrypted command; its
			// length is reset to 0 so a call without volatile info sends none.
			int nVolatileSize = 0;
			gIOBuffer.length = 0;

			if (bEncrypted) {
				// Volatile info, when given, must be 1 to 64 bytes.
				if (volatileInfo != null) {
					if (volatileInfo.getData() == null
							|| volatileInfo.getData().length <= 0
							|| volatileInfo.getData().length > 64) {
						iddkResult
								.setValue(IddkResult.IDDK_INVALID_PARAMETER);
						return iddkResult;
					}
					System.arraycopy(volatileInfo.getData(), 0,
							gIOBuffer.data, 0, volatileInfo.getData().length);
					nVolatileSize = volatileInfo.getData().length;
					gIOBuffer.length = volatileInfo.getData().length;
				}
			}

			FirmwareData.FWResultImageInput inParam = new FirmwareData.FWResultImageInput();
			inParam.setImageKind(imageKind.byteValue());
			inParam.setImageFormat(imageFormat.byteValue());
			// Older firmware gets only the compression value; newer firmware also gets the option.
			// The eye field is always UNKNOWN here.
			if (gFirmwareVersion <= 131099) {
				inParam.setCompressValue(compressValue);
			} else {
				inParam.setCompressOption(compressOption);
				inParam.setCompressValue(compressValue);
			}
			inParam.setWhichEye((byte) IddkEyeSubType.IDDK_UNKNOWN_EYE);

			// toByteArray writes the request at the start of the command block and returns its
			// length; the encrypted form appends the volatile-info size right after it.
			int length = inParam.toByteArray(fwProtocol.getCommandBlkData(), mIsBinoDevice);

			ByteBuffer data = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.position(length);

			if (bEncrypted) {
				data.putInt(nVolatileSize);
			}
			
			// Both slots are emptied before the fetch, so if parsing stops early no data from a
			// previous call reaches the caller.
			for (int i = 0;i < 2; i++) {
				gResultImages[i].setImageData(null);
				gResultImages[i].setImageWidth(0);
				gResultImages[i].setImageHeight(0);
				gEncryptedBuffers[i].setData(null);
			}
			
			// imageCount follows the device type even when one slot ends up empty.
			imageCount.setValue(mIsBinoDevice ? 2:1);
			
			if (bEncrypted) {
				iddkResult = internal_getResultImage(true, data.position(),
						bEncrypted, gResultBuffer[0], usedByCount, null, gEncryptedBuffers[0],
						hDevice);
			} else {
				iddkResult = internal_getResultImage(true, data.position(),
						bEncrypted, gResultBuffer[0], usedByCount, gResultImages[0], null,
						hDevice);
			}
			if (!(iddkResult.getValue() == 0
					|| iddkResult.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED || iddkResult
					.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)) {
				break compressionByKind;
			}
			// A single-eye device has one image. On a binocular device, LEFT_FRAME_UNQUALIFIED
			// keeps the only image in slot 0.
			if (!mIsBinoDevice || iddkResult.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED) {
				break compressionByKind;
			}
			// RIGHT_FRAME_UNQUALIFIED moves the only image from slot 0 to slot 1 and empties slot
			// 0.
			if (iddkResult.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
				if (bEncrypted) {
					gEncryptedBuffers[1].setData(gEncryptedBuffers[0].getData());
					gEncryptedBuffers[0].setData(null);
				} else {
					gResultImages[1].setImageData(gResultImages[0].getImageData());
					gResultImages[1].setImageFormat(gResultImages[0].getImageFormat());
					gResultImages[1].setImageKind(gResultImages[0].getImageKind());
					gResultImages[1].setImageWidth(gResultImages[0].getImageWidth());
					gResultImages[1].setImageHeight(gResultImages[0].getImageHeight());
					
					gResultImages[0].setImageData(null);
					gResultImages[0].setImageWidth(0);
					gResultImages[0].setImageHeight(0);
				}
			} else {
				// Both frames usable: the second image is parsed from the same reply, right after
				// the first.
				if (bEncrypted) {
					iddkResult = internal_getResultImage(false, data.position(),
							bEncrypted, gResultBuffer[0], usedByCount, null,
								gEncryptedBuffers[1], hDevice);
				} else {
					iddkResult = internal_getResultImage(false, data.position(),
							bEncrypted, gResultBuffer[0], usedByCount, gResultImages[1], null,
								hDevice);
				}
			}
		}
		
		// The caller's list receives the shared slots, two for a binocular device even if one of
		// them is empty.
		if (iddkResult.getValue() == 0
				|| iddkResult.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED
				|| iddkResult.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
			if (bEncrypted) {
				encryptedImages.clear();
				if (mIsBinoDevice) {
					encryptedImages.add(gEncryptedBuffers[0]);
					encryptedImages.add(gEncryptedBuffers[1]);
				} else {
					encryptedImages.add(gEncryptedBuffers[0]);
				}
			} else {
				images.clear();
				if (mIsBinoDevice) {
					images.add(gResultImages[0]);
					images.add(gResultImages[1]);
				} else {
					images.add(gResultImages[0]);
				}
			}
		}
		return iddkResult;
	}

	/**
	 * Plain result images with quality-based compression and no volatile info.
	 */
	public synchronized IddkResult getResultImage(HIRICAMM hDevice,
			IddkImageKind imageKind, IddkImageFormat imageFormat,
			byte compressQuality, ArrayList<IddkImage> images,
			IddkInteger imageCount) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		iRet = internalGetResultImage(hDevice, imageKind, imageFormat,
				FirmwareData.IDDK_COMPRESS_QUALITY,
				compressQuality, images, false, null, null, imageCount);
		return iRet;
	}

	/**
	 * Reads two status bytes per eye, total score then usable area. On success or
	 * LEFT_FRAME_UNQUALIFIED the first pair goes to slot 0; on RIGHT_FRAME_UNQUALIFIED it goes to
	 * slot 1. Only full success on a binocular device reads a second pair into slot 1. Both slots
	 * are zeroed first, so an eye without data reports zeros.
	 */
	public synchronized IddkResult getResultQuality(HIRICAMM hDevice,
			ArrayList<IddkIrisQuality> qualities, IddkInteger imageCount) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (qualities == null || imageCount == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		qualities.clear();
		imageCount.setValue(mIsBinoDevice ? 2:1);
		
		gResultQualities[0].setTotalScore((byte) 0);
		gResultQualities[0].setUsableArea((byte) 0);
		gResultQualities[1].setTotalScore((byte) 0);
		gResultQualities[1].setUsableArea((byte) 0);

		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.SE_GetResultQuality, 1, 2,
				hDevice.getHandle());
		// The status block is wrapped once; each get below advances through it pair by pair.
		ByteBuffer statusData = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
		statusData.order(ByteOrder.LITTLE_ENDIAN);
		
		if (iRet.getValue() == 0 || iRet
				.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED) {
			gResultQualities[0].setTotalScore(statusData.get());
			gResultQualities[0].setUsableArea(statusData.get());
		} else if (iRet.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
			gResultQualities[1].setTotalScore(statusData.get());
			gResultQualities[1].setUsableArea(statusData.get());
		}
		
		if (iRet.getValue() == 0 && mIsBinoDevice) {
			// The remaining status-block length is checked before the second pair is read.
			if (4 > fwProtocol.getStatusBlkRemainLength()) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
				return iRet;
			}
			gResultQualities[1].setTotalScore(statusData.get());
			gResultQualities[1].setUsableArea(statusData.get());
		}
		
		if (mIsBinoDevice) {
			if (iRet.getValue() == 0 || 
					iRet.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED ||
					iRet.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
				qualities.add(gResultQualities[0]);
				qualities.add(gResultQualities[1]);
			}
		} else {
			if (iRet.getValue() == 0) {
				qualities.add(gResultQualities[0]);
			}
		}
		return iRet;
	}

	/**
	 * Parses an image header and stores its byte length in nIddkHeader, also on each error after
	 * the null check, as far as it read. A first byte of -1 marks the long form: a version int and
	 * eye byte follow, kind and format shorts come after the serial, and 32 reserved bytes come
	 * after the size fields. Any other first byte is the eye side itself, and kind and format stay
	 * 0. Example with a 10-byte serial: long form 66 bytes, short form 25.
	 */
	private IddkResult processEvbeFenHeader(IddkDataBuffer evbefenImage,
			IddkInteger nIddkHeader, EvbefenImageHeader evbefenHeader) {
		IddkResult iRet = new IddkResult();
		int nHeader = 0;
		if (evbefenImage.getData() != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(evbefenImage.getData());
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			evbefenHeader.mark = byteBuffer.get();

			if (evbefenHeader.mark == -1) { // mark (1 byte)
				evbefenHeader.version = byteBuffer.getInt();

				evbefenHeader.eyeSide = byteBuffer.get();
			} else {
				evbefenHeader.eyeSide = evbefenHeader.mark;
			}
			if (evbefenHeader.version > EVBEFEN_IMAGE_HEADER_VERSION) {
				UsbLog.writeToFile(
						"The library cannot handle this image because of version incompatibility",
						UsbLog.LEVEL_IDDK);
				nHeader += byteBuffer.position();
				nIddkHeader.setValue(nHeader);
				iRet.setValue(IddkResult.IDDK_ALG_VERSION_INVALID);
				return iRet;
			}
			// Eye side must be 0, 1 or 2.
			if (evbefenHeader.eyeSide != 2
					&& evbefenHeader.eyeSide != 1
					&& evbefenHeader.eyeSide != 0) {
				nHeader += byteBuffer.position();
				nIddkHeader.setValue(nHeader);
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}
			evbefenHeader.deviceID = byteBuffer.getShort();
			evbefenHeader.nSerialNum = byteBuffer.getInt();
			// A serial length above 17 is refused before any serial bytes are copied.
			if (evbefenHeader.nSerialNum > 17) {
				nHeader += byteBuffer.position();
				nIddkHeader.setValue(nHeader);
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}
			if (evbefenHeader.nSerialNum > 0) {
				evbefenHeader.pSerialNum = new byte[evbefenHeader.nSerialNum];
				System.arraycopy(byteBuffer.array(), byteBuffer.position(),
						evbefenHeader.pSerialNum, 0, evbefenHeader.nSerialNum);
				byteBuffer.position(byteBuffer.position()
						+ evbefenHeader.nSerialNum);
			}else {
				evbefenHeader.pSerialNum = null;
			}
			if (byteBuffer.position() > evbefenImage.getData().length) {
				nHeader += byteBuffer.position();
				nIddkHeader.setValue(nHeader);
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}

			if (evbefenHeader.mark == -1) {
				evbefenHeader.imageKind = byteBuffer.getShort();
				evbefenHeader.imageFormat = byteBuffer.getShort();
			}
			// Format 2 carries width and height; other formats carry a data length and an unused
			// int. A short-form header keeps format 0 and so always takes the length branch.
			if (evbefenHeader.imageFormat == 2) {
				evbefenHeader.imageWidth = byteBuffer.getInt();
				evbefenHeader.imageHeight = byteBuffer.getInt();
			} else {
				evbefenHeader.imageDataLen = byteBuffer.getInt();
				evbefenHeader.unused = byteBuffer.getInt();
			}

			// Only the long form carries the reserved block.
			if (evbefenHeader.mark == -1) {
				evbefenHeader.pReserved = new byte[EVBEFEN_IMAGE_RESERVED_SIZE];
				byteBuffer.get(evbefenHeader.pReserved);
			}
			// The pixel or data bytes after the header must fit inside the buffer.
			if ((evbefenHeader.imageFormat == 2 && byteBuffer
					.position()
					+ (evbefenHeader.imageWidth * evbefenHeader.imageHeight) > evbefenImage
					.getData().length)
					|| (evbefenHeader.imageFormat != 2 && byteBuffer
							.position()
							+ evbefenHeader.imageDataLen > evbefenImage
							.getData().length)) {
				nHeader += byteBuffer.position();
				nIddkHeader.setValue(nHeader);
				iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iRet;
			}
			nHeader += byteBuffer.position();
			nIddkHeader.setValue(nHeader);
			return iRet;
		} else {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
	}

	/**
	 * Validates the ISO request, builds it in the command block, runs the plain or encrypted ISO
	 * command into gIOBuffer and copies the reply into isoBuffer. Errors break out of the labeled
	 * block with the result set, so one return covers every path.
	 */
	protected IddkResult internalGetResultIsoImage(HIRICAMM hDevice,
			IddkIsoRevision isoRevision, IddkImageFormat imageFormat,
			IddkImageKind imageKind, byte compressionOption,
			int compressionValue, IddkEyeSubType whichEye,
			byte[] captureTimesBuffer, IddkDataBuffer isoBuffer,
			boolean bEncrypted, IddkDataBuffer volatileInfo) {
		IddkResult iddkResult = new IddkResult();

		compressionByKind: {
			if ((isoRevision == null)
					|| (imageFormat == null)
					|| (imageKind == null)
					|| isoBuffer == null
					|| whichEye == null
					|| !((isoRevision.getValue() == IddkIsoRevision.IDDK_IISO_2005) || (isoRevision
							.getValue() == IddkIsoRevision.IDDK_IISO_2011))
					|| !((imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_RAW) || (imageFormat
							.getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000))
					|| !((imageKind.getValue() == IddkImageKind.IDDK_IKIND_K1)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K2)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K3)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_1_5)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_5)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_3_5)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_5_0)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_0)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_7_0)
							|| (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_10_0))
					|| ((isoRevision.getValue() == IddkIsoRevision.IDDK_IISO_2005) && (imageKind
							.getValue() != IddkImageKind.IDDK_IKIND_K1 && imageKind
							.getValue() != IddkImageKind.IDDK_IKIND_K2))
					|| isoBuffer == null) {
				iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				break compressionByKind;
			}
			// LEFT, RIGHT and UNKNOWN are accepted on any device; BOTH only on a binocular one.
			if (whichEye.getValue() != IddkEyeSubType.IDDK_LEFT_EYE
					&& whichEye.getValue() != IddkEyeSubType.IDDK_RIGHT_EYE
					&& whichEye.getValue() != IddkEyeSubType.IDDK_UNKNOWN_EYE
					&& (!mIsBinoDevice ||
					whichEye.getValue() != IddkEyeSubType.IDDK_BOTH_EYE)) {
				iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				break compressionByKind;
			}
			if (gFirmwareVersion <= 131099) {
				if (compressionOption != FirmwareData.IDDK_COMPRESS_QUALITY) {
					iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					break compressionByKind;
				}
			} else {
				if ((imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_EVBEFEN_JPEG2000 || imageFormat
						.getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000)
						&& (compressionOption != FirmwareData.IDDK_COMPRESS_QUALITY
								&& compressionOption != FirmwareData.IDDK_COMPRESS_RATIO && compressionOption != FirmwareData.IDDK_COMPRESS_SIZE)) {
					iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					break compressionByKind;
				}
			}

			if (imageFormat.getValue() == IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000) {
				if ((compressionOption == FirmwareData.IDDK_COMPRESS_QUALITY || compressionOption == FirmwareData.IDDK_COMPRESS_RATIO)
						&& (compressionValue < 1 || compressionValue > 100)) {
					iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
					break compressionByKind;
				}

				if (compressionOption == FirmwareData.IDDK_COMPRESS_SIZE) {
					if (compressionValue < 1536) {
						iddkResult
								.setValue(IddkResult.IDDK_INVALID_PARAMETER);
						break compressionByKind;
					}
				}
			}
			FirmwareData.FWResultIsoImageInput resultIsoImage = new FirmwareData.FWResultIsoImageInput();
			resultIsoImage.setIsoRevision((byte) isoRevision.getValue());

			// All K7 size variants are sent as plain K7; the size travels in the compression
			// option and value instead.
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_1_5
					|| imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_5
					|| imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_3_5
					|| imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_5_0
					|| imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_0
					|| imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_7_0
					|| imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_10_0) {
				resultIsoImage.setImageKind((byte) IddkImageKind.IDDK_IKIND_K7);
			} else {
				resultIsoImage
						.setImageKind((byte) (imageKind.getValue() & 0xff));
			}

			resultIsoImage.setImageFormat((byte) imageFormat.getValue());
			// Firmware up to 131099 gets only the compression value; newer firmware also gets eye,
			// option and capture time.
			if (gFirmwareVersion <= 131099) {
				resultIsoImage.setCompressValue(compressionValue);
			} else {
				resultIsoImage.setEyeSubtypeValue((byte) whichEye.getValue());
				resultIsoImage.setCompressOption(compressionOption);
				resultIsoImage.setCompressValue(compressionValue);
				// The caller's capture time is sent for a revision other than 2005 when a buffer
				// is given, otherwise nine 0xFF bytes. The public callers pass a new zero-filled
				// 9-byte buffer, so those zeros are what their revision-2011 requests carry.
				if (isoRevision.getValue() != IddkIsoRevision.IDDK_IISO_2005
						&& captureTimesBuffer != null) {
					resultIsoImage.setCaptureDateTime(captureTimesBuffer);
				} else {
					byte[] time = new byte[ISO_CAPTURE_TIME_LEN];
					for (int i = 0; i < ISO_CAPTURE_TIME_LEN; i++) {
						time[i] = (byte) 0xff;
					}
					resultIsoImage.setCaptureDateTime(time);
				}
			}
			if (bEncrypted) {
				int length = resultIsoImage.toByteArray(fwProtocol
						.getCommandBlkData());

				ByteBuffer data = ByteBuffer.wrap(fwProtocol
						.getCommandBlkData());
				data.order(ByteOrder.LITTLE_ENDIAN);
				data.position(length);

				// The volatile size follows the request; with volatile info its bytes go out as
				// input and the reply returns in the same gIOBuffer.
				int volatileSize = 0;
				if (volatileInfo != null) {
					volatileSize = volatileInfo.getData().length;
				}
				data.putInt(volatileSize);
				if (volatileInfo == null) {
					iddkResult = fwProtocol.executeWithOutput(
							(short) FirmwareCommand.SE_GetEncryptedResultIsoImage, 
							data.position(), 4, gIOBuffer,
							hDevice.getHandle());
				} else {
					System.arraycopy(volatileInfo.getData(), 0,
							gIOBuffer.data, 0, volatileSize);
					gIOBuffer.length = volatileSize;
					iddkResult = fwProtocol
							.executeWithInputOutput(
									(short) FirmwareCommand.SE_GetEncryptedResultIsoImage,
									data.position(), 4, gIOBuffer, gIOBuffer,
									hDevice.getHandle());
				}
			} else {
				int length = resultIsoImage.toByteArray(fwProtocol
						.getCommandBlkData());
				iddkResult = fwProtocol.executeWithOutput(
						(short) FirmwareCommand.SE_GetResultIsoImage,
						length, 4, gIOBuffer, hDevice.getHandle());
			}

			if (!(iddkResult.getValue() == 0
					|| iddkResult.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED || iddkResult
					.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)) {
				isoBuffer.setData(null);
			} else {
				// The reply is copied, so isoBuffer doesn't share gIOBuffer's array with later
				// commands.
				byte[] data = new byte[gIOBuffer.length];
				System.arraycopy(gIOBuffer.data, 0, data, 0, data.length);
				isoBuffer.setData(data);
			}
		}
		return iddkResult;
	}

	/**
	 * Maps K7 size kinds to size-based compression with a fixed byte count; other kinds use
	 * quality compression with compressQuality. Example: K7_3_5 sends the size option with 3584,
	 * while K1 sends the quality option with the caller's value.
	 */
	public synchronized IddkResult getResultIsoImage(HIRICAMM hDevice,
			IddkIsoRevision isoRevision, IddkImageFormat imageFormat,
			IddkImageKind imageKind, byte compressQuality,
			IddkEyeSubType whichEye, IddkDataBuffer isoBuffer) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (imageKind == null || imageFormat == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		byte compressOption = FirmwareData.IDDK_COMPRESS_QUALITY;
		int compressParam = compressQuality;
		compressionByKind: {
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_1_5) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 1536;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_5) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 2560;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_3_5) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 3584;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_5_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 5120;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 2048;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_7_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 7168;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_10_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 10240;
				break compressionByKind;
			}
		}
		// Size-based compression is valid only with MONO_JPEG2000, so a K7 size kind with any
		// other format is refused here.
		if (compressOption == FirmwareData.IDDK_COMPRESS_SIZE && 
				imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		byte[] captureTimesBuffer = new byte[ISO_CAPTURE_TIME_LEN];
		iddkResult = internalGetResultIsoImage(hDevice, isoRevision,
				imageFormat, imageKind, compressOption, compressParam,
				whichEye, captureTimesBuffer, isoBuffer, false, null);
		return iddkResult;
	}

	/**
	 * Strips the header from a header-prefixed image: kind and format come from the header, width
	 * and height only for format 2, and the data after the header is copied out. A negative data
	 * length gives IDDK_IMAGE_CORRUPTED. Only the controller must exist; no device is contacted.
	 */
	public synchronized IddkResult getImageData(IddkImage evbefenImage,
			IddkImage image) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		if (evbefenImage == null || evbefenImage.getImageData() == null
				|| image == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		EvbefenImageHeader evbefenHeader = new EvbefenImageHeader();
		IddkDataBuffer evbefenImageDB = new IddkDataBuffer();
		evbefenImageDB.setData(evbefenImage.getImageData());

		IddkInteger headerSize = new IddkInteger();
		iRet = processEvbeFenHeader(evbefenImageDB, headerSize, evbefenHeader);
		if (iRet.getValue() != 0) {
			return iRet;
		}
		image.setImageKind(evbefenHeader.imageKind);
		image.setImageFormat(evbefenHeader.imageFormat);
		int dataLen;
		if (evbefenHeader.imageFormat == 2) {
			image.setImageWidth(evbefenHeader.imageWidth);
			image.setImageHeight(evbefenHeader.imageHeight);
			dataLen = evbefenHeader.imageWidth * evbefenHeader.imageHeight;
		} else {
			image.setImageWidth(0);
			image.setImageHeight(0);
			dataLen = evbefenHeader.imageDataLen;
		}
		if (dataLen < 0) {
			iRet.setValue(IddkResult.IDDK_IMAGE_CORRUPTED);
			return iRet;
		}
		// dataLen bytes are copied from just after the header, whose length the parser returned.
		byte[] temp = new byte[dataLen];
		System.arraycopy(evbefenImageDB.getData(), headerSize.getValue(), temp,
				0, dataLen);
		image.setImageData(temp);
		return iRet;
	}

	/**
	 * Fetches the result template into gResultTemplate and returns a copy; the frame-unqualified
	 * codes still return the template.
	 */
	public synchronized IddkResult getResultTemplate(HIRICAMM hDevice,
			IddkDataBuffer template) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (template == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		iRet = fwProtocol.executeWithOutput(
				(short) FirmwareCommand.IDK_GetResultTemplate, 0, 4,
				gResultTemplate, hDevice.getHandle());
		if (!(iRet.getValue() == 0
				|| iRet.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED || iRet
					.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED)) {
			template.setData(null);
		} else {
			byte[] tplData = new byte[gResultTemplate.length];
			System.arraycopy(gResultTemplate.data, 0, tplData, 0,
					gResultTemplate.length);
			template.setData(tplData);
		}
		return iRet;
	}

	/**
	 * Sends the template as input with its length in the command block; the 12-byte status block
	 * holds template version, creator version, and left, right, unknown and total iris counts as
	 * single bytes. Templates of DEFAULT_DATA_BUFFER_SIZE bytes or more are refused, since they
	 * are copied into gIOBuffer.
	 */
	public synchronized IddkResult getTemplateInfo(HIRICAMM hDevice,
			IddkDataBuffer template, IddkTemplateInfo templateInfo) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (template == null || template.getData() == null
				|| templateInfo == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (template.getData().length >= FirmwareData.DEFAULT_DATA_BUFFER_SIZE) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		gIOBuffer.length = template.getData().length;
		System.arraycopy(template.getData(), 0, gIOBuffer.data, 0,
				gIOBuffer.length);

		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// The command block holds only the template length.
		buffer.putInt(template.getData().length);
		iRet = fwProtocol
				.executeWithInput(
						(short) FirmwareCommand.IDK_GetTemplateInfo,
						4, 12, gIOBuffer, hDevice.getHandle());
		if (iRet.getValue() != 0) {
			return iRet;
		}
		if (iRet.getValue() == 0) {
			buffer = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			templateInfo.setTemplateVersion(buffer.getInt());
			templateInfo.setCreatorVersion(buffer.getInt());
			templateInfo.setLeftIrisCount(buffer.get());
			templateInfo.setRightIrisCount(buffer.get());
			templateInfo.setUnknownIrisCount(buffer.get());
			templateInfo.setTotalIrisCount(buffer.get());
		}
		return iRet;
	}

	/**
	 * Shared by loadGallery, getGalleryInfo and getAdminGalleryInfo. The status block holds number
	 * of IDs, used slots, max slots and the ID-list byte size. On firmware above 131099 one
	 * command byte asks for the list only when enrollIDs is given; on older firmware the list is
	 * read whenever the count is nonzero, even with enrollIDs null.
	 */
	@SuppressLint("DefaultLocale")
	protected IddkResult internalGetGalleryInfo(HIRICAMM hDevice,
			short fwCommand, short commandTimeout,
			ArrayList<String> enrollIDs, IddkInteger numOfIDs,
			IddkInteger numOfUsedSlots, IddkInteger numOfMaxSlots) {
		IddkResult iRet = new IddkResult(0);

		// Only positive timeouts change the receive timeout. getGalleryInfo passes (short) 0xffff,
		// which is -1, so it keeps the current timeout; loadGallery passes 59, and the default is
		// restored after the command.
		if (commandTimeout > 0) {
			fwProtocol.setRxTimeout((byte) commandTimeout);
		}

		if (gFirmwareVersion > 131099) {
			byte[] isIdList = new byte[1];
			isIdList[0] = (byte) (enrollIDs == null ? 0 : 1);
			fwProtocol.setCommandBlkData(isIdList, 1);
			iRet = fwProtocol.executeSimple(fwCommand, 1, 16,
					hDevice.getHandle());
		} else {
			iRet = fwProtocol.executeSimple(fwCommand, 0, 16,
					hDevice.getHandle());
		}

		if (commandTimeout > 0) {
			fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		}

		// An empty gallery still carries the counts, so it is parsed like success.
		if (iRet.getValue() == 0
				|| iRet.getValue() == IddkResult.IDDK_GAL_EMPTY) {

			if (enrollIDs != null) {
				enrollIDs.clear();
			}

			ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			int nNumOfIDs = buffer.getInt();
			if (numOfIDs != null) {
				numOfIDs.setValue(nNumOfIDs);
			}

			int iUsedSlots = buffer.getInt();
			if (numOfUsedSlots != null) {
				numOfUsedSlots.setValue(iUsedSlots);
			}

			int iMaxSlots = buffer.getInt();
			if (numOfMaxSlots != null) {
				numOfMaxSlots.setValue(iMaxSlots);
			}

			int nIDListSize = buffer.getInt();

			if (UsbLog.enableLog) {
				UsbLog.writeToFile(
						String.format(
								"internalGetGalleryInfo(cmd = %d). executeSimple() success: numOfIds=%d, usedSlots=%d, maxSlots=%d, nIDsListSize=%d",
								fwCommand, nNumOfIDs, iUsedSlots, iMaxSlots,
								nIDListSize), UsbLog.LEVEL_IDDK);
			}

			if (nNumOfIDs != 0) {
				if ((gFirmwareVersion > 131099)
						&& (enrollIDs == null)) {
					// the ID list was not requested from the device
				} else {
					// read ID list to buffer
					if (nIDListSize < 0 || nIDListSize > gGalleryInfo.data.length) {
						iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
						return iRet;
					}
					// The read asks for exactly the announced size; a short read gives
					// IDDK_DEVICE_IO_DATA_INVALID.
					gGalleryInfo.length = nIDListSize;
					int byteRead = gUsbController.read(gGalleryInfo,
							hDevice.getHandle());
					if (byteRead < 0) {
						iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
						return iRet;
					} else if (byteRead != nIDListSize) {
						iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
						return iRet;
					}
					if (enrollIDs != null) {
						enrollIDs.clear();

						// The bytes are decoded with the platform default charset and split at
						// NUL; split drops trailing empty strings, so a list of A1, NUL, B2, NUL
						// yields A1 and B2.
						String Strs = new String(gGalleryInfo.data, 0,
								gGalleryInfo.length);
						String[] arrStrs = Strs.split("\0");

						for (int idx = 0; idx < arrStrs.length; idx++) {
							enrollIDs.add(arrStrs[idx]);
						}
					}
				}

			}
		} else if (UsbLog.enableLog) {
			UsbLog.writeToFile(String.format(
					"internalGetGalleryInfo: executeSimple(cmd = %d) return %s",
					fwCommand, iRet.toString()), UsbLog.LEVEL_IDDK);
		}
		return iRet;
	}

	public synchronized IddkResult loadGallery(HIRICAMM hDevice,
			ArrayList<String> enrollIDs, IddkInteger numOfIDs,
			IddkInteger numOfUsedSlots, IddkInteger numOfMaxSlots) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}

		iRet = internalGetGalleryInfo(hDevice, (short) FirmwareCommand.GAL_LoadGallery, (short) 59,
				enrollIDs, numOfIDs, numOfUsedSlots, numOfMaxSlots);
		return iRet;
	}

	public synchronized IddkResult getGalleryInfo(HIRICAMM hDevice,
			ArrayList<String> enrollIDs, IddkInteger numOfIDs,
			IddkInteger numOfUsedSlots, IddkInteger numOfMaxSlots) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (enrollIDs == null && numOfIDs == null && numOfUsedSlots == null
				&& numOfMaxSlots == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}

		iRet = internalGetGalleryInfo(hDevice, (short) FirmwareCommand.GAL_GetGalleryInfo, (short) 0xffff,
				enrollIDs, numOfIDs, numOfUsedSlots, numOfMaxSlots);
		return iRet;
	}

	/**
	 * Returns IDDK_OK for 1 to 31 ASCII letters or digits, else IDDK_INVALID_PARAMETER. Example: a
	 * 32-character ID or ab-1 is refused. With only ASCII allowed, getBytes gives one byte per
	 * character, which callers rely on when sizing command blocks.
	 */
	protected int validateID(String enrollID) {

		if (enrollID == null || enrollID.isEmpty() ||
				enrollID.length() > IRIC_ID_SIZE - 1) {
			UsbLog.writeToFile(
					String.format(
							"Exceed maximum of %d of length of ID: '%s'",
							IRIC_ID_SIZE, enrollID),
					UsbLog.LEVEL_IDDK);
			return IddkResult.IDDK_INVALID_PARAMETER;
		}

		Pattern pattern = Pattern.compile("^[A-Za-z0-9]*$");
		if (pattern.matcher(enrollID).matches()) {
			return IddkResult.IDDK_OK;
		} else {

			UsbLog.writeToFile(
					String.format(
							"ID must only contain alphanumeric characters: '%s'",
							enrollID), UsbLog.LEVEL_IDDK);
			return IddkResult.IDDK_INVALID_PARAMETER;
		}
	}

	/**
	 * Enrolls a caller's template under an ID. Command block: template length int, then the ID and
	 * a NUL. The template goes out as input by pointing gIOBuffer at the caller's array for the
	 * command.
	 */
	public synchronized IddkResult enrollTemplate(HIRICAMM hDevice,
			String enrollID, IddkDataBuffer template) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (template == null || template.getData() == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		int iResult = validateID(enrollID);
		iddkResult.setValue(iResult);
		if (iResult != 0) {
			UsbLog.writeToFile(
					String.format(
							"enrollTemplate(). Validate ID failed: '%s'",
							enrollID), UsbLog.LEVEL_IDDK);
			return iddkResult;
		}
		// The original array is saved because gIOBuffer is pointed at the caller's template next;
		// it is put back after the command whatever the result.
		byte[] temp = gIOBuffer.data;
		gIOBuffer.data = template.getData();
		gIOBuffer.length = template.getData().length;
		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(gIOBuffer.length);
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		fwProtocol.setCommandBlkData(buffer.array(), buffer.position());
		iddkResult = fwProtocol.executeWithInput(
				(short) FirmwareCommand.GAL_EnrollTemplate, buffer.position(), 4,
				gIOBuffer, hDevice.getHandle());
		if (iddkResult.getValue() != 0) {
			UsbLog.writeToFile(
					"executeWithInput failed: " + iddkResult.toString(),
					UsbLog.LEVEL_IDDK);
		}
		gIOBuffer.data = temp;
		return iddkResult;
	}
	/**
	 * Enrolls the last capture under the ID; the command block is the ID and a NUL, so its length
	 * is the ID length plus 1.
	 */
	public synchronized IddkResult enrollCapture(HIRICAMM hDevice,
			String enrollID) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}

		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			UsbLog.writeToFile(
					String.format(
							"enrollCapture. Validate Id failed: '%s'",
							enrollID), UsbLog.LEVEL_IDDK);
			return iddkResult;
		}

		ByteBuffer buffer  = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.GAL_EnrollCapture, buffer.position(), 0,
				hDevice.getHandle());

		return iddkResult;
	}

	/**
	 * A null ID unenrolls everyone; any other ID is validated and removed alone.
	 */
	public synchronized IddkResult unenrollTemplate(HIRICAMM hDevice,
			String enrollID) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (enrollID == null) {
			iddkResult = fwProtocol
					.executeSimple(
							(short) FirmwareCommand.GAL_UnenrollAll,
							0, 0, hDevice.getHandle());
		} else {
			int iRet = validateID(enrollID);
			iddkResult.setValue(iRet);
			if (iddkResult.getValue() != 0) {
				return iddkResult;
			}

			ByteBuffer buffer = ByteBuffer.wrap(fwProtocol
					.getCommandBlkData());
			buffer.put(enrollID.getBytes());
			buffer.put((byte) 0);
			iddkResult = fwProtocol.executeSimple(
					(short) FirmwareCommand.GAL_Unenroll, buffer.position(),
					0, hDevice.getHandle());
		}
		return iddkResult;
	}

	/**
	 * Reads the 12-byte status block with the same layout as getTemplateInfo.
	 */
	public synchronized IddkResult getEnrolleeInfo(HIRICAMM hDevice,
			String enrollID, IddkTemplateInfo templateInfo) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (templateInfo == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			return iddkResult;
		}

		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		iddkResult = fwProtocol
				.executeSimple((short) FirmwareCommand.GAL_GetEnrolleeInfo, buffer.position(),
						12, hDevice.getHandle());
		if (iddkResult.getValue() != 0) {
			return iddkResult;
		}
		ByteBuffer buffer1 = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
		buffer1.order(ByteOrder.LITTLE_ENDIAN);
		templateInfo.setTemplateVersion(buffer1.getInt());
		templateInfo.setCreatorVersion(buffer1.getInt());
		templateInfo.setLeftIrisCount(buffer1.get());
		templateInfo.setRightIrisCount(buffer1.get());
		templateInfo.setUnknownIrisCount(buffer1.get());
		templateInfo.setTotalIrisCount(buffer1.get());
		return iddkResult;
	}

	/**
	 * Fetches the stored template into gResultTemplate and returns a copy, or null data on
	 * failure.
	 */
	public synchronized IddkResult getEnrolleeTemplate(HIRICAMM hDevice,
			String enrollID, IddkDataBuffer template) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (template == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			return iddkResult;
		}

		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		iddkResult = fwProtocol.executeWithOutput(
				(short) FirmwareCommand.GAL_GetEnrolleeTemplate, buffer.position(), 4,
				gResultTemplate, hDevice.getHandle());
		if (iddkResult.getValue() == 0) {
			byte[] data = new byte[gResultTemplate.length];
			System.arraycopy(gResultTemplate.data, 0, data, 0, data.length);
			template.setData(data);
		} else {
			template.setData(null);
		}
		return iddkResult;
	}

	/**
	 * Commits with a receive timeout of 100, then restores the default.
	 */
	public synchronized IddkResult commitGallery(HIRICAMM hDevice) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}

		fwProtocol.setRxTimeout((byte) 100);
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.GAL_CommitGallery, 0, 0, hDevice.getHandle());
		fwProtocol
				.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		return iddkResult;
	}

	/**
	 * Matches the last capture against one enrolled ID; the distance is the float in the status
	 * block.
	 */
	public synchronized IddkResult compare11(HIRICAMM hDevice,
			String enrollID, IddkFloat distance) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			return iddkResult;
		}
		if (distance == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		ByteBuffer temp = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		temp.put(enrollID.getBytes());
		temp.put((byte) 0);
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.IDK_Compare11, temp.position(), 4,
				hDevice.getHandle());
		if (iddkResult.getValue() == 0) {
			ByteBuffer data = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			data.order(ByteOrder.LITTLE_ENDIAN);
			distance.setValue(data.getFloat());
		}
		return iddkResult;
	}

	/**
	 * Sends the caller's template as input by borrowing its array for gIOBuffer and putting the
	 * original back after the command; the distance returns as a float in the status block.
	 */
	public synchronized IddkResult compare11WithTemplate(HIRICAMM hDevice,
			IddkDataBuffer template, IddkFloat distance) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (template == null || template.getData() == null || distance == null
				|| template.getData().length > FirmwareData.DEFAULT_DATA_BUFFER_SIZE) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		ByteBuffer temp = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		temp.order(ByteOrder.LITTLE_ENDIAN);
		temp.putInt(template.getData().length);
		byte[] backUp = gIOBuffer.data;
		gIOBuffer.data = template.getData();
		gIOBuffer.length = gIOBuffer.data.length;
		iddkResult = fwProtocol.executeWithInput(
				(short) FirmwareCommand.IDK_Compare11WithTemplate, 4, 4,
				gIOBuffer, hDevice.getHandle());
		gIOBuffer.data = backUp;
		if (iddkResult.getValue() == 0) {
			temp = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			temp.order(ByteOrder.LITTLE_ENDIAN);
			distance.setValue(temp.getFloat());
		}
		return iddkResult;
	}

	/**
	 * 1:N match with a receive timeout of 59, restored to the default on every return path. Newer
	 * firmware gets the threshold as a float; older firmware gets no command data. The status
	 * block gives the match count and list byte size; each record is a 32-byte ID slot then a
	 * float distance.
	 */
	public synchronized IddkResult compare1N(HIRICAMM hDevice,
			float threshold, ArrayList<IddkComparisonResult> results) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (results == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		// The caller's list is cleared before the command, so a failure returns it empty.
		results.clear();
		fwProtocol.setRxTimeout((byte) 59);
		if (gFirmwareVersion > 131099) {
			ByteBuffer temp = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
			temp.order(ByteOrder.LITTLE_ENDIAN);
			temp.putFloat(threshold);
			iddkResult = fwProtocol.executeSimple(
					(short) FirmwareCommand.IDK_Compare1N, 4, 8, hDevice.getHandle());
		} else {
			iddkResult = fwProtocol.executeSimple(
					(short) FirmwareCommand.IDK_Compare1N, 0, 8, hDevice.getHandle());
		}
		if (iddkResult.getValue() == 0) {
			ByteBuffer temp = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			temp.order(ByteOrder.LITTLE_ENDIAN);

			int nCountResults = temp.getInt();
			if (UsbLog.enableLog)
				UsbLog.writeToFile("nCountResults =  " + nCountResults, UsbLog.LEVEL_IDDK);

			gIOBuffer.length = temp.getInt();
			if (UsbLog.enableLog)
				UsbLog.writeToFile(
					"gIOBuffer.length =  " + gIOBuffer.length,
					UsbLog.LEVEL_IDDK);
			// The list must fit gIOBuffer and hold count records of FWMatchingMatrx.SIZE bytes;
			// the product is taken as long so a large count can't wrap.
			if (nCountResults > 0) {
				if (gIOBuffer.length < 0
						|| gIOBuffer.length > gIOBuffer.data.length
						|| (long) nCountResults * FirmwareData.FWMatchingMatrx.SIZE > gIOBuffer.length) {
					iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
					return iddkResult;
				}
				int byteRead = gUsbController.read(gIOBuffer,
						hDevice.getHandle());
				if (byteRead < 0) {
					iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
					fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
					return iddkResult;
				} else if (byteRead != gIOBuffer.length) {
					iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
					return iddkResult;
				}
				// enrollIDTmp is reused for every record; each string is cut at its first NUL and
				// built before the next read.
				byte[] enrollIDTmp = new byte[IRIC_ID_SIZE];
				ByteBuffer buffer = ByteBuffer.wrap(gIOBuffer.data);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < nCountResults; i++) {
					buffer.get(enrollIDTmp);
					try {
						if (UsbLog.enableLog)
							UsbLog.writeToFile(
								"ID = " + new String(enrollIDTmp, "UTF-8"),
								UsbLog.LEVEL_IDDK);

						float f = buffer.getFloat();
						if (UsbLog.enableLog)
							UsbLog.writeToFile("Dist = " + f,
								UsbLog.LEVEL_IDDK);

						int len = 0;
						while (len < enrollIDTmp.length && enrollIDTmp[len] != 0) {
							len++;
						}
						results.add(new IddkComparisonResult(new String(
								enrollIDTmp, 0, len, "UTF-8"), f));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		return iddkResult;
	}

	/**
	 * Sends the certificate as input by borrowing its array for gIOBuffer; certificates larger
	 * than DEFAULT_DATA_BUFFER_SIZE are refused.
	 */
	public synchronized IddkResult updateCustomerCertificate(HIRICAMM hDevice,
			IddkDataBuffer certData) {
		
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (certData == null || certData.getData() == null
				|| certData.getData().length > FirmwareData.DEFAULT_DATA_BUFFER_SIZE) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		ByteBuffer temp = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		temp.order(ByteOrder.LITTLE_ENDIAN);
		temp.putInt(certData.getData().length);
		byte[] backUp = gIOBuffer.data;
		gIOBuffer.data = certData.getData();
		gIOBuffer.length = gIOBuffer.data.length;
		fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		iddkResult = fwProtocol.executeWithInput(
				(short) FirmwareCommand.CAM_UpdateCustomerCertificate, 4, 0, gIOBuffer,
				hDevice.getHandle());
		gIOBuffer.data = backUp;
		fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		return iddkResult;
	}

	/**
	 * Command block: certificate length then password length; the input is the certificate
	 * followed directly by the password in gIOBuffer.
	 */
	public synchronized IddkResult updateCameraCertificate(HIRICAMM hDevice,
			IddkDataBuffer signedCamCert, IddkDataBuffer camCertPassword) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (signedCamCert == null || camCertPassword == null
				|| camCertPassword.getData() == null
				|| signedCamCert.getData() == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(signedCamCert.getData().length);
		buffer.putInt(camCertPassword.getData().length);

		System.arraycopy(signedCamCert.getData(), 0, gIOBuffer.data, 0,
				signedCamCert.getData().length);

		System.arraycopy(camCertPassword.getData(), 0, gIOBuffer.data,
				signedCamCert.getData().length,
				camCertPassword.getData().length);

		gIOBuffer.length = signedCamCert.getData().length
				+ camCertPassword.getData().length;
		fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		iddkResult = fwProtocol.executeWithInput(
				(short) FirmwareCommand.CAM_UpdateCameraCertificate, buffer.position(), 0,
				gIOBuffer, hDevice.getHandle());
		fwProtocol.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);
		return iddkResult;
	}

	/**
	 * Copies the certificate reply out of gIOBuffer; on failure camCert is left as it was.
	 */
	public synchronized IddkResult getCameraCertificate(HIRICAMM hDevice,
			IddkDataBuffer camCert) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (camCert == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		iddkResult = fwProtocol.executeWithOutput(
				(short) FirmwareCommand.CAM_GetCameraCertificate, 0, 4, gIOBuffer,
				hDevice.getHandle());
		if (iddkResult.getValue() == 0) {
			byte[] certData = new byte[gIOBuffer.length];
			System.arraycopy(gIOBuffer.data, 0, certData, 0, certData.length);
			camCert.setData(certData);
		}
		return iddkResult;
	}

	/**
	 * Null data sends a zero length with no input; otherwise the length goes in the command block
	 * and 1 to DEFAULT_DATA_BUFFER_SIZE bytes are copied into gIOBuffer as input.
	 */
	public synchronized IddkResult updateNonvolatileInfo(HIRICAMM hDevice,
			IddkDataBuffer encryptedNonvolatile) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (encryptedNonvolatile != null) {
			if (encryptedNonvolatile.getData() == null
					|| encryptedNonvolatile.getData().length > FirmwareData.DEFAULT_DATA_BUFFER_SIZE
					|| encryptedNonvolatile.getData().length <= 0) {
				iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
				return iddkResult;
			}
		}

		if (encryptedNonvolatile == null) {
			byte[] temp = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			fwProtocol.setCommandBlkData(temp, temp.length);
			iddkResult = fwProtocol
					.executeSimple(
							(short) FirmwareCommand.CAM_UpdateUserNonvolatileInfo
									, 4, 0, hDevice.getHandle());
		} else {
			ByteBuffer buffer = ByteBuffer.wrap(fwProtocol
					.getCommandBlkData());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(encryptedNonvolatile.getData().length);
			if (encryptedNonvolatile.getData().length > 0) {
				System.arraycopy(encryptedNonvolatile.getData(), 0,
						gIOBuffer.data, 0,
						encryptedNonvolatile.getData().length);
				gIOBuffer.length = encryptedNonvolatile.getData().length;
			}

			iddkResult = fwProtocol.executeWithInput(
					(short) FirmwareCommand.CAM_UpdateUserNonvolatileInfo,
					4, 0, gIOBuffer,
					hDevice.getHandle());
		}
		return iddkResult;
	}

	/**
	 * Encrypted result images through the same path as getResultImage, with volatile info passed
	 * as input when given.
	 */
	public synchronized IddkResult getEncryptedResultImage(HIRICAMM hDevice,
			IddkImageKind imageKind, IddkImageFormat imageFormat,
			byte compressQuality, IddkDataBuffer volatileInfo,
			ArrayList<IddkDataBuffer> encryptedImages, IddkInteger imageCount) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		// volatileInfo may be null, but when given it must have data; its size is checked in
		// internalGetResultImage.
		if ((volatileInfo != null && volatileInfo.getData() == null)
				|| encryptedImages == null || imageCount == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		iddkResult = internalGetResultImage(hDevice, imageKind,
				imageFormat,
				(byte) 2,
				compressQuality, null, true, volatileInfo, encryptedImages,
				imageCount);

		return iddkResult;
	}

	/**
	 * Same kind-to-compression mapping as getResultIsoImage, then the encrypted ISO command with
	 * optional volatile info.
	 */
	public synchronized IddkResult getEncryptedResultIsoImage(HIRICAMM hDevice,
			IddkIsoRevision isoRev, IddkImageFormat imageFormat,
			IddkImageKind imageKind, byte compressQuality,
			IddkEyeSubType whichEye, IddkDataBuffer volatileInfo,
			IddkDataBuffer encryptedIsoBuffer) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if ((volatileInfo != null && (volatileInfo.getData() == null || volatileInfo
				.getData().length <= 0))
				|| encryptedIsoBuffer == null
				|| imageKind == null
				|| imageFormat == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		byte compressOption = FirmwareData.IDDK_COMPRESS_QUALITY;
		int compressParam = compressQuality;
		compressionByKind: {
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_1_5) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 1536;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_5) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 2560;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_3_5) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 3584;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_5_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 5120;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_2_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 2048;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_7_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 7168;
				break compressionByKind;
			}
			if (imageKind.getValue() == IddkImageKind.IDDK_IKIND_K7_10_0) {
				compressOption = FirmwareData.IDDK_COMPRESS_SIZE;
				compressParam = 10240;
				break compressionByKind;
			}
		}
		if (compressOption == FirmwareData.IDDK_COMPRESS_SIZE && 
				imageFormat.getValue() != IddkImageFormat.IDDK_IFORMAT_MONO_JPEG2000) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		byte[] captureTimesBuffer = new byte[ISO_CAPTURE_TIME_LEN];
		iddkResult = internalGetResultIsoImage(hDevice, isoRev, imageFormat,
				imageKind, compressOption, compressParam, whichEye,
				captureTimesBuffer, encryptedIsoBuffer, true, volatileInfo);
		return iddkResult;
	}

	/**
	 * With volatile info, it is sent as input and the status block gives the template length,
	 * which drives a separate read into gResultTemplateBuffer. Without volatile info a zero size
	 * is sent and the template returns as output. Frame-unqualified codes still return the
	 * template.
	 */
	public synchronized IddkResult getEncryptedResultTemplate(HIRICAMM hDevice,
			IddkDataBuffer volatileInfo, IddkDataBuffer encryptedTemplate) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (volatileInfo != null
				&& (volatileInfo.getData() == null || volatileInfo.getData().length == 0)) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		if (encryptedTemplate == null
				|| !(volatileInfo == null
						|| (volatileInfo.getData() != null
						&& volatileInfo.getData().length >= 1 && volatileInfo
						.getData().length <= 64))) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		// Cleared up front, so a length of 0 or less, or any failure, leaves null data.
		encryptedTemplate.setData(null);
		if (volatileInfo != null) {
			ByteBuffer buffer = ByteBuffer.wrap(fwProtocol
					.getCommandBlkData());
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(volatileInfo.getData().length);
			System.arraycopy(volatileInfo.getData(), 0, gIOBuffer.data, 0,
					volatileInfo.getData().length);
			gIOBuffer.length = volatileInfo.getData().length;

			iddkResult = fwProtocol.executeWithInput(
					(short) FirmwareCommand.IDK_GetEncryptedResultTemplate,
					4, 4, gIOBuffer, hDevice.getHandle());
			if (iddkResult.getValue() == 0
					|| iddkResult.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED
					|| iddkResult.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
				byte[] tmp = fwProtocol.getStatusBlkData();
				buffer = ByteBuffer.wrap(tmp);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				// A length larger than the buffer gives IDDK_DEVICE_IO_DATA_INVALID; a zero or
				// negative length reads nothing.
				gResultTemplateBuffer.length = buffer.getInt();
				if (gResultTemplateBuffer.data != null
						&& gResultTemplateBuffer.length > gResultTemplateBuffer.data.length) {
					iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
				} else if (gResultTemplateBuffer.length > 0) {
					int bytes = gUsbController.read(gResultTemplateBuffer,
							hDevice.getHandle());
					// The template returned is exactly the bytes read.
					if (bytes > 0) {
						byte[] encryptedData = new byte[bytes];
						System.arraycopy(gResultTemplateBuffer.data, 0,
								encryptedData, 0, bytes);
						encryptedTemplate.setData(encryptedData);
					} else {
						iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
					}
				}
			}
		} else {
			byte[] temp = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			fwProtocol.setCommandBlkData(temp, 4);
			iddkResult = fwProtocol.executeWithOutput(
					(short) FirmwareCommand.IDK_GetEncryptedResultTemplate, 4, 4,
					gResultTemplateBuffer, hDevice.getHandle());
			if (iddkResult.getValue() == 0 || 
					iddkResult.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED ||
					iddkResult.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) {
				byte[] data = new byte[gResultTemplateBuffer.length];
				System.arraycopy(gResultTemplateBuffer.data, 0, data, 0,
						gResultTemplateBuffer.length);
				encryptedTemplate.setData(data);
			}
		}
		return iddkResult;
	}

	/**
	 * Command block: template length, ID, NUL; the encrypted template is copied into gIOBuffer as
	 * input.
	 */
	public synchronized IddkResult enrollEncryptedTemplate(HIRICAMM hDevice,
			String enrollID, IddkDataBuffer encryptedTemplate) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (encryptedTemplate == null
				|| encryptedTemplate.getData() == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			return iddkResult;
		}
		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(encryptedTemplate.getData().length);
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		System.arraycopy(encryptedTemplate.getData(), 0, gIOBuffer.data, 0,
				encryptedTemplate.getData().length);
		gIOBuffer.length = encryptedTemplate.getData().length;
		iddkResult = fwProtocol.executeWithInput(
				(short) FirmwareCommand.GAL_EnrollEncryptedTemplate,
				buffer.position(), 4, gIOBuffer, hDevice.getHandle());
		return iddkResult;
	}

	/**
	 * The command block starts with a 4-byte volatile size, 0 unless volatile info is given, then
	 * the ID and a NUL. With volatile info the size is written back over the first 4 bytes, the
	 * info goes as input, and the template length from the status block drives a separate read
	 * into gResultTemplate.
	 */
	public synchronized IddkResult getEncryptedEnrolleeTemplate(
			HIRICAMM hDevice, IddkDataBuffer volatileInfo, String enrollID,
			IddkDataBuffer encryptedTemplate) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (volatileInfo != null
				&& (volatileInfo.getData() == null
						|| volatileInfo.getData().length <= 0 || volatileInfo
						.getData().length > 64)) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		if (encryptedTemplate == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			return iddkResult;
		}

		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0);
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);

		if (volatileInfo != null) {
			// cmdLength is kept because rewinding to write the size moves the position back to 0.
			int cmdLength = buffer.position();
			buffer.position(0);
			buffer.putInt(volatileInfo.getData().length);
			System.arraycopy(volatileInfo.getData(), 0, gIOBuffer.data, 0,
					volatileInfo.getData().length);
			gIOBuffer.length = volatileInfo.getData().length;
			iddkResult = fwProtocol
					.executeWithInput(
							(short) FirmwareCommand.GAL_GetEnrolleeEncryptedTemplate,
							cmdLength, 4, gIOBuffer, hDevice.getHandle());
			if (iddkResult.getValue() == 0) {
				buffer = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				gResultTemplate.length = buffer.getInt();
				if (gResultTemplate.length < 0
						|| gResultTemplate.length > gResultTemplate.data.length) {
					iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
					encryptedTemplate.setData(null);
					return iddkResult;
				}
				// A zero length skips the read and returns an empty array.
				if (gResultTemplate.length > 0) {
					int nRead = gUsbController.read(gResultTemplate,
							hDevice.getHandle());
					if (nRead <= 0) {
						iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
						return iddkResult;
					} else if (nRead != gResultTemplate.length) {
						iddkResult.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
						return iddkResult;
					}
				}
			}
		} else {
			iddkResult = fwProtocol.executeWithOutput(
					(short) FirmwareCommand.GAL_GetEnrolleeEncryptedTemplate,
					buffer.position(), 4, gResultTemplate,
					hDevice.getHandle());
		}
		if (iddkResult.getValue() == 0) {
			byte[] encryptedData = new byte[gResultTemplate.length];
			System.arraycopy(gResultTemplate.data, 0, encryptedData, 0,
					encryptedData.length);
			encryptedTemplate.setData(encryptedData);
		} else {
			encryptedTemplate.setData(null);
		}
		return iddkResult;
	}

	/**
	 * Like compare11WithTemplate, but the device receives an encrypted template; the distance
	 * returns as a float in the status block.
	 */
	public synchronized IddkResult compare11WithEncryptedTemplate(
			HIRICAMM hDevice, IddkDataBuffer encryptedTemplate,
			IddkFloat distance) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (encryptedTemplate == null
				|| encryptedTemplate.getData() == null || distance == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		ByteBuffer temp = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
		temp.order(ByteOrder.LITTLE_ENDIAN);
		temp.putInt(encryptedTemplate.getData().length);

		byte[] backUp = gIOBuffer.data;
		gIOBuffer.data = encryptedTemplate.getData();
		gIOBuffer.length = gIOBuffer.data.length;
		iddkResult = fwProtocol.executeWithInput(
				(short) FirmwareCommand.IDK_Compare11WithEncryptedTemplate,
				4, 4, gIOBuffer, hDevice.getHandle());
		gIOBuffer.data = backUp;
		if (iddkResult.getValue() == 0) {
			temp = ByteBuffer.wrap(fwProtocol.getStatusBlkData());
			temp.order(ByteOrder.LITTLE_ENDIAN);
			distance.setValue(temp.getFloat());
		}
		return iddkResult;
	}

	/**
	 * Turns one LED on or off for a duration. Command: LED number byte, on flag, duration int, 6
	 * bytes in all.
	 */
	public synchronized IddkResult controlLed(HIRICAMM hDevice,
			IddkLedId id, boolean isOn, int duration) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (id == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if ((id.intValue() != IddkLedId.IDDK_LED_GREEN
				&& id.intValue() != IddkLedId.IDDK_LED_ORANGE
				&& id.intValue() != IddkLedId.IDDK_LED_RED && id.intValue() != IddkLedId.IDDK_LED_BLUE)
				|| (isOn && (duration > MAX_LED_DURATION || duration < 0))) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		// The LED number sent is the IddkLedId value minus 2. Example: a value of 3 is sent as 1.
		int nLedId = id.getValue() - 2;

		ByteBuffer buffer;
		buffer = ByteBuffer.allocate(6);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) nLedId);
		buffer.put((byte) (isOn ? 1 : 0));
		buffer.putInt(duration);

		buffer.flip();

		fwProtocol.setCommandBlkData(buffer.array(), buffer.limit());

		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.LED_Control, 6, 0, hDevice.getHandle());
		return iRet;
	}

	/**
	 * Like controlLed plus a half-cycle int of 20 to 1000, checked only when turning on; the
	 * command is 10 bytes.
	 */
	public synchronized IddkResult controlBlinkingLed(HIRICAMM hDevice,
			IddkLedId id, boolean isOn, int halfCycle, int duration) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}
		if (id == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if ((id.intValue() != IddkLedId.IDDK_LED_GREEN
				&& id.intValue() != IddkLedId.IDDK_LED_ORANGE
				&& id.intValue() != IddkLedId.IDDK_LED_RED && id.intValue() != IddkLedId.IDDK_LED_BLUE)
				|| (isOn && (duration > MAX_LED_DURATION || duration < 0
						|| halfCycle > 1000 || halfCycle < 20))) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		int nLedId = id.getValue() - 2;

		ByteBuffer buffer;
		buffer = ByteBuffer.allocate(10);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put((byte) nLedId);
		buffer.put((byte) (isOn ? 1 : 0));
		buffer.putInt(halfCycle);
		buffer.putInt(duration);

		buffer.flip();

		fwProtocol.setCommandBlkData(buffer.array(), buffer.limit());

		iRet = fwProtocol.executeSimple(
				(short) FirmwareCommand.LED_ControlBlinking, 10, 0,
				hDevice.getHandle());
		return iRet;
	}
	
	/**
	 * Sends an ID-only command: the ID bytes plus a NUL, so the length is the ID length plus 1.
	 * gIOBuffer.length only carries that length to the execute call.
	 */
	protected IddkResult sendCommandWithEnrollId(HIRICAMM hDevice,
			int fwCommand, String enrollID) {
		IddkResult iddkResult = new IddkResult(0);
		int iRet = validateID(enrollID);
		iddkResult.setValue(iRet);
		if (iddkResult.getValue() != 0) {
			UsbLog.writeToFile(
					String.format(
							"sendCommandWithEnrollId. Validate Id failed: '%s'",
							enrollID), UsbLog.LEVEL_IDDK);
			return iddkResult;
		}

		gIOBuffer.length = enrollID.length() + 1;
		byte[] arr = new byte[enrollID.length() + 1];
		System.arraycopy(enrollID.getBytes(), 0, arr, 0, enrollID.length());
		arr[enrollID.length()] = 0;
		fwProtocol.setCommandBlkData(arr, arr.length);
		iddkResult = fwProtocol.executeSimple((short) fwCommand,
				gIOBuffer.length, 0, hDevice.getHandle());

		if (iddkResult.getValue() != 0) {

			if (UsbLog.enableLog) {
				UsbLog.writeToFile(
						String.format(
								"sendCommandWithEnrollId(cmd = %d, id = '%s')",
								fwCommand, enrollID), UsbLog.LEVEL_IDDK);
			}
		}
		return iddkResult;
	}

	/**
	 * Enrolls the ID as administrator through sendCommandWithEnrollId.
	 */
	public synchronized IddkResult enrollAsAdmin(HIRICAMM hDevice,
			String enrollID) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		iddkResult = sendCommandWithEnrollId(hDevice,
				FirmwareCommand.MAN_EnrollAsAdmin, enrollID);
		return iddkResult;
	}

	/**
	 * Removes the administrator ID through sendCommandWithEnrollId.
	 */
	public synchronized IddkResult unenrollAdmin(HIRICAMM hDevice,
			String enrollID) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		iddkResult = sendCommandWithEnrollId(hDevice,
				FirmwareCommand.MAN_UnenrollAdmin, enrollID);
		return iddkResult;
	}

	/**
	 * Admin gallery counts and IDs through the shared gallery reader, keeping the current receive
	 * timeout.
	 */
	public synchronized IddkResult getAdminGalleryInfo(HIRICAMM hDevice,
			ArrayList<String> enrollIDs, IddkInteger numOfIDs,
			IddkInteger numOfUsedSlots, IddkInteger numOfMaxSlots) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (enrollIDs == null && numOfIDs == null && numOfUsedSlots == null
				&& numOfMaxSlots == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		iddkResult = internalGetGalleryInfo(hDevice, (short) FirmwareCommand.MAN_GetAdminGalleryInfo, 
				(short) 0xffff, enrollIDs, numOfIDs, numOfUsedSlots, numOfMaxSlots);

		return iddkResult;
	}

	/**
	 * Command: role byte, ID, NUL.
	 */
	public synchronized IddkResult login(HIRICAMM hDevice, String enrollID,
			IddkSystemRole role) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (enrollID == null || role == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		int iResult = validateID(enrollID);
		iddkResult.setValue(iResult);
		if (iResult != 0) {
			UsbLog.writeToFile(
					String.format("login(). Validate ID failed: '%s'", enrollID),
					UsbLog.LEVEL_IDDK);
			return iddkResult;
		}
		ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(role.byteValue());
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.MAN_Login, buffer.position(), 0,
				hDevice.getHandle());
		return iddkResult;
	}

	public synchronized IddkResult logout(HIRICAMM hDevice) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.MAN_Logout, 0, 0, hDevice.getHandle());
		return iddkResult;
	}

	public synchronized IddkResult lockDevice(HIRICAMM hDevice) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}

		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.MAN_LockDevice, 0, 0, hDevice.getHandle());
		return iddkResult;
	}

	public synchronized IddkResult unlockDevice(HIRICAMM hDevice) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.MAN_UnlockDevice, 0, 0,
				hDevice.getHandle());
		return iddkResult;
	}

	/**
	 * Command: role byte, ID, NUL, so its length is the ID length plus 2.
	 */
	public synchronized IddkResult setUserRole(HIRICAMM hDevice,
			String enrollID, IddkSystemRole role) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (enrollID == null || role == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}

		int iResult = validateID(enrollID);
		iddkResult.setValue(iResult);
		if (iResult != 0) {
			UsbLog.writeToFile(
					String.format(
							"setUserRole(). Validate ID failed: '%s'",
							enrollID), UsbLog.LEVEL_IDDK);
			return iddkResult;
		}
		gIOBuffer.length = enrollID.length() + 2;
		ByteBuffer buffer = ByteBuffer.allocate(enrollID.length() + 2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(role.byteValue());
		buffer.put(enrollID.getBytes());
		buffer.put((byte) 0);
		buffer.flip();
		fwProtocol.setCommandBlkData(buffer.array(), buffer.limit());
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.MAN_SetUserRole, gIOBuffer.length, 0,
				hDevice.getHandle());
		return iddkResult;
	}

	/**
	 * Two flag bytes, delete customer certificate then regenerate camera certificate, with a
	 * receive timeout of 200 restored after.
	 */
	public synchronized IddkResult resetCertificates(HIRICAMM hDevice,
			boolean deleteCustCert, boolean regenCamCert) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		fwProtocol.setRxTimeout((byte) 200);
		byte[] data = new byte[2];
		data[1] = 0;
		data[0] = 0;

		if (deleteCustCert) {
			data[0] = 1;
		}
		if (regenCamCert) {
			data[1] = 1;
		}

		fwProtocol.setCommandBlkData(data, data.length);

		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.CAM_ResetCertificates, 2, 0,
				hDevice.getHandle());

		fwProtocol
				.setRxTimeout((byte) FirmwareData.DEFAULT_IO_TIMEOUT);

		return iddkResult;
	}

	/**
	 * Sends sleep code and time as 5 bytes; on success it waits 1.5 seconds, and deep sleep then
	 * closes the handle, so the caller must reopen the device afterwards.
	 */
	public synchronized IddkResult sleepDevice(HIRICAMM hDevice,
			IddkSleepCode sleepCode, int sleepTime) {
		IddkResult iddkResult = new IddkResult(0);
		if (gUsbController == null) {
			iddkResult.setValue(IddkResult.IDDK_FAILED);
			return iddkResult;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iddkResult;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iddkResult.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iddkResult;
		}
		if (sleepCode == null) {
			iddkResult.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iddkResult;
		}
		// The red LED is turned off before sleeping; its result is ignored.
		controlLed(hDevice, new IddkLedId(IddkLedId.IDDK_LED_RED), false, 1000);

		ByteBuffer buffer = ByteBuffer.allocate(5);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(sleepCode.byteValue());

		buffer.putInt(sleepTime);

		buffer.flip();
		fwProtocol.setCommandBlkData(buffer.array(), buffer.array().length);
		iddkResult = fwProtocol.executeSimple(
				(short) FirmwareCommand.PM_Sleep, 5, 0, hDevice.getHandle());
		if (iddkResult.getValue() == 0) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (sleepCode.getValue() == IddkSleepCode.IDDK_PM_DEEPSLEEP) {
				closeDevice(hDevice);
			}
		}
		return iddkResult;
	}

	/**
	 * Only soft reset is supported, sent as USB control request 18 with an empty data object.
	 */
	public IddkResult recovery(HIRICAMM hDevice, IddkRecoveryCode code) {
		IddkResult iRet = new IddkResult(0);
		if (gUsbController == null) {
			iRet.setValue(IddkResult.IDDK_FAILED);
			return iRet;
		}
		int r = findDeviceHandle(hDevice);
		if (r < 0) {
			iRet.setValue(IddkResult.IDDK_INVALID_HANDLE);
			return iRet;
		}
		if (!gUsbController.checkIfDeviceOpened()) {
			iRet.setValue(IddkResult.IDDK_DEVICE_NOT_OPEN);
			return iRet;
		}

		if (code == null) {
			iRet.setValue(IddkResult.IDDK_INVALID_PARAMETER);
			return iRet;
		}
		if (code.getValue() == IddkRecoveryCode.IDDK_SOFT_RESET) {
			UsbDataObject dataObject = new UsbDataObject();
			int success = gUsbController.ioclt(
					18, dataObject,
					hDevice.getHandle());
			if (success < 0) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
			}
		} else {
			iRet.setValue(IddkResult.IDDK_UNSUPPORTED_COMMAND);
		}
		return iRet;
	}

	/**
	 * Unlike most methods, no controller, handle or open check runs before the command.
	 */
	public synchronized IddkResult saveData(HIRICAMM hDevice,
			IddkDataBuffer data) {
		UsbLog.writeToFile("-->saveData", UsbLog.LEVEL_IDDK);
		IddkResult ret = new IddkResult(0);
		if (data == null) {
			ret.setValue(IddkResult.IDDK_INVALID_PARAMETER);
		} else {
			// Null or empty data sends the save command with a length of 0 and no payload.
			if (data.getData() == null || data.getData().length == 0) {
				fwProtocol.setCommandBlkData(new byte[4], 4);
				ret = fwProtocol.executeSimple(
						(short) FirmwareCommand.TST_SaveData, 4, 0, hDevice.getHandle());				
			} else {
				ByteBuffer buffer = ByteBuffer.wrap(fwProtocol.getCommandBlkData());
				buffer.order(ByteOrder.LITTLE_ENDIAN);

				buffer.putInt(data.getData().length);
				gIOBuffer.length = data.getData().length;
				byte[] temp = gIOBuffer.data;
				gIOBuffer.data = data.getData();
				ret = fwProtocol.executeWithInput(
						(short) FirmwareCommand.TST_SaveData, 4, 0,
						gIOBuffer, hDevice.getHandle());
				gIOBuffer.data = temp;
			}
		}
		return ret;
	}

	/**
	 * Returns a copy of the stored test data, or null data on failure; like saveData it skips the
	 * handle check.
	 */
	public synchronized IddkResult getData(HIRICAMM hDevice, IddkDataBuffer out) {


		UsbLog.writeToFile("-->getData", UsbLog.LEVEL_IDDK);

		IddkResult ret = new IddkResult(0);
		if (out == null) {
			ret.setValue(IddkResult.IDDK_INVALID_PARAMETER);
		} else {
			ret = fwProtocol.executeWithOutput(
					(short) FirmwareCommand.TST_GetData, 0, 4,
					gIOBuffer, hDevice.getHandle());
			if (ret.intValue() == 0) {
				byte[] temp = new byte[gIOBuffer.length];
				System.arraycopy(gIOBuffer.data, 0, temp, 0,
						temp.length);
				out.setData(temp);
			} else {
				out.setData(null);
			}
		}
		return ret;
	}

	/**
	 * Fields read by the header parser in stream order. mark is the first byte; -1 selects the
	 * long form with version, kind, format and reserved bytes.
	 */
	private class EvbefenImageHeader {
		byte mark;
		int version;
		byte eyeSide;
		short deviceID;
		int nSerialNum;
		byte[] pSerialNum;
		int imageWidth;
		int imageDataLen;
		int imageHeight;
		int unused;
		short imageKind;
		short imageFormat;
		byte[] pReserved;

		public EvbefenImageHeader() {
			mark = 0;
			version = 0;
			eyeSide = 0;
			deviceID = 0;
			nSerialNum = 0;
			pSerialNum = null;
			imageWidth = 0;
			imageDataLen = 0;
			imageHeight = 0;
			unused = 0;
			imageKind = 0;
			imageFormat = 0;
			pReserved = null;
		}
	}

	/**
	 * Capture state read by the capture thread and the API methods. Defaults: 640x480, time-based
	 * auto capture, idle status and unknown eye.
	 */
	private class IddkCaptureInfo {
		int imageWidth;
		int imageHeight;
		boolean enableStream;
		int captureMode;
		int operationMode;
		byte enableAutoLed;
		byte selectEyeMode;

		/**
		 * The holder the capture thread writes each status into; the same object serves the whole
		 * capture.
		 */
		IddkCaptureStatus captureStatus;
		boolean isDeviceInit;
		boolean isCaptureStarted;
		IddkCaptureProc captureProc;
		Object pParam;

		public IddkCaptureInfo() {
			imageWidth = 640;
			imageHeight = 480;
			enableStream = false;
			captureMode = IddkCaptureMode.IDDK_TIMEBASED;
			operationMode = IddkCaptureOperationMode.IDDK_AUTO_CAPTURE;
			captureStatus = new IddkCaptureStatus(IddkCaptureStatus.IDDK_IDLE);
			isDeviceInit = false;
			isCaptureStarted = false;
			captureProc = null;
			pParam = null;
			selectEyeMode = IddkEyeSubType.IDDK_UNKNOWN_EYE;
		}
	}
}
