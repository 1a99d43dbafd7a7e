package com.evbefen.iddk.android;

/**
 * This class represents result codes for <b>Iddk API</b>.
 */
public final class IddkResult extends IddkValue
{
	/**
	 * Fixed so that serialized results stay readable after the class changes.
	 */
	private static final long serialVersionUID = 1360826667806852921L;
	/**
	 * Operation succeeded.
	 */
	public final static int IDDK_OK                             = 0x0000;

	/**
	 * Generic failure.
	 */
	public final static int IDDK_FAILED                         = 0x0001;

	/**
	 * No Iris Capture Device found.
	 */
	public final static int IDDK_DEVICE_NOT_FOUND               = 0x0002;

	/**
	 * Failed to open Iris Capture Device.
	 */
	public final static int IDDK_DEVICE_OPEN_FAILED             = 0x0003;

	/**
	 * Iris Capture Device not opened.
	 */
	public final static int IDDK_DEVICE_NOT_OPEN                = 0x0004;

	/**
	 * Iris Capture Device already opened.
	 */
	public final static int IDDK_DEVICE_ALREADY_OPEN            = 0x0005;

	/**
	 * Access to Iris Capture Device denied.
	 */
	public final static int IDDK_DEVICE_ACCESS_DENIED           = 0x0006;

	/**
	 * Too many opened devices.
	 */
	public final static int IDDK_TOO_MANY_OPEN_DEVICES          = 0x0007;

	/**
	 * Command fails to execute in the device.
	 */
	public final static int IDDK_DEVICE_IO_FAILED               = 0x0008;

	/**
	 * Timeout when sending command to Iris Capture Device.
	 */
	public final static int IDDK_DEVICE_IO_TIMEOUT              = 0x0009;

	/**
	 * Device I/O data invalid.
	 */
	public final static int IDDK_DEVICE_IO_DATA_INVALID         = 0x000A;

	/*
	 * Imaging Errors
	 */
	/**
	 * Image format not supported.
	 */
	public final static int IDDK_UNSUPPORTED_IMAGE_FORMAT       = 0x000B;

	/*
	 * Systems Errors
	 */
	/**
	 * Failed to allocate memory.
	 */
	public final static int IDDK_MEMORY_ALLOCATION_FAILED       = 0x000C;

	/**
	 * Invalid memory.
	 */
	public final static int IDDK_INVALID_MEMORY                 = 0x000D;

	/**
	 * Invalid handle.
	 */
	public final static int IDDK_INVALID_HANDLE                 = 0x000E;

	/**
	 * Invalid parameter.
	 */
	public final static int IDDK_INVALID_PARAMETER              = 0x000F;

	/**
	 * Authentication of SDK failed.
	 */
	public final static int IDDK_AUTHEN_FAILED                  = 0x0010;

	/**
	 * Specified buffer is not enough to hold the data.
	 */
	public final static int IDDK_NOT_ENOUGH_BUFFER              = 0x0011;

	/**
	 * Version incompatibility.
	 */
	public final static int IDDK_VERSION_INCOMPATIBLE           = 0x0012;

	/**
	 * Error creating thread.
	 */
	public final static int IDDK_THREAD_FAILED                  = 0x0013;

	/**
	 * Command is not supported.
	 */
	public final static int IDDK_UNSUPPORTED_COMMAND            = 0x0014;

	/**
	 * Image is corrupted.
	 */
	public final static int IDDK_IMAGE_CORRUPTED                = 0x0015;

	/**
	 * Subtype does not match.
	 */
	public final static int IDDK_WRONG_EYE_SUBTYPE              = 0x0016;

	/**
	 * Specified device is not a valid Iris Capture Device.
	 */
	public final static int  IDDK_UNKNOWN_DEVICE                = 0x0017;
	/**
	 * serial port number incompatible
	 */
	public final static int IDDK_SERIAL_INCOMPATIBLE            = 0x0018;
	/*
	 * Predefined Errors
	 */
	/**
	 * Unexpected Error.
	 */
	public final static int IDDK_UNEXPECTED_ERROR               = 0x00FF;

	/*
	 * Device-Specific Errors
	 */
	/**
	 * Out of memory.
	 */
	public final static int IDDK_DEV_OUTOFMEMORY                = 0x1001;

	/**
	 * Not enough memory.
	 */
	public final static int IDDK_DEV_NOT_ENOUGH_MEMORY          = 0x1002;

	/**
	 * Insufficient buffer.
	 */
	public final static int IDDK_DEV_INSUFFICIENT_BUFFER        = 0x1003;

	/**
	 * Invalid License.
	 */
	public final static int IDDK_DEV_INVALID_LICENSE            = 0x1004;

	/**
	 * I/O failed.
	 */
	public final static int IDDK_DEV_IO_FAILED                  = 0x1005;

	/**
	 * Module not found.
	 */
	public final static int IDDK_DEV_MODULE_NOT_FOUND           = 0x1006;

	/**
	 * Procedure not found.
	 */
	public final static int IDDK_DEV_PROC_NOT_FOUND             = 0x1007;

	/**
	 * Bad data.
	 */
	public final static int IDDK_DEV_BAD_DATA                   = 0x1008;

	/**
	 * Function disabled.
	 */
	public final static int IDDK_DEV_FUNCTION_DISABLED          = 0x1009;

	/**
	 * Device locked.
	 */
	public final static int IDDK_DEV_LOCKED                     = 0x100A;

	/**
	 * Device is busy.
	 */
	public final static int IDDK_DEV_BUSY                       = 0x100B;

	/**
	 * Device runtime exception.
	 */
	public final static int IDDK_DEV_RUNTIME_EXCEPTION          = 0x10FF;

	/*
	 * Security Engine
	 */
	/**
	 * Security Engine: generic failure.
	 */
	public final static int IDDK_SEC_FAILED                     = 0x2001;

	/**
	 * Security Engine: Initialization failed.
	 */
	public final static int IDDK_SEC_INIT_FAILED                = 0x2002;

	/**
	 * Security Engine: password does not match.
	 */
	public final static int IDDK_SEC_WRONG_PASSWORD             = 0x2003;

	/**
	 * Security Engine: bad length.
	 */
	public final static int IDDK_SEC_BAD_LEN                    = 0x2004;

	/**
	 * Security Engine: bad data.
	 */
	public final static int IDDK_SEC_BAD_DATA                   = 0x2005;

	/**
	 * Security Engine: bad algorithm.
	 */
	public final static int IDDK_SEC_BAD_ALG                    = 0x2006;

	/**
	 * Security Engine: bad key.
	 */
	public final static int IDDK_SEC_BAD_KEY                    = 0x2007;

	/**
	 * Security Engine: bad signature.
	 */
	public final static int IDDK_SEC_BAD_SIG                    = 0x2008;

	/**
	 * Security Engine: Encryption failed.
	 */
	public final static int IDDK_SEC_ENCRYPT_ERROR              = 0x2009;

	/**
	 * Security Engine: Decryption failed.
	 */
	public final static int IDDK_SEC_DECRYPT_ERROR              = 0x200A;

	/**
	 * Security Engine: Import failed.
	 */
	public final static int IDDK_SEC_IMPORT_ERROR               = 0x200B;

	/**
	 * Security Engine: Export failed.
	 */
	public final static int IDDK_SEC_EXPORT_ERROR               = 0x200C;

	/**
	 * Security Engine: Key Generation failed.
	 */
	public final static int IDDK_SEC_KEYGEN_ERROR               = 0x200D;

	/**
	 * Security Engine: hash failed.
	 */
	public final static int IDDK_SEC_HASH_ERROR                 = 0x200E;


	/**
	 * Security Engine: signing failed.
	 */
	public final static int IDDK_SEC_SIG_ERROR                  = 0x200F;

	/**
	 * Security Engine: Privilege restricted.
	 */
	public final static int IDDK_SEC_PRIVILEGE_RESTRICTED       = 0x2010;

	/*
	 * Streaming Engine
	 */
	/**
	 * Streaming Engine: Not Initialized.
	 */
	public final static int IDDK_SE_NOT_INIT                    = 0x3001;

	/**
	 * Streaming Engine: no camera found.
	 */
	public final static int IDDK_SE_NO_CAM                      = 0x3002;

	/**
	 * Streaming Engine: start/stop capture failed.
	 */
	public final static int IDDK_SE_STARTSTOP_CAPTURE_FAILED    = 0x3003;

	/**
	 * Streaming Engine: qm failed.
	 */
	public final static int IDDK_SE_QM_FAILED                   = 0x3004;

	/**
	 * Streaming Engine: No frame available.
	 */
	public final static int IDDK_SE_NO_FRAME_AVAILABLE          = 0x3005;

	/**
	 * Streaming Engine: No qualified frame.
	 */
	public final static int IDDK_SE_NO_QUALIFIED_FRAME          = 0x3006;

	/**
	 * Streaming Engine: Right eye frame unqualified.
	 */
	public final static int IDDK_SE_RIGHT_FRAME_UNQUALIFIED     = 0x3007;

	/**
	 * Streaming Engine: Left eye frame unqualified.
	 */
	public final static int IDDK_SE_LEFT_FRAME_UNQUALIFIED      = 0x3008;

	/**
	 * Streaming Engine: Frame compression failed.
	 */
	public final static int IDDK_SE_COMPRESSION_FAILED          = 0x3009;

	/*
	 * Gallery Manager
	 */
	/**
	 * Gallery Manager: gallery not initialized.
	 */
	public final static int IDDK_GAL_NOT_INITIALIZED            = 0x4001;

	/**
	 * Gallery Manager: gallery load failed.
	 */
	public final static int IDDK_GAL_LOAD_FAILED                = 0x4002;

	/**
	 * Gallery Manager: gallery is empty.
	 */
	public final static int IDDK_GAL_EMPTY                      = 0x4003;

	/**
	 * Gallery Manager: gallery is full.
	 */
	public final static int IDDK_GAL_FULL                       = 0x4004;

	/**
	 * Gallery Manager: specified ID not exists in gallery.
	 */
	public final static int IDDK_GAL_ID_NOT_EXIST               = 0x4005;

	/**
	 * Gallery Manager: not enough template slot for an ID.
	 */
	public final static int IDDK_GAL_ID_NOT_ENOUGH_SLOT         = 0x4006;

	/**
	 * Gallery Manager: not enough slot for ID.
	 */
	public final static int IDDK_GAL_NOT_ENOUGH_SLOT            = 0x4007;

	/**
	 * Gallery Manager: slot for specified ID is full.
	 */
	public final static int IDDK_GAL_ID_SLOT_FULL               = 0x4008;

	/**
	 * Gallery Manager: found duplicated entries during enrollment.
	 */
	public final static int IDDK_GAL_ENROLL_DUPLICATED          = 0x4009;

	/*
	 * Template Engine
	 */
	/**
	 * Template Engine: template unavailable.
	 */
	public final static int IDDK_TPL_UNAVAILABLE                = 0x5001;

	/**
	 * Template Engine: template corrupted.
	 */
	public final static int IDDK_TPL_CORRUPTED                  = 0x5002;

	/**
	 * Template Engine: template generation failed.
	 */
	public final static int IDDK_TPL_GENERATION_FAILED          = 0x5003;

	/**
	 * Template Engine: comparison failed.
	 */
	public final static int IDDK_TPL_COMPARISON_FAILED          = 0x5004;

	/**
	 * Template Engine: invalid template type.
	 */
	public final static int IDDK_TPL_TYPE_INVALID               = 0x5005;

	/*
	 * Algorithm Engine
	 */
	/**
	 * Algorithm Engine: version does not match.
	 */
	public final static int IDDK_ALG_VERSION_INVALID            = 0x6001;

	/**
	 * Algorithm Engine: Algorithm failed.
	 */
	public final static int IDDK_ALG_FAILED                     = 0x6002;

	/**
	 * Algorithm Engine: Engine not initialized.
	 */
	public final static int IDDK_ALG_NOT_INIT                   = 0x6003;


	/**
	 * The code is stored as given, with no check against the constants above, so any int is
	 * accepted here and an unknown one shows as "Invalid value" in toString.
	 */
	public IddkResult(int v)
	{
		super(v);
	}

	/**
	 * The starting value is whatever the no-argument IddkValue constructor sets; no IDDK_* default
	 * is chosen here.
	 */
	public IddkResult()
	{
		super();
	}

	/**
	 * Copies the value held by another result.
	 */
	public IddkResult(IddkResult result)
	{
		super(result);
	}

	/**
	 * Maps the stored code to the name of its constant, for logs and messages. Codes are grouped
	 * by their high byte: 0x00xx general and system errors, 0x10xx device, 0x20xx security engine,
	 * 0x30xx streaming engine, 0x40xx gallery manager, 0x50xx template engine and 0x60xx algorithm
	 * engine. Each group starts at 0x?001, except the general group, which starts at IDDK_OK, 0.
	 * IDDK_UNEXPECTED_ERROR (0xFF) and IDDK_DEV_RUNTIME_EXCEPTION (0x10FF) sit at the top of their
	 * groups, away from the other codes. A code that is added above must also get a case here, or
	 * it prints as "Invalid value". Two constants can never share a number, because the switch
	 * would then not compile.
	 */
	@Override
	public String toString()
	{
		String str;

		switch(this.value){
		case IDDK_OK:
			str = "IDDK_OK";
			break;
		case IDDK_FAILED:
			str = "IDDK_FAILED";
			break;
		case IDDK_DEVICE_NOT_FOUND:
			str = "IDDK_DEVICE_NOT_FOUND";
			break;
		case IDDK_DEVICE_OPEN_FAILED:
			str = "IDDK_DEVICE_OPEN_FAILED";
			break;
		case IDDK_DEVICE_NOT_OPEN:
			str = "IDDK_DEVICE_NOT_OPEN";
			break;
		case IDDK_DEVICE_ALREADY_OPEN:
			str = "IDDK_DEVICE_ALREADY_OPEN";
			break;
		case IDDK_DEVICE_ACCESS_DENIED:
			str = "IDDK_DEVICE_ACCESS_DENIED";
			break;
		case IDDK_TOO_MANY_OPEN_DEVICES:
			str = "IDDK_TOO_MANY_OPEN_DEVICES";
			break;
		case IDDK_DEVICE_IO_FAILED:
			str = "IDDK_DEVICE_IO_FAILED";
			break;
		case IDDK_DEVICE_IO_TIMEOUT:
			str = "IDDK_DEVICE_IO_TIMEOUT";
			break;
		case IDDK_DEVICE_IO_DATA_INVALID:
			str = "IDDK_DEVICE_IO_DATA_INVALID";
			break;
		case IDDK_UNSUPPORTED_IMAGE_FORMAT:
			str = "IDDK_UNSUPPORTED_IMAGE_FORMAT";
			break;
		case IDDK_MEMORY_ALLOCATION_FAILED:
			str = "IDDK_MEMORY_ALLOCATION_FAILED";
			break;
		case IDDK_INVALID_MEMORY:
			str = "IDDK_INVALID_MEMORY";
			break;
		case IDDK_INVALID_HANDLE:
			str = "IDDK_INVALID_HANDLE";
			break;
		case IDDK_INVALID_PARAMETER:
			str = "IDDK_INVALID_PARAMETER";
			break;
		case IDDK_AUTHEN_FAILED:
			str = "IDDK_AUTHEN_FAILED";
			break;
		case IDDK_NOT_ENOUGH_BUFFER:
			str = "IDDK_NOT_ENOUGH_BUFFER";
			break;
		case IDDK_VERSION_INCOMPATIBLE:
			str = "IDDK_VERSION_INCOMPATIBLE";
			break;
		case IDDK_THREAD_FAILED:
			str = "IDDK_THREAD_FAILED";
			break;
		case IDDK_UNSUPPORTED_COMMAND:
			str = "IDDK_UNSUPPORTED_COMMAND";
			break;
		case IDDK_IMAGE_CORRUPTED:
			str = "IDDK_IMAGE_CORRUPTED";
			break;
		case IDDK_WRONG_EYE_SUBTYPE:
			str = "IDDK_WRONG_EYE_SUBTYPE";
			break;
		case IDDK_UNKNOWN_DEVICE:
			str = "IDDK_UNKNOWN_DEVICE";
			break;
		case IDDK_SERIAL_INCOMPATIBLE:
			str = "IDDK_SERIAL_INCOMPATIBLE";
			break;
		case IDDK_UNEXPECTED_ERROR:
			str = "IDDK_UNEXPECTED_ERROR";
			break;
		case IDDK_DEV_OUTOFMEMORY:
			str = "IDDK_DEV_OUTOFMEMORY";
			break;
		case IDDK_DEV_NOT_ENOUGH_MEMORY:
			str = "IDDK_DEV_NOT_ENOUGH_MEMORY";
			break;
		case IDDK_DEV_INSUFFICIENT_BUFFER:
			str = "IDDK_DEV_INSUFFICIENT_BUFFER";
			break;
		case IDDK_DEV_INVALID_LICENSE:
			str = "IDDK_DEV_INVALID_LICENSE";
			break;
		case IDDK_DEV_IO_FAILED:
			str = "IDDK_DEV_IO_FAILED";
			break;
		case IDDK_DEV_MODULE_NOT_FOUND:
			str = "IDDK_DEV_MODULE_NOT_FOUND";
			break;
		case IDDK_DEV_PROC_NOT_FOUND:
			str = "IDDK_DEV_PROC_NOT_FOUND";
			break;
		case IDDK_DEV_BAD_DATA:
			str = "IDDK_DEV_BAD_DATA";
			break;
		case IDDK_DEV_FUNCTION_DISABLED:
			str = "IDDK_DEV_FUNCTION_DISABLED";
			break;
		case IDDK_DEV_LOCKED:
			str = "IDDK_DEV_LOCKED";
			break;
		case IDDK_DEV_BUSY:
			str = "IDDK_DEV_BUSY";
			break;
		case IDDK_DEV_RUNTIME_EXCEPTION:
			str = "IDDK_DEV_RUNTIME_EXCEPTION";
			break;
		case IDDK_SEC_FAILED:
			str = "IDDK_SEC_FAILED";
			break;
		case IDDK_SEC_INIT_FAILED:
			str = "IDDK_SEC_INIT_FAILED";
			break;
		case IDDK_SEC_WRONG_PASSWORD:
			str = "IDDK_SEC_WRONG_PASSWORD";
			break;
		case IDDK_SEC_BAD_LEN:
			str = "IDDK_SEC_BAD_LEN";
			break;
		case IDDK_SEC_BAD_DATA:
			str = "IDDK_SEC_BAD_DATA";
			break;
		case IDDK_SEC_BAD_ALG:
			str = "IDDK_SEC_BAD_ALG";
			break;
		case IDDK_SEC_BAD_KEY:
			str = "IDDK_SEC_BAD_KEY";
			break;
		case IDDK_SEC_BAD_SIG:
			str = "IDDK_SEC_BAD_SIG";
			break;
		case IDDK_SEC_ENCRYPT_ERROR:
			str = "IDDK_SEC_ENCRYPT_ERROR";
			break;
		case IDDK_SEC_DECRYPT_ERROR:
			str = "IDDK_SEC_DECRYPT_ERROR";
			break;
		case IDDK_SEC_IMPORT_ERROR:
			str = "IDDK_SEC_IMPORT_ERROR";
			break;
		case IDDK_SEC_EXPORT_ERROR:
			str = "IDDK_SEC_EXPORT_ERROR";
			break;
		case IDDK_SEC_KEYGEN_ERROR:
			str = "IDDK_SEC_KEYGEN_ERROR";
			break;
		case IDDK_SEC_HASH_ERROR:
			str = "IDDK_SEC_HASH_ERROR";
			break;
		case IDDK_SEC_SIG_ERROR:
			str = "IDDK_SEC_SIG_ERROR";
			break;
		case IDDK_SEC_PRIVILEGE_RESTRICTED:
			str = "IDDK_SEC_PRIVILEGE_RESTRICTED";
			break;
		case IDDK_SE_NOT_INIT:
			str = "IDDK_SE_NOT_INIT";
			break;
		case IDDK_SE_NO_CAM:
			str = "IDDK_SE_NO_CAM";
			break;
		case IDDK_SE_STARTSTOP_CAPTURE_FAILED:
			str = "IDDK_SE_STARTSTOP_CAPTURE_FAILED";
			break;
		case IDDK_SE_QM_FAILED:
			str = "IDDK_SE_QM_FAILED";
			break;
		case IDDK_SE_NO_FRAME_AVAILABLE:
			str = "IDDK_SE_NO_FRAME_AVAILABLE";
			break;
		case IDDK_SE_NO_QUALIFIED_FRAME:
			str = "IDDK_SE_NO_QUALIFIED_FRAME";
			break;
		case IDDK_SE_RIGHT_FRAME_UNQUALIFIED:
			str = "IDDK_SE_RIGHT_FRAME_UNQUALIFIED";
			break;
		case IDDK_SE_LEFT_FRAME_UNQUALIFIED:
			str = "IDDK_SE_LEFT_FRAME_UNQUALIFIED";
			break;
		case IDDK_SE_COMPRESSION_FAILED:
			str = "IDDK_SE_COMPRESSION_FAILED";
			break;
		case IDDK_GAL_NOT_INITIALIZED:
			str = "IDDK_GAL_NOT_INITIALIZED";
			break;
		case IDDK_GAL_LOAD_FAILED:
			str = "IDDK_GAL_LOAD_FAILED";
			break;
		case IDDK_GAL_EMPTY:
			str = "IDDK_GAL_EMPTY";
			break;
		case IDDK_GAL_FULL:
			str = "IDDK_GAL_FULL";
			break;
		case IDDK_GAL_ID_NOT_EXIST:
			str = "IDDK_GAL_ID_NOT_EXIST";
			break;
		case IDDK_GAL_ID_NOT_ENOUGH_SLOT:
			str = "IDDK_GAL_ID_NOT_ENOUGH_SLOT";
			break;
		case IDDK_GAL_NOT_ENOUGH_SLOT:
			str = "IDDK_GAL_NOT_ENOUGH_SLOT";
			break;
		case IDDK_GAL_ID_SLOT_FULL:
			str = "IDDK_GAL_ID_SLOT_FULL";
			break;
		case IDDK_GAL_ENROLL_DUPLICATED:
			str = "IDDK_GAL_ENROLL_DUPLICATED";
			break;
		case IDDK_TPL_UNAVAILABLE:
			str = "IDDK_TPL_UNAVAILABLE";
			break;
		case IDDK_TPL_CORRUPTED:
			str = "IDDK_TPL_CORRUPTED";
			break;
		case IDDK_TPL_GENERATION_FAILED:
			str = "IDDK_TPL_GENERATION_FAILED";
			break;
		case IDDK_TPL_COMPARISON_FAILED:
			str = "IDDK_TPL_COMPARISON_FAILED";
			break;
		case IDDK_TPL_TYPE_INVALID:
			str = "IDDK_TPL_TYPE_INVALID";
			break;
		case IDDK_ALG_VERSION_INVALID:
			str = "IDDK_ALG_VERSION_INVALID";
			break;
		case IDDK_ALG_FAILED:
			str = "IDDK_ALG_FAILED";
			break;
		case IDDK_ALG_NOT_INIT:
			str = "IDDK_ALG_NOT_INIT";
			break;
		// Covers every int that has no constant, including a value set through the int constructor
		// that does not match any code, so this method never returns null.
		default:str = "Invalid value";
			break;
		}

		return str;
	}
}
