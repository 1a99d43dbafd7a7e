/*
 * Frames firmware commands over USB as request and status exchanges. sendCommand wakes the device,
 * reapplies the read timeout and writes the shared command block; readStatus reads into the shared
 * status block and checks its echoed command code and result. The synchronized execute methods
 * chain these, optionally writing input between two status reads or reading output whose length is
 * the first little-endian int of the reply block. Both blocks are reused, so reply data must be
 * taken before the next exchange.
 */
package com.evbefen.firmware;

import com.evbefen.driver.UsbController;
import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;
import com.evbefen.iddk.android.Iddk2000Apis;
import com.evbefen.iddk.android.IddkResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareProtocol {
	public static final int SE_COMMAND_SIGNATURE	= (int)0xADDE3201;
	public static final int SE_STATUS_SIGNATURE	 	= (int)0x9B472E01;
	public static final int SE_STRM_DATA_SIGNATURE	= (int)0xAAAAAAAA;
	public static final int SE_FN_DATA_SIGNATURE	= (int)0x55555555;

	/**
	 * Static, so every instance uses the controller given to the most recently constructed one.
	 */
	private static UsbController mUsbController = null;
	private		int	cmdRealSize = 0;
	/**
	 * Sent to the device by sendCommand before each command, so setRxTimeout takes effect on the
	 * next command.
	 */
	private byte mReadTimeout = 0;

	public UsbDataObject gCommandBuffer = null;
	public FirmwareData.COMDBLK gCmdBlkPtr= null;

	public UsbDataObject gStatusBuffer   = null;
	public FirmwareData.COMDBLK gStatusBlkPtr= null;
	public int gFirmwareVersion = 0;
	
	public FirmwareProtocol(UsbController controller) {
		mUsbController = controller;
		
		// 88-byte command block sent through a 104-byte bulk buffer
		cmdRealSize = FirmwareData.COMDBLK.SIZE;
		mReadTimeout = mUsbController.getReadTimeout();		
		gCommandBuffer = new UsbDataObject();
		gCommandBuffer.data = new byte[104];
		gCommandBuffer.length = cmdRealSize;
		gCmdBlkPtr = new FirmwareData.COMDBLK();
		
		gStatusBuffer = new UsbDataObject();
		gStatusBuffer.data = new byte[104];
		gStatusBuffer.length = cmdRealSize;
		gStatusBlkPtr = new FirmwareData.COMDBLK();
	}

	
	/**
	 * Same expression readStatus checks against; an iLength equal to COMDBLK.SIZE yields exactly
	 * COMMAND_BLK_SIZE. Meaningful only after readStatus has filled the header.
	 */
	public int getStatusBlkRemainLength() {
		return (gStatusBlkPtr.blkHeader.iLength - FirmwareData.COMDBLK.SIZE + FirmwareData.COMMAND_BLK_SIZE);		
	}
	
	public void setRxTimeout(byte timeout_ms) {
		mReadTimeout = timeout_ms;
	}
	
	/**
	 * Returns true when the ioctl returns zero or more; sendCommand does not look at this result.
	 */
	private boolean setRxTimeout_ex(byte timeout_ms, int deviceHandle) {
		boolean retVal = false;
		
		UsbDataObject data = new UsbDataObject();
		data.data = new byte[1];
		data.length = 1;
		data.data[0] = timeout_ms;
		
		// ioctl 16 sets the read timeout on the device
		if (mUsbController.ioclt(16, data, deviceHandle) >= 0) {
			retVal = true;
		}
		else {
			retVal = false;
		}
		
		return retVal;
	}
	
	public void setCommandBlkData(byte[] data, int length) {
		int blkSize = FirmwareData.COMMAND_BLK_SIZE;
		// Checks length, not the array size, so a short array with a length above its size still
		// throws in the copy.
		if (length > blkSize) return;
		
		// Bytes past length keep their earlier values and go out with the next command, since the
		// block is reused.
		System.arraycopy(data, 0, gCmdBlkPtr.CommandBlk, 0, length);
	}
	
	public byte[] getCommandBlkData() {
		return gCmdBlkPtr.CommandBlk;
	}
	
	/**
	 * A null array, a length above the block size or an array shorter than length makes it return
	 * without copying or signalling.
	 */
	public void getStatusBlkData(byte[] data, int length) {
		int blkSize = FirmwareData.COMMAND_BLK_SIZE;
		
		if (length > blkSize || data == null) return;
		if (data.length < length) return;
		
		System.arraycopy(gStatusBlkPtr.CommandBlk, 0, data, 0, length);
	}
	
	public byte[] getStatusBlkData() {
		return gStatusBlkPtr.CommandBlk;
	}
	
	/**
	 * gFirmwareVersion stays 0 until setFirmwareVersion is called, and below
	 * Iddk2000Apis.FW_VERSION_THAT_HAVE_PM no I/O happens. A call returning zero or less sets
	 * IDDK_DEVICE_IO_FAILED, which nothing resets, so one failed attempt makes the whole call
	 * report failure.
	 */
	public IddkResult sendWakeupSignal(int deviceHandle) {
		IddkResult iRet = new IddkResult(0);
		UsbLog.writeToFile("sendWakeupSignal", UsbLog.LEVEL_FIRMWARE);
		int usberror;
		int retry = 5;

		if (gFirmwareVersion < Iddk2000Apis.FW_VERSION_THAT_HAVE_PM){
			UsbLog.writeToFile("FW does not support PM", UsbLog.LEVEL_FIRMWARE);
			return iRet;
		}

		// ioctl 224 with a 4-byte buffer; the first byte becomes 0 once the device is awake
		UsbDataObject data = new UsbDataObject();
		data.data = new byte[4];
		data.length = 4;
		data.data[0] = 1;
		// The post-decrement from 5 allows five calls at most; the loop also stops when the device
		// writes 0 into the first byte.
		while(data.data[0] == 1 && retry-- > 0) {

			usberror = mUsbController.ioclt(224, data, deviceHandle);

			if (usberror <= 0) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
			}
			if ( (iRet.getValue() == 0) && (data.data[0] == 0) ){
				UsbLog.writeToFile("wakeup signal sent", UsbLog.LEVEL_FIRMWARE);
				break;
			}
			UsbLog.writeToFile("wakeup signal failed " + iRet.toString(), UsbLog.LEVEL_FIRMWARE);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				e1.printStackTrace();
			}
		}

		return iRet;
	}
	
	/**
	 * Only the bulk write decides the result: a negative count gives IDDK_DEVICE_IO_FAILED and a
	 * count other than the buffer length gives IDDK_DEVICE_IO_DATA_INVALID.
	 */
	public IddkResult sendCommand(short fwCommand, int blkSize, int deviceHandle) {
		IddkResult iRet = new IddkResult();
		sendWakeupSignal(deviceHandle);
		setRxTimeout_ex(mReadTimeout, deviceHandle);
		
		gCmdBlkPtr.blkHeader.iSignature	= SE_COMMAND_SIGNATURE;
		// Payload size plus 12: blkSize 16 sends iLength 28.
		gCmdBlkPtr.blkHeader.iLength	= blkSize + 12;
		gCmdBlkPtr.bCommandCode			= fwCommand;
		gCmdBlkPtr.bResultCode			= 0;
		
		FirmwareData.fillDataFromCommandBlk(gCmdBlkPtr, gCommandBuffer);
		
		int byteWritten = 0;
		byteWritten = mUsbController.write(gCommandBuffer, deviceHandle);
				
		if (byteWritten >= 0) {
			if (gCommandBuffer.length != byteWritten)
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
		}
		else {
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
		}
		
		return iRet;
	}
	
	/**
	 * A command code other than fwCommand gives IDDK_DEVICE_IO_DATA_INVALID; otherwise the
	 * device's result is returned, and a success or frame-unqualified result becomes
	 * IDDK_DEVICE_IO_DATA_INVALID when expectedBlkSize exceeds the header's remaining length. With
	 * expectedBlkSize 0 only a negative remaining length fails.
	 */
	public IddkResult readStatus(short fwCommand, int expectedBlkSize, int deviceHandle) {
		IddkResult iRet = new IddkResult();
		int byteReceived = 0;

		byteReceived = mUsbController.read(gStatusBuffer, deviceHandle);

		if (byteReceived >= 0) {
			byteReceived = gStatusBuffer.length;
			FirmwareData.fillDataFromUsbDataObject(gStatusBlkPtr, gStatusBuffer);
			
			if (gStatusBlkPtr.bCommandCode != fwCommand) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
			}
			else {
				iRet.setValue(gStatusBlkPtr.bResultCode);
				// results 12296 and 12295 still carry a reply block
				if ((iRet.getValue() == 0 ||
						iRet.getValue() == IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED ||
						iRet.getValue() == IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) &&
						expectedBlkSize > (gStatusBlkPtr.blkHeader.iLength - FirmwareData.COMDBLK.SIZE + FirmwareData.COMMAND_BLK_SIZE)) {
					iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
				}
			}
		}
		else {
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
		}
		
		return iRet;
	}
	
	public synchronized IddkResult executeSimple(short fwCommand, int cmdBlkSize, int retBlkSize, int deviceHandle) {
		IddkResult iRet = new IddkResult();
		
		iRet = sendCommand(fwCommand, cmdBlkSize, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		iRet = readStatus(fwCommand, retBlkSize, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		return iRet;
	}
	
	/**
	 * The first status is checked with expected size 0 and must be exactly 0 before the input is
	 * written; only the second status applies retBlkSize.
	 */
	public synchronized IddkResult executeWithInput(short fwCommand, int cmdBlkSize, int retBlkSize, UsbDataObject inputData, int deviceHandle) {
		IddkResult iRet = new IddkResult();
		
		iRet = sendCommand(fwCommand, cmdBlkSize, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		iRet = readStatus(fwCommand, 0, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		if (mUsbController.write(inputData, deviceHandle) < 0) {
			iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
			return iRet;
		}
		
		iRet = readStatus(fwCommand, retBlkSize, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		return iRet;
	}

	/**
	 * Unlike executeSimple and executeWithInput, frame-unqualified results still read the output
	 * and are returned to the caller.
	 */
	public synchronized IddkResult executeWithOutput(short fwCommand, int cmdBlkSize, int retBlkSize, UsbDataObject outputData, int deviceHandle) {
		IddkResult iRet = new IddkResult();
		
		iRet = sendCommand(fwCommand, cmdBlkSize, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		iRet = readStatus(fwCommand, retBlkSize, deviceHandle);
		if (iRet.getValue() != 0 &&
				iRet.getValue() != IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED &&
				iRet.getValue() != IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) return iRet;
		
		// the reply block starts with the little-endian length of the data to read
		ByteBuffer byteBuffer = ByteBuffer.wrap(gStatusBlkPtr.CommandBlk);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Set before the checks, so it holds the announced length even on failure; zero or
		// negative skips the read. Reply bytes 00 10 00 00 give 4096.
		outputData.length = byteBuffer.getInt();
		if (outputData.length > 0) {
			if (!fitsBuffer(outputData)) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
				return iRet;
			}
			if (mUsbController.read(outputData, deviceHandle) < 0) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
				return iRet;
			}
		}
		
		return iRet;
	}
	
	/**
	 * Empty input skips the first status and the write, leaving a single status read; the output
	 * is then handled as in executeWithOutput.
	 */
	public synchronized IddkResult executeWithInputOutput(short fwCommand, int cmdBlkSize, int retBlkSize, UsbDataObject inputData, UsbDataObject outputData, int deviceHandle) {
		IddkResult iRet = new IddkResult();
		
		iRet = sendCommand(fwCommand, cmdBlkSize, deviceHandle);
		if (iRet.getValue() != 0) return iRet;
		
		if (inputData.length > 0) {
			iRet = readStatus(fwCommand, 0, deviceHandle);
			if (iRet.getValue() != 0) return iRet;
			
			if (mUsbController.write(inputData, deviceHandle) < 0) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
				return iRet;
			}
			
			iRet = readStatus(fwCommand, retBlkSize, deviceHandle);
		}
		else {
			iRet = readStatus(fwCommand, retBlkSize, deviceHandle);
		}
		
		if (iRet.getValue() != 0 &&
				iRet.getValue() != IddkResult.IDDK_SE_LEFT_FRAME_UNQUALIFIED &&
				iRet.getValue() != IddkResult.IDDK_SE_RIGHT_FRAME_UNQUALIFIED) return iRet;
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(gStatusBlkPtr.CommandBlk);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		outputData.length = byteBuffer.getInt();
		if (outputData.length > 0) {
			if (!fitsBuffer(outputData)) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_DATA_INVALID);
				return iRet;
			}
			if (mUsbController.read(outputData, deviceHandle) < 0) {
				iRet.setValue(IddkResult.IDDK_DEVICE_IO_FAILED);
				return iRet;
			}
		}
		
		return iRet;
	}
	
	public void setFirmwareVersion(int version) {
		gFirmwareVersion = version;
	}

	private static boolean fitsBuffer(UsbDataObject obj) {
		return obj.data != null && obj.length <= obj.data.length;
	}
}
