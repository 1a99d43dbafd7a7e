package com.evbefen.iddk.android;

/**
 * The IddkIsoRevision flags specify the iris image style according to ISO-19794-6 standard.
 * The default value is defined as {@link #IDDK_IISO_UNKNOWN} and can be changed if needed 
 *  
 */
public class IddkIsoRevision extends IddkValue
{
	private static final long serialVersionUID = 1360826667806852927L;
	
	/**
	 * Unknown image revision
	 */
	public static final int IDDK_IISO_UNKNOWN 	= 0x0000;
	
	/**
	 * ISO 19794-6 2005
	 */
	public static final int IDDK_IISO_2005 		= 0x0001;
	/**
	 * ISO 19794-6 2011
	 */
	public static final int IDDK_IISO_2011 		= 0x0002;
	
	
	/**
	 * Accepted revisions; any other int is rejected by isIndexUsable.
	 */
	private int[] usableIndex = {
			 IDDK_IISO_UNKNOWN, 
			 IDDK_IISO_2005,
			 IDDK_IISO_2011,
		 };
	
	/**
	 * Create a new object with the default value {@link #IDDK_IISO_UNKNOWN}
	 */
	public IddkIsoRevision()
	{
		value = IDDK_IISO_UNKNOWN;
	}
	
	/**
	 * Create a new object with the specified default value.
	 * The parameter is a constant starting with IDDK_IISO which must have one of
	 * the existing values (IDDK_IISO_UNKNOWN, IDDK_IISO_2005 or IDDK_IISO_2011 ).
	 */
	public IddkIsoRevision(int argValue)
	{
		super();
		try
		{
			// A value outside usableIndex only prints the exception, so value stays at whatever
			// the superclass constructor set.
			isIndexUsable(usableIndex, argValue , "IddkIsoRevision invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Set a new value for the specified object.
	 * The parameter value must be an existing value of the following constants : 
	 * IDDK_IISO_UNKNOWN, IDDK_IISO_2005 or IDDK_IISO_2011.
	 */
	public void setValue(int argValue)
	{
		try
		{
			// On a rejected value the exception is printed and swallowed, and the earlier value
			// stays.
			isIndexUsable(usableIndex, argValue , "IddkIsoRevision invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}  
	}
	
	public String toString()
	{
		  // Name of the held constant, or "Invalid value" for codes missing from the switch.
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_IISO_UNKNOWN 	: name = "IDDK_IISO_UNKNOWN" ; break;
		     case IDDK_IISO_2005 		: name = "IDDK_IISO_2005" ; break;
		     case IDDK_IISO_2011 		: name = "IDDK_IISO_2011" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}
	
	
}
