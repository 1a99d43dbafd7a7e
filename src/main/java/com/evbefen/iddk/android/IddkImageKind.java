package com.evbefen.iddk.android;

/**
 *  The IddkImageKind flags are used to specify the image type used in the library API calls.
 *  The default value is defined as IddkImageKind.IDDK_IKIND_UNKNOWN and can be changed if needed.
 *  
 */

public  class IddkImageKind extends IddkValue
{

	private static final long serialVersionUID = 1360826667806852928L;


	/**
	 * Image with an unknown recording format
	 */
	public static final int IDDK_IKIND_UNKNOWN 	= 0x0000;

	/**
	 * ISO-19794-6 2005 Image with IRIMAGE Recording Format
	 */
	public static final int IDDK_IKIND_K1 		= 0x0001;

	/**
	 * ISO-19794-6 2005 Image RECTANGULAR recording format with top-left origin
	 */
	public static final int IDDK_IKIND_K2 		= 0x0002;

	/**
	 * ISO-19794-6 2005 Image RECTANGULAR recording format with bottom-center origin
	 */
	public static final int IDDK_IKIND_K3 		= 0x0003;

	/**
	 * ANSI-379-2004-M7 Image Recording Format
	 */
	public static final int IDDK_IKIND_K7 		= 0x0007;

	/**
	 * Image with Normalized RECTANGULAR recording format. Normalized image has 
	 * the following size: Width: 1.5mm, Height: 2.0mm
	 */
	public static final int IDDK_IKIND_K7_1_5 	= 0x1007;

	/**
	 *  Image with Normalized RECTANGULAR recording format. Normalized image has 
	 * the following size:  Width: 2.5mm, Height: 2.0mm
	 */
	public static final int IDDK_IKIND_K7_2_5 	= 0x1008;

	/**
	 * Image with Normalized RECTANGULAR recording format. Normalized image 
	 * has the following size: Width: 3.5mm, Height: 2.0mm
	 */
	public static final int IDDK_IKIND_K7_3_5 	= 0x1009;

	/**
	 *  Image with Normalized RECTANGULAR recording format. Normalized image has 
	 * the following size: Width: 5.0mm, Height: 2.5mm
	 */
	public static final int IDDK_IKIND_K7_5_0 	= 0x100A;

	/**
	 * Image with Normalized RECTANGULAR recording format. Normalized image has 
	 * the following size:  Width: 2.0mm, Height: 2.0mm
	 */
	public static final int IDDK_IKIND_K7_2_0 	= 0x100B;

	/**
	 *  Image with Normalized RECTANGULAR recording format. Normalized image has 
	 * the following size: Width: 7.0mm, Height: 5.0mm
	 */
	public static final int IDDK_IKIND_K7_7_0 	= 0x100C;

	/**
	 * Image with Normalized RECTANGULAR recording format. Normalized image has 
	 * the following size: Width: 10.0mm, Height: 10.0mm
	 */
	public static final int IDDK_IKIND_K7_10_0 	= 0x100D;

	/**
	 * Accepted kinds; the normalized K7 variants run from 0x1007 to 0x100D, so values between
	 * IDDK_IKIND_K7 and 0x1007 are rejected. A new constant must be added here and to toString, or
	 * setValue rejects it and toString prints "Invalid value".
	 */
	private int[] usableIndex = {
			 IDDK_IKIND_UNKNOWN, 
			 IDDK_IKIND_K1, 
			 IDDK_IKIND_K2, 
			 IDDK_IKIND_K3, 
			 IDDK_IKIND_K7, 
			 IDDK_IKIND_K7_1_5, 
			 IDDK_IKIND_K7_2_5, 
			 IDDK_IKIND_K7_3_5, 
			 IDDK_IKIND_K7_5_0, 
			 IDDK_IKIND_K7_2_0, 
			 IDDK_IKIND_K7_7_0, 
			 IDDK_IKIND_K7_10_0,
		 };
	

	/**
	 *  Create a new object with the default value {@link #IDDK_IKIND_UNKNOWN}.
	 */
	public IddkImageKind()
	{
		value = IDDK_IKIND_UNKNOWN;
	}

	/**
	 * Create a new object with the specified default value.
	 * The parameter is a constant starting with IDDK_IKIND_ which must have the
	 * value IDDK_IKIND_UNKNOWN, IDDK_IKIND_K1, IDDK_IKIND_K2, IDDK_IKIND_K3, 
	 * IDDK_IKIND_K7, IDDK_IKIND_K7_1_5, IDDK_IKIND_K7_2_5, IDDK_IKIND_K7_3_5, 
	 * IDDK_IKIND_K7_5_0, IDDK_IKIND_K7_2_0, IDDK_IKIND_K7_7_0 or IDDK_IKIND_K7_10_0.
	 */
	public IddkImageKind(int argValue)
	{
		super()  ;
		try
		{
			// If the value is not in usableIndex the exception is printed and swallowed, so value
			// is whatever the superclass constructor set, not IDDK_IKIND_UNKNOWN.
			isIndexUsable(usableIndex, argValue , "IddkImageKind invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Set a new value for a specified object.
	 * The parameter is a constant starting with IDDK_IKIND_ which must have the
	 * value IDDK_IKIND_UNKNOWN, IDDK_IKIND_K1, IDDK_IKIND_K2, IDDK_IKIND_K3, 
	 * IDDK_IKIND_K7, IDDK_IKIND_K7_1_5, IDDK_IKIND_K7_2_5, IDDK_IKIND_K7_3_5, 
	 * IDDK_IKIND_K7_5_0, IDDK_IKIND_K7_2_0, IDDK_IKIND_K7_7_0 or IDDK_IKIND_K7_10_0.
	 */
	public void setValue(int argValue)
	{
		try
		{
			// A rejected value prints a stack trace and leaves the current value in place; no
			// exception reaches the caller.
			isIndexUsable(usableIndex, argValue , "IddkImageKind invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}

	public String toString()
	{
		  // Returns the constant name for the held code, with "Invalid value" for codes missing
		  // from the switch.
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_IKIND_UNKNOWN 	: name = "IDDK_IKIND_UNKNOWN" ; break;
		     case IDDK_IKIND_K1 		: name = "IDDK_IKIND_K1" ; break;
		     case IDDK_IKIND_K2 		: name = "IDDK_IKIND_K2" ; break;
		     case IDDK_IKIND_K3 		: name = "IDDK_IKIND_K3" ; break;
		     case IDDK_IKIND_K7 		: name = "IDDK_IKIND_K7" ; break;
		     case IDDK_IKIND_K7_1_5 	: name = "IDDK_IKIND_K7_1_5" ; break;
		     case IDDK_IKIND_K7_2_5 	: name = "IDDK_IKIND_K7_2_5" ; break;
		     case IDDK_IKIND_K7_3_5 	: name = "IDDK_IKIND_K7_3_5" ; break;
		     case IDDK_IKIND_K7_5_0 	: name = "IDDK_IKIND_K7_5_0" ; break;
		     case IDDK_IKIND_K7_2_0	 	: name = "IDDK_IKIND_K7_2_0" ; break;
		     case IDDK_IKIND_K7_7_0 	: name = "IDDK_IKIND_K7_7_0" ; break;
		     case IDDK_IKIND_K7_10_0 	: name = "IDDK_IKIND_K7_10_0" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}

}
