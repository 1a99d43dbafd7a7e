package com.evbefen.iddk.android;

/** Encryption modes, used in {@link IddkDeviceConfig} to set 
 * encryption mode for {@link IddkDevice} when it performs features. <br/>
 *  Particularly, {@link IddkEncryptionMode} has 2 modes. <br/>
 *  - {@link #IDDK_ENCRYPTION_NONE}: Disable Encryption. <br/>
 *  - {@link #IDDK_ENCRYPTION_FORCE}: Force Encryption mode. 
 *  Data will be encrypted before sending to device. Same as in device, data will be decrypted before handling
 *  @see IddkDeviceConfig#setEncryptionMode(byte)
 *  @see IddkDeviceConfig#getEncryptionMode()*/
public class  IddkEncryptionMode extends IddkValue{
	
	/**
	 * serial Version UID
	 */
	private static final long serialVersionUID = 6636758462265052515L;
	
	/**
	 * option: disable.
	 */
	/* Disable Encryption */
	public static final int IDDK_ENCRYPTION_NONE = 0;
	
	/**
	 * option: enable.
	 */
	public static final int IDDK_ENCRYPTION_FORCE = 1;
	
	
	/**
	 * Values accepted by the constructor and setEncryptionMode. It must list every option
	 * constant, or valid modes would be refused.
	 */
	private int usableIndex[] = {0,1};
	
	/** Initialize Object with default value IDDK_ENCRYPTION_NONE.
	 *  @see #IDDK_ENCRYPTION_NONE
	 * */
	public IddkEncryptionMode(){
		value = IDDK_ENCRYPTION_NONE;
	}
	
	/** Initialize Object with default value parameter assigned<br/>
	 * Invalid parameters maybe will cause you some errors depend on the specification of each function.
	 *  */
	public IddkEncryptionMode(int value){
		try{
			// If the value is not listed, the exception is only printed. The assignment below is
			// skipped, so the object keeps its earlier value, and the caller gets no error.
			isIndexUsable(usableIndex, value, "IddkEncryptionMode invalid value !");
			this.value = value;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	/** Set Object's value.<br/> 
	 * Invalid parameters maybe will cause you some errors depend on the specification of each function.
	 * */
	public void setEncryptionMode(int eMode){
		try {
			// A refused mode leaves the current value unchanged and raises nothing to the caller.
			isIndexUsable(usableIndex, eMode, "IddkEncryptionMode invalid value !");
			value = eMode;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public String toString() {
		String toString;
		switch (this.value) {
		case IDDK_ENCRYPTION_NONE:
			toString = "IDDK_ENCRYPTION_NONE";
			break;
		case IDDK_ENCRYPTION_FORCE:
			toString = "IDDK_ENCRYPTION_FORCE";
			break;
		// Reached only if value was set outside the checked paths, such as through the base class.
		default:
			toString = "Invalid Encryption Mode";
			break;
		}
		return toString;
	}



}
