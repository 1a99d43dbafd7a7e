/*
 * Holds the numeric command codes sent to the device firmware as int constants, one block per
 * subsystem: engine, manager, gallery, template kit, LED, power, camera and test. Interface fields
 * are implicitly public, static and final, so the modifiers here add nothing. The codes are sparse
 * and unsorted, so they work only as named values, not as a range.
 */
package com.evbefen.firmware;

public interface FirmwareCommand {
	//System Engine Commands
	static final int SE_InitCamera = 0x2003;
	static final int SE_DeinitCamera = 0x2007;
	static final int SE_StartCapture = 0x2009;
	static final int SE_StopCapture = 0x200A;
	static final int SE_ClearCapture = 0x200B;
	static final int SE_GetStreamingImage = 0x200F;
	static final int SE_GetCaptureStatus = 0x200E;
	static final int SE_OperateCapture = 0x2010;
	static final int SE_GetResultQuality = 0x2011;
	
	static final int SE_GetResultImage = 0x200C;
	static final int SE_GetEncryptedResultImage = 0x200D;
	static final int SE_GetResultIsoImage = 0x2014;
	static final int SE_GetEncryptedResultIsoImage = 0x2015;
	
	//System Manager Commands
	static final int MAN_SetUserRole = 0x9001; 
	static final int MAN_EnrollAsAdmin = 0x9002;
	static final int MAN_UnenrollAdmin = 0x9003;
	static final int MAN_Login = 0x9004;
	static final int MAN_Logout = 0x9005;
	static final int MAN_LockDevice = 0x9006;
	static final int MAN_UnlockDevice = 0x9007;
	static final int MAN_GetAdminGalleryInfo = 0x9008;
	
	//System Gallery Commands
	static final int GAL_LoadGallery = 0x8003;
	static final int GAL_GetGalleryInfo = 0x8004;
	static final int GAL_EnrollCapture = 0x8007;
	
	/**
	 * The template-based gallery codes use the 0x30xx range shared with the template kit, not the
	 * 0x80xx range of the capture-based gallery codes above. The range alone does not tell which
	 * group a code belongs to.
	 */
	static final int GAL_EnrollTemplate = 0x3018;
	static final int GAL_EnrollEncryptedTemplate = 0x301D;
	static final int GAL_Unenroll = 0x8014;
	static final int GAL_UnenrollAll = 0x8015;
	static final int GAL_GetEnrolleeInfo = 0x3021;
	static final int GAL_GetEnrolleeTemplate = 0x3019;
	static final int GAL_GetEnrolleeEncryptedTemplate = 0x301E;
	static final int GAL_CommitGallery = 0x8016; 
	
	//Template Kit commands
	static final int IDK_GetTemplateInfo = 0x3007;
	static final int IDK_Compare11 = 0x301A;
	static final int IDK_Compare11WithTemplate = 0x301B;
	static final int IDK_Compare11WithEncryptedTemplate = 0x301F;
	static final int IDK_GetResultTemplate = 0x3005;
	static final int IDK_GetEncryptedResultTemplate = 0x3006;
	static final int IDK_Compare1N = 0x3017;
	
	//LED commands
	static final int LED_Control = 0x5001;
	static final int LED_ControlBlinking = 0x5002;
	
	//Power management
	static final int PM_GetSystemState = 0x4001;
	static final int PM_EnterIdleMode = 0x4002;
	static final int PM_EnterSleepMode = 0x4003;
	static final int PM_Reset = 0x4004;
	static final int PM_Sleep = 0x4005;
	
	//Camera Manager
	static final int CAM_UpdateCameraCertificate = 0x100C; // Camera Manager commands
	static final int CAM_UpdateCustomerCertificate = 0x100D;
	static final int CAM_UpdateUserNonvolatileInfo = 0x100E;
	static final int CAM_GetCameraCertificate = 0x100F;
	static final int CAM_ResetCertificates = 0x1010;

	static final int CAM_GetDeviceInfo = 0x1005;
	static final int CAM_GetProductID = 0x10A0;
	static final int CAM_GetFirmwareVersion = 0x10A1;
	static final int CAM_GetUARTConfig = 0x10A2;
	static final int CAM_SetUARTConfig = 0x10A3;

	static final int CAM_GetInfoForLicense = 0x10B1;
	static final int CAM_UpdateLicense = 0x10B2;

	static final int CAM_SetDeviceInfo = 0x10B3;
	static final int CAM_SetCustomerID = 0x10B4;

	static final int CAM_SetDeviceID = 0x10B5;
	static final int CAM_SetManufactureDate = 0x10B6;
	
	static final int CAM_GetDeviceConfig = 0x10C0;
	static final int CAM_SetDeviceConfig = 0x10C1;
	
	//Test & Debug command
	static final int TST_SaveData = 0x700E;
	static final int TST_GetData = 0x700F;
}
