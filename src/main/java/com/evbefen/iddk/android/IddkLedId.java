package com.evbefen.iddk.android;

/**
 * The IddkLedId flags are used to specify the device LED colour.
 * The default value is defined as {@link #IDDK_LED_GREEN}, and can be changed if needed.
 *
 */
public class IddkLedId extends IddkValue
{
	private static final long serialVersionUID = 5642263052667869888L;

	/**
	 * Green led mask.
	 */
	public static final int IDDK_LED_GREEN = 0x0003;

	/**
	 * Red led mask.
	 */
	public static final int IDDK_LED_RED = 0x0004;

	/**
	 * Orange led mask.
	 */
	public static final int IDDK_LED_ORANGE = 0x0006;

	/**
	 * Blue led mask.
	 */
	public static final int IDDK_LED_BLUE = 0x000A;

	/**
	 * Accepted LED codes; these are not consecutive, so arbitrary ints between them are rejected.
	 */
	private int[] usableIndex = {
			IDDK_LED_GREEN, 
			IDDK_LED_RED,
			IDDK_LED_ORANGE,
			IDDK_LED_BLUE,
	};

	/**
	 * Create a new object with the default value {@link #IDDK_LED_GREEN}.
	 */
	public IddkLedId()
	{
		value = IDDK_LED_GREEN;
	}

	/**
	 * Create a new object with the specified default value.
	 * The parameter is a constant starting with IDDK_LED_ which must have 
	 * one of the values IDDK_LED_GREEN, IDDK_LED_RED, IDDK_LED_ORANGE
	 * or IDDK_LED_BLUE.
	 */
	public IddkLedId(int argValue)
	{
		super();
		try
		{
			// A rejected value only prints the exception, leaving value at what the superclass
			// constructor set instead of IDDK_LED_GREEN.
			isIndexUsable(usableIndex, argValue , "IddkLedId invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set a new value of the specified object.
	 * The parameter is a constant starting with IDDK_LED_ which must have 
	 * one of the values IDDK_LED_GREEN, IDDK_LED_RED, IDDK_LED_ORANGE
	 * or IDDK_LED_BLUE.
	 */
	public void setValue(int argValue)
	{
		try
		{
			// A rejected value prints a stack trace and keeps the previous value, so the caller
			// gets no error.
			isIndexUsable(usableIndex, argValue , "IddkLedId invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		  // Returns the constant name, or "Invalid value" when the held code is unknown.
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_LED_GREEN 	: name = "IDDK_LED_GREEN" ; break;
		     case IDDK_LED_RED 		: name = "IDDK_LED_RED" ; break;
		     case IDDK_LED_ORANGE 	: name = "IDDK_LED_ORANGE" ; break;
		     case IDDK_LED_BLUE 	: name = "IDDK_LED_BLUE" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}
}
