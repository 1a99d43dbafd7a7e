package com.evbefen.iddk.android;

/**
 * Product code of a supported device. UNKNOWN is declared but is not in usableIndex, so it cannot
 * be set.
 */
public class IddkProductId extends IddkValue
{
	private static final long serialVersionUID = 1360826667806852931L;

	public static final int UNKNOWN   		= 0x0000;
	
	//--------- IriShield devices -----------------
	/**
	 *  similar to IRISHIELD MK3 model.
	 */
	public static final int IRISHIELD_M2120 = 0xF001;

	/**
	 * Secured IriShield model. It is in USB mode with specific devices flags activated.
	 */
	public static final int IRISHIELD_M2121 = 0xF002;


	public static final int IRISHIELD_B2121 = 0xF005;

	//--------- CAMMES devices -----------------

	/**
	 * Stand alone mode of the CammES MA1500 device.
	 * (especially for white led control purposes).
	 */
	public static final int IRICAMMES_MA1500 = 0xB010;
	
  	/** Stand alone mode of the portable CammES BA1500 device.
  	 * (especially for white led control purposes).
  	 */
	public static final int IRICAMMES_BA1500 = 0xB018;

	
	//--------- Couriers devices -----------------

	/**
	 * Used by IriCourier MO1000 in camera mode.
	 */
	public static final int IRICOURIER_MO1000   = 0xB401;

	/**
	 * Secured mode of IriCourier MK1000. It is in USB mode with specific devices flags activated.
	 */
	public static final int IRICOURIER_MK1000   = 0xB402;

	/**
	 * Accepted product codes; UNKNOWN is absent, so setValue(UNKNOWN) is rejected and the old
	 * value is kept.
	 */
	private int[] usableIndex = {
			IRISHIELD_M2120, 
			IRISHIELD_B2121,
			IRISHIELD_M2121,
			IRICAMMES_MA1500,
			IRICAMMES_BA1500,
			IRICOURIER_MO1000,
			IRICOURIER_MK1000,
	};
	
	public IddkProductId()
	{
		// Default is IRISHIELD_M2120, not UNKNOWN.
		value = IRISHIELD_M2120;
	}
	
	public IddkProductId(int argValue)
	{
		super();
		try
		{
			// When the check fails the exception is printed and swallowed, so value is left as the
			// superclass constructor set it.
			isIndexUsable(usableIndex, argValue , "IddkProductId invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}
	
	public void setValue(int argValue)
	{
		try
		{
			// A rejected code prints a stack trace and keeps the current value; no exception
			// reaches the caller.
			isIndexUsable(usableIndex, argValue , "IddkProductId invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		  // UNKNOWN has no case here, so a value of 0 prints "Invalid value".
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IRISHIELD_M2120	: name = "IRISHIELD_M2120" ; break;
		     case IRISHIELD_M2121	: name = "IRISHIELD_M2121" ; break;
		     case IRISHIELD_B2121	: name = "IRISHIELD_B2121" ; break;
		     case IRICAMMES_MA1500 	: name = "IRICAMMES_MA1500" ; break;
		     case IRICAMMES_BA1500 	: name = "IRICAMMES_BA1500" ; break;
		     case IRICOURIER_MO1000 	: name = "IRICOURIER_MO1000" ; break;
		     case IRICOURIER_MK1000 	: name = "IRICOURIER_MK1000" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}

}
