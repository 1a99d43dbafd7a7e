package com.evbefen.iddk.android;

/**
 * Internal use only.
 *  
 */

public class IddkRecoveryCode extends IddkValue
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Cancel USB communication IO.
	 */
	public static final int IDDK_USB_CANCEL_IO			= 0x0000;
	
	/**
	 * Reset USB communications pipes. 
	 */
	public static final int IDDK_USB_RESET_PIPES		= 0x0001;
	
	/**
	 * Reset the designated USB port.
	 */
	public static final int IDDK_USB_RESET_PORT			= 0x0002;
	
	/**
	 * Cycle the port of the designated USB device.
	 */
	public static final int IDDK_USB_CYCLE_PORT			= 0x0003;
	
	public static final int IDDK_SOFT_RESET				= 0x0004;
	
	/**
	 * Accepted codes are exactly 0 to 4. A new code must be added here and to toString, or
	 * setValue rejects it and toString prints "Invalid value".
	 */
	private int[] usableIndex = {
			 IDDK_USB_CANCEL_IO, 
			 IDDK_USB_RESET_PIPES,
			 IDDK_USB_RESET_PORT,
			 IDDK_USB_CYCLE_PORT,
			 IDDK_SOFT_RESET,
		 };
	

	/**
	 * Create a new object with the default value {@link #IDDK_USB_CANCEL_IO}.
	 */
	public IddkRecoveryCode()
	{
		value = IDDK_USB_CANCEL_IO;
	}
	
	/**
	 * Create a new object with the specified default value.
	 * The parameter is a constant starting with IDDK_USB_ which must have one of
	 * the existing values (IDDK_USB_CANCEL_IO, IDDK_USB_RESET_PIPES, 
	 *  IDDK_USB_RESET_PORT, IDDK_USB_CYCLE_PORT, IDDK_SOFT_RESET).
	 */
	public IddkRecoveryCode(int argValue)
	{
		super();
		try
		{
			// If the value is outside usableIndex the exception is printed and swallowed, so value
			// stays as the superclass constructor left it.
			isIndexUsable(usableIndex, argValue , "IddkRecoveryCode invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Set a new value for the specified object.
	 * The parameter is a constant starting with IDDK_USB_ which must have one of
	 * the existing values (IDDK_USB_CANCEL_IO, IDDK_USB_RESET_PIPES, 
	 *  IDDK_USB_RESET_PORT, IDDK_USB_CYCLE_PORT, IDDK_SOFT_RESET).
	 */
	public void setValue(int argValue)
	{
		try
		{
			// On a rejected code the exception is printed and the earlier value is kept, so the
			// caller gets no error.
			isIndexUsable(usableIndex, argValue , "IddkRecoveryCode invalid value !");
			this.value = argValue;
			
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		  // Name of the held code, or "Invalid value" for codes outside 0 to 4.
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_USB_CANCEL_IO 	: name = "IDDK_USB_CANCEL_IO" ; break;
		     case IDDK_USB_RESET_PIPES 	: name = "IDDK_USB_RESET_PIPES" ; break;
		     case IDDK_USB_RESET_PORT 	: name = "IDDK_USB_RESET_PORT" ; break;
		     case IDDK_USB_CYCLE_PORT 	: name = "IDDK_USB_CYCLE_PORT" ; break;
		     case IDDK_SOFT_RESET 		: name = "IDDK_SOFT_RESET" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}
	
	
}
