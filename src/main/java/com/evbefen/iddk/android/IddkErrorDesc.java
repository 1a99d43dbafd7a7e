/*
 * Translates the integer result codes carried by an IddkResult into text, through two static,
 * stateless lookups that read only iddkResult.getValue(). getIddkResultDesc returns the
 * constant-style name of a code, for logs and developers, while getIddkResultSpecificDesc returns
 * a readable sentence meant for end users; both switch over the same set of codes. Codes are
 * grouped by range: 0x00 to 0x17 plus 0xFF are basic results, and the 0x1000, 0x2000, 0x3000,
 * 0x4000, 0x5000 and 0x6000 ranges hold device, security, capture, gallery, template and algorithm
 * codes. A code outside the listed cases still yields a string built from its hex value, so
 * neither method returns an empty string; a null argument fails at the getValue() call.
 */
package com.evbefen.iddk.android;

/**
 * This class is used to store error code descriptions of all functions in SDK.<br/>
 * The description will show what the error is. <br/>
 * It just gives us a more understandable text description on what is occurred to back-end
 * (developer, maintainer) and you should call the getIddkResultSpecificDesc,
 * which base on the specification of that particular function, 
 * to see a specific error case which is shown on the user interface to end user. <br/>
 * It supports following error type. <br/>
 * - device error code <br/>
 * - algorithm error code <br/>
 * - security error code <br/>
 * - template error code <br/>
 * - gallery error code <br/>
 * - subsystem error code <br/>   
 * @see IddkDevice
 */
public class IddkErrorDesc {

	/**
	 * Get IDDK result type of a specific Iddk error
	 * @param iddkResult Iddk result return from function
	 * @return result type of a specific error
	 * @see IddkResult
	 */
    public static String getIddkResultDesc(IddkResult iddkResult){
    	
    	// Placeholder only: every case, including default, assigns a non-empty string, so this
    	// empty value is never returned.
    	String iddkResultDesc = "";
    	
    	/* Set string of IddkResultDesc */
		switch(iddkResult.getValue()){
			// Case labels are hex literals compared against the value from getValue(); a new code
			// needs a case here and a matching case in getIddkResultSpecificDesc, or each method
			// falls back to its own default text.
			case 0x00: iddkResultDesc = "IDDK_OK"; break;
    		case 0x01: iddkResultDesc = "IDDK_FAILED"; break;
    		case 0x02: iddkResultDesc = "IDDK_DEVICE_NOT_FOUND"; break;
    		case 0x03: iddkResultDesc = "IDDK_DEVICE_OPEN_FAILED"; break;
    		case 0x04: iddkResultDesc = "IDDK_DEVICE_NOT_OPEN"; break;
    		case 0x05: iddkResultDesc = "IDDK_DEVICE_ALREADY_OPEN"; break;
    		case 0x06: iddkResultDesc = "IDDK_DEVICE_ACCESS_DENIED"; break;
    		case 0x07: iddkResultDesc = "IDDK_TOO_MANY_OPEN_DEVICES"; break;
    		case 0x08: iddkResultDesc = "IDDK_DEVICE_IO_FAILED"; break;
    		case 0x09: iddkResultDesc = "IDDK_DEVICE_IO_TIMEOUT"; break;
    		case 0x0A: iddkResultDesc = "IDDK_DEVICE_IO_DATA_INVALID"; break;
    		case 0x0B: iddkResultDesc = "IDDK_UNSUPPORTED_IMAGE_FORMAT"; break;
    		case 0x0C: iddkResultDesc = "IDDK_MEMORY_ALLOCATION_FAILED"; break;
    		case 0x0D: iddkResultDesc = "IDDK_INVALID_MEMORY"; break;
    		case 0x0E: iddkResultDesc = "IDDK_INVALID_HANDLE"; break;
    		case 0x0F: iddkResultDesc = "IDDK_INVALID_PARAMETER"; break;
    		case 0x10: iddkResultDesc = "IDDK_AUTHEN_FAILED"; break;
    		case 0x11: iddkResultDesc = "IDDK_NOT_ENOUGH_BUFFER"; break;
    		case 0x12: iddkResultDesc = "IDDK_VERSION_INCOMPATIBLE"; break;
    		case 0x13: iddkResultDesc = "IDDK_THREAD_FAILED"; break;
    		case 0x14: iddkResultDesc = "IDDK_UNSUPPORTED_COMMAND"; break;
    		case 0x15: iddkResultDesc = "IDDK_IMAGE_CORRUPTED"; break;
			case 0x16: iddkResultDesc = "IDDK_WRONG_EYE_SUBTYPE"; break;
			case 0x17: iddkResultDesc = "IDDK_UNKNOWN_DEVICE"; break;
			// 0xFF sits apart from the contiguous 0x00 to 0x17 run, so codes 0x18 through 0xFE
			// reach the default branch, e.g. 0x18 gives "Error Code: 0x18".
			case 0xFF: iddkResultDesc = "IDDK_UNEXPECTED_ERROR"; break;
				
			// Device codes run from 0x1001 to 0x100B, with 0x10FF as the runtime-exception code;
			// 0x100C to 0x10FE have no case and are formatted by default.
			case 0x1001: iddkResultDesc = "IDDK_DEV_OUTOFMEMORY"; break;
			case 0x1002: iddkResultDesc = "IDDK_DEV_NOT_ENOUGH_MEMORY"; break;
			case 0x1003: iddkResultDesc = "IDDK_DEV_INSUFFICIENT_BUFFER"; break;
			case 0x1004: iddkResultDesc = "IDDK_DEV_INVALID_LICENSE"; break;
			case 0x1005: iddkResultDesc = "IDDK_DEV_IO_FAILED"; break;
			case 0x1006: iddkResultDesc = "IDDK_DEV_MODULE_NOT_FOUND"; break;
			case 0x1007: iddkResultDesc = "IDDK_DEV_PROC_NOT_FOUND"; break;
			case 0x1008: iddkResultDesc = "IDDK_DEV_BAD_DATA"; break;
			case 0x1009: iddkResultDesc = "IDDK_DEV_FUNCTION_DISABLED"; break;
			case 0x100A: iddkResultDesc = "IDDK_DEV_LOCKED"; break;
			case 0x100B: iddkResultDesc = "IDDK_DEV_BUSY"; break;
			case 0x10FF: iddkResultDesc = "IDDK_DEV_RUNTIME_EXCEPTION"; break;
			
			// Security codes are contiguous from 0x2001 to 0x2010, sixteen names in all, ending
			// with the privilege restriction.
			case 0x2001: iddkResultDesc = "IDDK_SEC_FAILED"; break;
			case 0x2002: iddkResultDesc = "IDDK_SEC_INIT_FAILED"; break;
			case 0x2003: iddkResultDesc = "IDDK_SEC_WRONG_PASSWORD"; break;
			case 0x2004: iddkResultDesc = "IDDK_SEC_BAD_LEN"; break;
			case 0x2005: iddkResultDesc = "IDDK_SEC_BAD_DATA"; break;
			case 0x2006: iddkResultDesc = "IDDK_SEC_BAD_ALG"; break;
			case 0x2007: iddkResultDesc = "IDDK_SEC_BAD_KEY"; break;
			case 0x2008: iddkResultDesc = "IDDK_SEC_BAD_SIG"; break;
			case 0x2009: iddkResultDesc = "IDDK_SEC_ENCRYPT_ERROR"; break;
			case 0x200A: iddkResultDesc = "IDDK_SEC_DECRYPT_ERROR"; break;
			case 0x200B: iddkResultDesc = "IDDK_SEC_IMPORT_ERROR"; break;
			case 0x200C: iddkResultDesc = "IDDK_SEC_EXPORT_ERROR"; break;
			case 0x200D: iddkResultDesc = "IDDK_SEC_KEYGEN_ERROR"; break;
			case 0x200E: iddkResultDesc = "IDDK_SEC_HASH_ERROR"; break;
			case 0x200F: iddkResultDesc = "IDDK_SEC_SIG_ERROR"; break;
			case 0x2010: iddkResultDesc = "IDDK_SEC_PRIVILEGE_RESTRICTED"; break;
				
			// The 0x3000 range uses the SE prefix in its names; the readable texts in
			// getIddkResultSpecificDesc describe these codes as camera, frame and capture
			// failures.
			case 0x3001: iddkResultDesc = "IDDK_SE_NOT_INIT"; break;
			case 0x3002: iddkResultDesc = "IDDK_SE_NO_CAM"; break;
			case 0x3003: iddkResultDesc = "IDDK_SE_STARTSTOP_CAPTURE_FAILED"; break;
			case 0x3004: iddkResultDesc = "IDDK_SE_QM_FAILED"; break;
			case 0x3005: iddkResultDesc = "IDDK_SE_NO_FRAME_AVAILABLE"; break;
			case 0x3006: iddkResultDesc = "IDDK_SE_NO_QUALIFIED_FRAME"; break;
			case 0x3007: iddkResultDesc = "IDDK_SE_RIGHT_FRAME_UNQUALIFIED"; break;
			case 0x3008: iddkResultDesc = "IDDK_SE_LEFT_FRAME_UNQUALIFIED"; break;
			case 0x3009: iddkResultDesc = "IDDK_SE_COMPRESSION_FAILED"; break;

			// Gallery codes 0x4001 to 0x4009 cover initialization, loading, empty and full states,
			// enrollee-ID slot limits and the duplicate-enrollment rejection.
			case 0x4001: iddkResultDesc = "IDDK_GAL_NOT_INITIALIZED"; break;
			case 0x4002: iddkResultDesc = "IDDK_GAL_LOAD_FAILED"; break;
			case 0x4003: iddkResultDesc = "IDDK_GAL_EMPTY"; break;
			case 0x4004: iddkResultDesc = "IDDK_GAL_FULL"; break;
			case 0x4005: iddkResultDesc = "IDDK_GAL_ID_NOT_EXIST"; break;
			case 0x4006: iddkResultDesc = "IDDK_GAL_ID_NOT_ENOUGH_SLOT"; break;
			case 0x4007: iddkResultDesc = "IDDK_GAL_NOT_ENOUGH_SLOT"; break;
			case 0x4008: iddkResultDesc = "IDDK_GAL_ID_SLOT_FULL"; break;
			case 0x4009: iddkResultDesc = "IDDK_GAL_ENROLL_DUPLICATED"; break;

			// Template codes stop at 0x5005, so 0x5006 would reach the default branch and come
			// back as "Error Code: 0x5006".
			case 0x5001: iddkResultDesc = "IDDK_TPL_UNAVAILABLE"; break;
			case 0x5002: iddkResultDesc = "IDDK_TPL_CORRUPTED"; break;
			case 0x5003: iddkResultDesc = "IDDK_TPL_GENERATION_FAILED"; break;
			case 0x5004: iddkResultDesc = "IDDK_TPL_COMPARISON_FAILED"; break;
			case 0x5005: iddkResultDesc = "IDDK_TPL_TYPE_INVALID"; break;

			// Algorithm codes are the highest range handled; any value above 0x6003 is formatted
			// by the default branch.
			case 0x6001: iddkResultDesc = "IDDK_ALG_VERSION_INVALID"; break;
			case 0x6002: iddkResultDesc = "IDDK_ALG_FAILED"; break;
			case 0x6003: iddkResultDesc = "IDDK_ALG_NOT_INIT"; break;
			// %X prints the value in uppercase hex with no zero padding, after a colon: 0x10AB
			// becomes "Error Code: 0x10AB" and a value of 26 becomes "Error Code: 0x1A".
			default: iddkResultDesc = String.format("Error Code: 0x%X", iddkResult.getValue()); break;
    		
		}
		return iddkResultDesc;
    }

	/**
	 * Get more specific description of a detected error
	 * @param iddkResult Iddk result return from function
	 * @return specific description of that error
	 * @see IddkResult
	 */
    public static String getIddkResultSpecificDesc(IddkResult iddkResult){
    	String iddkResultSpecificDescription = "";
    	
		// Handles exactly the same codes as getIddkResultDesc, so for any value either both
		// methods return a named result or both fall back to their hex form.
		switch (iddkResult.getValue()){
			/* BASIC ERROR IDs */		
			case 0x00: iddkResultSpecificDescription = "Function succeeded"; break;
			case 0x01: iddkResultSpecificDescription = "Function failed"; break;
			case 0x02: iddkResultSpecificDescription = "Device not found"; break;	
			case 0x03: iddkResultSpecificDescription = "Device opening failed"; break;	
			case 0x04: iddkResultSpecificDescription = "Device not open"; break;	
			case 0x05: iddkResultSpecificDescription = "Device already opened"; break;	
			case 0x06: iddkResultSpecificDescription = "Device access denied"; break;	
			case 0x07: iddkResultSpecificDescription = "Too many device opened"; break;	
			case 0x08: iddkResultSpecificDescription = "Device IO failed"; break;
			case 0x09: iddkResultSpecificDescription = "Device IO timeout"; break;	
			case 0x0A: iddkResultSpecificDescription = "Device IO data is invalid"; break;	
			case 0x0B: iddkResultSpecificDescription = "Image format unsupported"; break;	
			case 0x0C: iddkResultSpecificDescription = "Memory allocation failed"; break;	
			case 0x0D: iddkResultSpecificDescription = "Invalid memory"; break;	
			case 0x0E: iddkResultSpecificDescription = "Invalid handle"; break;
			case 0x0F: iddkResultSpecificDescription = "Invalid parameter"; break;
			case 0x10: iddkResultSpecificDescription = "Authentication failed"; break;	
			case 0x11: iddkResultSpecificDescription = "Not enough buffer"; break;	
			case 0x12: iddkResultSpecificDescription = "Version incompatible"; break;	
			case 0x13: iddkResultSpecificDescription = "Thread failed"; break;	
			case 0x14: iddkResultSpecificDescription = "Command unsupported"; break;	
			case 0x15: iddkResultSpecificDescription = "Image corrupted"; break;	
			case 0x16: iddkResultSpecificDescription = "Wrong eye subtype"; break;
			case 0x17: iddkResultSpecificDescription = "Unknown device"; break;	
			case 0xFF: iddkResultSpecificDescription = "Unexpected error"; break;
				
			/* DEVICE ERROR IDs */
			case 0x1001: iddkResultSpecificDescription = "(Device) Out of memory"; break;
			// The "(Device)" prefix tells the reader which subsystem reported the code, since
			// several sentences on their own are generic, such as "Bad data" or "IO failed".
			case 0x1002: iddkResultSpecificDescription = "(Device) Not enough memory"; break;
			case 0x1003: iddkResultSpecificDescription = "(Device) Insufficient buffer"; break;
			case 0x1004: iddkResultSpecificDescription = "(Device) Invalid license"; break;
			case 0x1005: iddkResultSpecificDescription = "(Device) IO failed"; break;
			case 0x1006: iddkResultSpecificDescription = "(Device) Module not found"; break;
			case 0x1007: iddkResultSpecificDescription = "(Device) Procedure not found"; break;
			case 0x1008: iddkResultSpecificDescription = "(Device) Bad data"; break;
			case 0x1009: iddkResultSpecificDescription = "(Device) Function disabled"; break;
			case 0x100A: iddkResultSpecificDescription = "(Device) Device locked"; break;
			// Unlike the rest of the 0x1000 range this text has no "(Device)" prefix; 0x2001 below
			// likewise has no "(Security)" prefix.
			case 0x100B: iddkResultSpecificDescription = "Device is busy"; break;
			case 0x10FF: iddkResultSpecificDescription = "(Device) Runtime exception"; break;
				
			/* SECURITY ERROR IDs */
			case 0x2001: iddkResultSpecificDescription = "Security failed"; break;
			case 0x2002: iddkResultSpecificDescription = "(Security) Initilization failed"; break;
			case 0x2003: iddkResultSpecificDescription = "(Security) Wrong cryptography password"; break;
			case 0x2004: iddkResultSpecificDescription = "(Security) Bad cryptography length"; break;
			case 0x2005: iddkResultSpecificDescription = "(Security) Bad cryptography data"; break;
			case 0x2006: iddkResultSpecificDescription = "(Security) Bad cryptography algorithm"; break;
			case 0x2007: iddkResultSpecificDescription = "(Security) Bad cryptography key"; break;
			case 0x2008: iddkResultSpecificDescription = "(Security) Bad signature"; break;
			case 0x2009: iddkResultSpecificDescription = "(Security) Encryption error"; break;
			case 0x200A: iddkResultSpecificDescription = "(Security) Decryption error"; break;
			case 0x200B: iddkResultSpecificDescription = "(Security) Import error"; break;
			case 0x200C: iddkResultSpecificDescription = "(Security) Export error"; break;
			case 0x200D: iddkResultSpecificDescription = "(Security) Key generating error"; break;
			case 0x200E: iddkResultSpecificDescription = "(Security) Hashing error"; break;
			case 0x200F: iddkResultSpecificDescription = "(Security) Signing error"; break;
			case 0x2010: iddkResultSpecificDescription = "(Security) Permission Denied"; break;
				
			/* CAPTURE ERROR IDs */
			case 0x3001: iddkResultSpecificDescription = "Camera not initilized"; break;
			// Capture texts name the camera, frame or eye that was unavailable; 0x3007 and 0x3008
			// say which iris, right or left, lacked a qualified frame.
			case 0x3002: iddkResultSpecificDescription = "Cannot access to iris camera"; break;
			case 0x3003: iddkResultSpecificDescription = "Cannot start/stop a capture"; break;
			case 0x3004: iddkResultSpecificDescription = "Quality mesurement is not initilized"; break;
			case 0x3005: iddkResultSpecificDescription = "Iris frame is not available"; break;
			case 0x3006: iddkResultSpecificDescription = "Qualified iris frame is not available"; break;
			case 0x3007: iddkResultSpecificDescription = "Qualified frame for right iris is not available"; break;
			case 0x3008: iddkResultSpecificDescription = "Qualified frame for left iris is not available"; break;
			case 0x3009: iddkResultSpecificDescription = "Image compression failed"; break;
				
			/* GALLERY ERROR IDs */
			case 0x4001: iddkResultSpecificDescription = "Template gallery is not initialized"; break;
			// The slot messages separate three cases: 0x4006 is no free slot under an existing
			// enrollee ID, 0x4007 is no free slot for a new enrollment, and 0x4008 is an ID
			// already at its maximum slot count.
			case 0x4002: iddkResultSpecificDescription = "Loading template gallery failed"; break;
			case 0x4003: iddkResultSpecificDescription = "Template gallery is empty"; break;
			case 0x4004: iddkResultSpecificDescription = "Template gallery is full"; break;
			case 0x4005: iddkResultSpecificDescription = "Enrollee ID does not exist"; break;
			case 0x4006: iddkResultSpecificDescription = "Not enough free slots for current enrollee ID"; break;
			case 0x4007: iddkResultSpecificDescription = "Not enough free slots for new enrollment"; break;
			case 0x4008: iddkResultSpecificDescription = "Exceeding maximum slot for an enrollee ID"; break;
			case 0x4009: iddkResultSpecificDescription = "Duplicated iris enrollment is not allowed"; break;
				
			/* TEMPLATE ERROR IDs */
			case 0x5001: iddkResultSpecificDescription = "Iris template is not available"; break;
			case 0x5002: iddkResultSpecificDescription = "Template is corrupted"; break;
			case 0x5003: iddkResultSpecificDescription = "Cannot generate template due to unexpected error"; break;
			case 0x5004: iddkResultSpecificDescription = "Failed to do matching due to unexpected error"; break;
			case 0x5005: iddkResultSpecificDescription = "Template type is invalid"; break;
				
			/* ALGORITHM ERROR IDs */
			case 0x6001: iddkResultSpecificDescription =  "Algorithm version is invalid"; break;
			case 0x6002: iddkResultSpecificDescription =  "Algorithm failed"; break;
			case 0x6003: iddkResultSpecificDescription =  "Algorithm not initilized"; break;

			// This fallback differs from the one in getIddkResultDesc: lowercase hex and no colon,
			// so 0x10AB becomes "Error Code 0x10ab" here but "Error Code: 0x10AB" there, and text
			// matching written against one form will not match the other.
			default: iddkResultSpecificDescription = String.format("Error Code 0x%x", iddkResult.getValue()); break;
		}
		
    	return iddkResultSpecificDescription;
    }
}
