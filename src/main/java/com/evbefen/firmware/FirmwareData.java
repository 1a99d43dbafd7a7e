package com.evbefen.firmware;

import com.evbefen.driver.UsbDataObject;
import com.evbefen.driver.UsbLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Defines the fixed-size firmware structures and converts them to and from little-endian byte
 * arrays. A command travels as a COMDBLK: fillDataFromCommandBlk writes its 8-byte header, two
 * shorts and 76-byte payload into a UsbDataObject's array, and fillDataFromUsbDataObject parses
 * that same 88-byte layout back. The result-image input classes fill a caller's buffer through
 * toByteArray, whose length depends on which optional fields were set.
 */
public class FirmwareData {
	public static final int DEFAULT_IO_TIMEOUT = 10;
	public static final int DEFAULT_DATA_BUFFER_SIZE = 1024 * 684;
	public static final int IRIC_ID_SIZE = 32;

	public static final float MATCHING_MIN_THRESHOLD = (float) 0.8;
	public static final float MATCHING_MAX_THRESHOLD = (float)1.1;
	
	public static final int IDDK_TEMPL_MAX_SIZE = 256 * 126;
	public static final int IDDK_GAL_MAX_SIZE = 5000;// gallery
	
	public static final int COMMAND_BLK_SIZE = 76;

	public static class BLOCK {
		public static final int SIZE = 8;

		int iSignature; // Current assigned to request, usb device should echo
						// back to OS(Host, desktop or ...)
		int iLength; // When directly outbound, Host must assigned with block
						// size (in bytes)
	}

	public static class COMDBLK {
		/**
		 * 88 bytes: the 8-byte BLOCK header, two 2-byte codes and the 76-byte CommandBlk, in the
		 * order fillDataFromCommandBlk writes them.
		 */
		public static final int SIZE = 88;

		BLOCK blkHeader;
		short bCommandCode;
		short bResultCode;
		byte[] CommandBlk;

		public COMDBLK() {
			CommandBlk = new byte[COMMAND_BLK_SIZE];
			blkHeader = new BLOCK();

			blkHeader.iLength = 0;
			blkHeader.iSignature = 0;

			bCommandCode = 0;
			bResultCode = 0;			
		}
	}

	public static class DATABLK {
		public static final int SIZE = 12;

		int iSignature;
		int bCommandCode;

		byte[] pData;
	}

	public static class FWSdkInitParams {
		public static final int SIZE = 3;
		byte removeFlash;
		byte brdOption;
		byte irexOption;
	}

	public static class FWStreamHeader {
		public static final int SIZE = 10;
		byte streamFormat;
		byte captureStatus;
		int imageWidth;
		int imageHeight;
	}

	// IDK Commands
	public static class FWMatchingMatrx {
		public static final int SIZE = 36;
		byte[] enrollID;
		
		float matchingDis;
		
		public FWMatchingMatrx() {
			enrollID = new byte[IRIC_ID_SIZE];
		}
	}

	public static class FWResultImageInput {
		Integer imageKind;
		Integer imageFormat;
		Integer compressOption;
		Integer compressValue;
		Integer whichEye;

		public void setImageKind(byte kind) {
			this.imageKind = (int) kind;
		}

		public void setImageFormat(byte format) {
			this.imageFormat = (int) format;
		}

		// Should call this method to generate correct command
		public void setCompressOption(byte option) {
			this.compressOption = (int) option;
		}

		/**
		 * The byte is sign-extended, so (byte) 0xC8 is stored as -56 and written as the int -56
		 * when an option is set.
		 */
		public void setCompressValue(byte value) {
			this.compressValue = (int) value;
		}

		public void setWhichEye(byte value) {
			this.whichEye = (int) value;
		}

		/**
		 * Writes kind and format, then either the option byte followed by compressValue as a
		 * 4-byte int, or compressValue alone as one byte, then whichEye when isBino is true. The
		 * returned position is the byte count: 1+1+1+4+1 = 8 with an option and isBino true, 3
		 * with neither. Unset required fields throw NullPointerException on unboxing, and a short
		 * array throws BufferOverflowException.
		 */
		public int toByteArray(byte[] data, boolean isBino) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			buffer.put(imageKind.byteValue());
			buffer.put(imageFormat.byteValue());

			if (compressOption != null) {
				buffer.put(compressOption.byteValue());
				buffer.putInt(compressValue);
			} else {
				buffer.put(compressValue.byteValue());
			}

			if (isBino == true) {
				buffer.put(whichEye.byteValue());
			}

			return buffer.position();
		}
	}

	public static class FWResultIsoImageInput {
		Integer isoRevision;
		Integer imageKind;
		Integer imageFormat;
		Integer compressOption;
		Integer compressValue;

		//Only for N code
		Integer eyeSubtype;
		byte[] captureDateTime;
		
		public void setIsoRevision(byte revision) {
			this.isoRevision = (int) revision;
		}

		public void setImageKind(byte kind) {
			this.imageKind = (int) kind;
		}

		public void setImageFormat(byte format) {
			this.imageFormat = (int) format;
		}

		public void setCompressOption(byte option) {
			this.compressOption = (int) option;
		}

		/**
		 * Unlike the image input, this setter takes an int. Values above 127 keep their magnitude
		 * in the 4-byte form but are cut to their low byte when no option is set.
		 */
		public void setCompressValue(int value) {
			this.compressValue = (int) value;
		}
		
		//Only for N code
		public void setEyeSubtypeValue(byte value) {
			this.eyeSubtype = (int) value;
		}

		//Only for N code
		public void setCaptureDateTime(byte[] date) {
			// The array reference is kept, not copied, so later changes to the caller's array
			// change what toByteArray writes.
			this.captureDateTime = date;
		}
		
		/**
		 * Follows the same scheme as the image input, with a leading revision byte and no eye
		 * byte. The subtype byte and date bytes follow only when set: option plus subtype plus a
		 * 7-byte date gives 3+1+4+1+7 = 16.
		 */
		public int toByteArray(byte[] data) {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			buffer.put(isoRevision.byteValue());
			buffer.put(imageKind.byteValue());
			buffer.put(imageFormat.byteValue());

			if (compressOption != null) {
				buffer.put(compressOption.byteValue());
				buffer.putInt(compressValue);
			} else {
				buffer.put(compressValue.byteValue());
			}
			
			//Only for N
			if (eyeSubtype != null) {
				buffer.put(eyeSubtype.byteValue());
			}
			
			//Only for N
			if (captureDateTime != null) {
				buffer.put(captureDateTime);
			}

			return buffer.position();
		}
	}

	public static final byte IDDK_COMPRESS_RATIO = 0x01;
	public static final byte IDDK_COMPRESS_QUALITY = 0x02;
	public static final byte IDDK_COMPRESS_SIZE = 0x03;

	public static class FWCaptureInput {
		public static final int SIZE = 7;

		byte enableLeds;
		byte operationMode;
		byte captureMode;
		short countForCaptureMode;
		byte selectEyeMode;
		byte qualityMode;
	}

	public static void fillDataFromCommandBlk(
			FirmwareData.COMDBLK commandBlk, UsbDataObject dataObject) {
		final int FUNC_INDEX = 2;
		UsbLog.writeToFile("-->fillDataFromCommandBlk", FUNC_INDEX);
		
		// dataObject.data must hold at least 88 bytes, or put throws BufferOverflowException.
		// Fields are written in the same order fillDataFromUsbDataObject reads them.
		ByteBuffer buffer = ByteBuffer.wrap(dataObject.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		//BLOCK
		buffer.putInt(commandBlk.blkHeader.iSignature);
		buffer.putInt(commandBlk.blkHeader.iLength);
		
		//COMDBLK
		buffer.putShort(commandBlk.bCommandCode);
		buffer.putShort(commandBlk.bResultCode);
		buffer.put(commandBlk.CommandBlk, 0, COMMAND_BLK_SIZE);
		
		UsbLog.writeToFile("<--fillDataFromCommandBlk", FUNC_INDEX);
	}
	
	public static void fillDataFromUsbDataObject(
			FirmwareData.COMDBLK commandBlk, UsbDataObject dataObject) {
		final int FUNC_INDEX = 2;
		UsbLog.writeToFile("-->fillDataFromUsbDataObject", FUNC_INDEX);
		
		ByteBuffer buffer = ByteBuffer.wrap(dataObject.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		//BLOCK
		commandBlk.blkHeader.iSignature = buffer.getInt();
		commandBlk.blkHeader.iLength = buffer.getInt();
		
		//COMDBLK
		commandBlk.bCommandCode = buffer.getShort();
		commandBlk.bResultCode = buffer.getShort();
		
		// After the 12 header bytes are read, the 76 payload bytes are copied straight from the
		// backing array starting at position 12. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(buffer.array(), buffer.position(), commandBlk.CommandBlk, 0, COMMAND_BLK_SIZE);
		
		UsbLog.writeToFile("<--fillDataFromUsbDataObject", FUNC_INDEX);
	}

}
