package com.evbefen.driver;

/**
 * Product ID defination for all USB devices.
 *
 */
public class UsbProductId {

	// VID and PID for IriShield device
	private static final int EvbeFen_VID = 0x1F63;
	
	//IriShield M2120 PID
	private static final int ISHIELDMONO_PID = 0xF001;
	
	//IriShield B2121 PID
	private static final int ISHIELDBINO_PID = 0xF005;
	
	//IriShield M2121 PID
	private static final int ISHIELDMONO_LONGRANGE_PID = 0xF002;
	
	//IriShield Multimodal PID
	private static final int ISHIELDMONO_MULTIMODAL_PID = 0xF014;
		
	//IriShield Multimodal Longrange PID
	private static final int ISHIELDMONO_MULTIMODAL_LONGRANGE_PID = 0xF015;

	//Supported PIDs
	private static int[] EvbeFen_PIDs = {ISHIELDMONO_PID, ISHIELDBINO_PID, ISHIELDMONO_LONGRANGE_PID, ISHIELDMONO_MULTIMODAL_PID, ISHIELDMONO_MULTIMODAL_LONGRANGE_PID};

	//Support Devices' names. Index should match with EvbeFen_PIDs.
	private static String[] EvbeFen_Names = {"IriShield M2120", "IriShield B2121", "IriShield M2121", "IriShield Multimodal", "IriShield Multimodal"};

	
	/**
	 * Returns true only when the vendor ID matches and the product ID appears in EvbeFen_PIDs; a
	 * matching PID with any other vendor ID is rejected.
	 */
	public static boolean isDeviceSupported(int VID, int PID) {
		boolean isSupported = false;
		
		if (VID != EvbeFen_VID) {
			return isSupported;
		}

		for (int i = 0; i < EvbeFen_PIDs.length; i++) {
			if (PID == EvbeFen_PIDs[i]) {
				isSupported = true;
				break;
			}
		}

		return isSupported;
	}
	
	public static int numOfDeviceSupported() {
		return EvbeFen_PIDs.length;
	}
	
	/**
	 * Returns an empty string for an unknown PID. The loop does not stop at a match, so if a PID
	 * were listed twice, the name of the last match would be returned.
	 */
	public static String nameOfDevice(int PID) {
		String PName = "";
		
		for (int i = 0; i < EvbeFen_PIDs.length; i++) {
			if (PID == EvbeFen_PIDs[i]) {
				PName = EvbeFen_Names[i];
			}
		}
		
		return PName;
	}

	public interface IddkProductLine {
		public static final int IDDK_PLINE_IRICAMMES = 0;
		public static final int IDDK_PLINE_IRITERMINAL = 1;
		public static final int IDDK_PLINE_COURIER = 2;
		public static final int IDDK_PLINE_SHIELD = 3;
	}

	public interface IddkProductFamily {
		public static final int IDDK_PFAMILY_F = 0;
		public static final int IDDK_PFAMILY_A = 1;
	}

	public interface IddkProductModal {
		public static final int IDDK_PMODAL_MONOCULAR = 0;
		public static final int IDDK_PMODAL_BINOCULAR = 1;
	}

	public interface IddkProductSeries {
		public static final int IDDK_PSERIE_S = 0;
		public static final int IDDK_PSERIE_C = 1;
		public static final int IDDK_PSERIE_N = 2;
	}

	/**
	 * Packs series into bits 0-7, family into bits 8-15, modality into bits 16-23 and product line
	 * into bits 24-31. For example, M2120 gives 0 | 0<<8 | 0<<16 | 3<<24 = 0x03000000, and B2121
	 * gives 0x03010000.
	 */
	public static int getPropFlag(int PID) {
		int PropFlag = -1;

		switch (PID) {
		case ISHIELDMONO_PID:
			//IriShield M2120
			PropFlag = (IddkProductSeries.IDDK_PSERIE_S 
					| (IddkProductFamily.IDDK_PFAMILY_F << 8)
					| (IddkProductModal.IDDK_PMODAL_MONOCULAR << 16) 
					| (IddkProductLine.IDDK_PLINE_SHIELD << 24));
			break;
		case ISHIELDMONO_LONGRANGE_PID:
			//IriShield M2121
		{
			PropFlag = (IddkProductSeries.IDDK_PSERIE_S 
					| (IddkProductFamily.IDDK_PFAMILY_F << 8)
					| (IddkProductModal.IDDK_PMODAL_MONOCULAR << 16) 
					| (IddkProductLine.IDDK_PLINE_SHIELD << 24));
			break;
		}

		case ISHIELDBINO_PID:
			//IriShield B2121
		{
			PropFlag = (IddkProductSeries.IDDK_PSERIE_S 
					| (IddkProductFamily.IDDK_PFAMILY_F << 8)
					| (IddkProductModal.IDDK_PMODAL_BINOCULAR << 16) 
					| (IddkProductLine.IDDK_PLINE_SHIELD << 24));
			break;
		}

		// The two Multimodal PIDs are supported by isDeviceSupported but fall through to here, so
		// they return -1.
		default:
			break;
		}

		return PropFlag;
	}
}
