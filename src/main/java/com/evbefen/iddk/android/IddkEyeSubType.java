package com.evbefen.iddk.android;

/**
 * Types of information indicating which eye is extracted from {@link IddkIrisMetaData}.<br/>
 * Particularly, it has following types:<br/>
 * - IDDK_UNKNOWN_EYE: Unknown eye<br/>
 * - IDDK_LEFT_EYE: Left eye<br/>
 * - IDDK_RIGHT_EYE: Right eye<br/>  
 * - IDDK_BOTH_EYE: Both eyes (Extracted metadata does not differentiate each eye)<br/>
 * @see IddkIrisMetaData#getEyeSubtype()
 */
public class IddkEyeSubType extends IddkValue{
	
	/**
	 * serial Version UID
	 */
	private static final long serialVersionUID = 1360826667806852930L;
	
	/**
	 * option: Unknown eye.
	 */
	public static final int IDDK_UNKNOWN_EYE = 0;
	/**
	 * option: Right eye.
	 */
	public static final int IDDK_RIGHT_EYE = 1;
	/**
	 * option: Left eye.
	 */
	public static final int IDDK_LEFT_EYE = 2;
	/**
	 * option: both.
	 */
	public static final int IDDK_BOTH_EYE = 3;
	
	/**
	 * Lists all four subtype constants, 0 to 3. Any other value is refused by the constructor and
	 * setValue.
	 */
	private int usableIndex[] = {0,1,2,3};
	
	/** Initialize Object with default value IDDK_UNKNOWN_EYE.
	 *  @see #IDDK_UNKNOWN_EYE
	 * */
	public IddkEyeSubType(){
		value = IDDK_UNKNOWN_EYE;
	}
	
	/** Initialize Object with default value parameter assigned<br/>
	 * Invalid parameters maybe will cause you some errors depend on the specification of each function.
	 *  */
	public IddkEyeSubType(int value){
		try {
			// An invalid value is only printed. The value field is not assigned, and no error
			// reaches the caller.
			isIndexUsable(usableIndex, value, "IddkEyeSubtype invalid value !");
			this.value = value;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}
	
	/** Set Object's value.<br/> 
	 * Invalid parameters maybe will cause you some errors depend on the specification of each function.
	 * */
	@Override
	public void setValue(int eyeSubtype){
		try {
			// Overrides the base setter so subtype values are checked. A refused value keeps the
			// previous subtype.
			isIndexUsable(usableIndex, eyeSubtype, "IddkEyeSubtype invalid value !");
			value = eyeSubtype;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}



	@Override
	public String toString(){
		String toString;
		switch (value) {
			case IDDK_UNKNOWN_EYE : toString = "IDDK_UNKNOWN_EYE"; break;
		case IDDK_RIGHT_EYE : toString = "IDDK_RIGHT_EYE"; break;
		case IDDK_LEFT_EYE: toString = "IDDK_LEFT_EYE"; break;
		case IDDK_BOTH_EYE: toString = "IDDK_BOTH_EYE"; break;
		// Reached only when value was set outside the checked setter and constructor.
		default: toString = "Invalid value"; break;
		}
		return toString;
	}
	
}
