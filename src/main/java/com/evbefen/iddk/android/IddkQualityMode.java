package com.evbefen.iddk.android;

/**
 * The IddkQualityMode flags are used to select the quality mode of the iris 
 * capture function used by the library.
 * The default value is defined as {@link #IDDK_QUALITY_NORMAL} and can be changed if needed.
 * 
 */

public  class IddkQualityMode    extends IddkValue
{
	private static final long serialVersionUID = 1360826667806852925L;

	/**
	 * Normal mode.
	 */
	public static final int IDDK_QUALITY_NORMAL = 0x0001;

	/**
	 * Best quality of the image.
	 */
	public static final int IDDK_QUALITY_HIGH   = 0x0002;

	/**
	 * Very best quality of the image. Can be slow for capture.
	 */
	public static final int IDDK_QUALITY_VERY_HIGH   = 0x0003;

	/**
	 * Accepted modes are 1 to 3; 0 and other ints are rejected.
	 */
	private int[] usableIndex = {
			 IDDK_QUALITY_NORMAL,
			 IDDK_QUALITY_HIGH,
			 IDDK_QUALITY_VERY_HIGH,
		 };
	
	/**
	 * Create a new IddkQualityMode object with the default value {@link #IDDK_QUALITY_NORMAL}.
	 */
	public IddkQualityMode()
	{
		value = IDDK_QUALITY_NORMAL;
	}

	/**
	 * Create a new IddkQualityMode with the specified value.
	 * The parameter must be a constant starting with IDDK_QUALITY_ which must have
	 * one of these values (IDDK_QUALITY_NORMAL, IDDK_QUALITY_HIGH or IDDK_QUALITY_VERY_HIGH).
	 */
	public IddkQualityMode(int argValue)
	{
		super();
		try
		{
			// A rejected value only prints the exception, so value keeps what the superclass
			// constructor set instead of IDDK_QUALITY_NORMAL.
			isIndexUsable(usableIndex, argValue , "IddkQualityMode invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set the value  of the IddkQualityMode with the specified value.
	 * The parameter must be a constant starting with IDDK_QUALITY_ which must have
	 * one of these values (IDDK_QUALITY_NORMAL, IDDK_QUALITY_HIGH or IDDK_QUALITY_VERY_HIGH).
	 * 
	 */
	public void setValue(int argValue)
	{
		try
		{
			// A rejected value prints a stack trace and leaves the previous mode in place, and the
			// caller is not told.
			isIndexUsable(usableIndex, argValue , "IddkQualityMode invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}

	public String toString()
	{
		  // Returns the constant name, or "Invalid value" for any other code.
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_QUALITY_NORMAL 		: name = "IDDK_QUALITY_NORMAL" ; break;
		     case IDDK_QUALITY_HIGH 		: name = "IDDK_QUALITY_HIGH" ; break;
		     case IDDK_QUALITY_VERY_HIGH 	: name = "IDDK_QUALITY_VERY_HIGH" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}

}
