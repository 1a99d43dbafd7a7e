package com.evbefen.iddk.android;

/**
 * The IddkFlowControl flags are used to specify the RS232 serial port communication flow.
 * The default value is defined as {@link #IDDK_UART_FC_NONE} and can be changed if needed.
 */

public class IddkFlowControl extends IddkValue
{
	private static final long serialVersionUID = 5342450180095821426L;

	/**
	 * No flow control.
	 */
	public static final int IDDK_UART_FC_NONE 	= 0x00;
	
	/**
	 *  Hardware handshaking.
	 */
	public static final int IDDK_UART_FC_HW 	= 0x01;


	/**
	 * Whitelist that isIndexUsable checks setValue and the int constructor against.
	 */
	private int[] usableIndex = {
			 IDDK_UART_FC_NONE,
			 IDDK_UART_FC_HW,
		 };
	

	/**
	 * Create a new object with the default value {@link #IDDK_UART_FC_NONE}.
	 */
	public IddkFlowControl()
	{
		value = IDDK_UART_FC_NONE;
	}

	/**
	 * Create a new object with the specified default value.
	 * The parameter is a constant starting with IDDK_UART_FC_ which must have the
	 * value IDDK_UART_FC_NONE or IDDK_UART_FC_HW.
	 */
	public IddkFlowControl(int argValue)
	{
		super();
		try
		{
			// On a value outside usableIndex the exception is only printed, and value keeps the
			// default set by the superclass constructor.
			isIndexUsable(usableIndex, argValue , "IddkFlowControl invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set the value of the IddkFlowControl
	 * The parameter is a constant starting with IDDK_UART_FC_ which must have the
	 * value IDDK_UART_FC_NONE or IDDK_UART_FC_HW.
	 */
	public void setValue(int argValue)
	{
		try
		{
			// On a rejected value the exception is only printed and the previous value is kept.
			isIndexUsable(usableIndex, argValue , "IddkFlowControl invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
		
	}


	public String toString()
	{
		  // Names the constant held in value, or "Invalid value" for anything else.
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_UART_FC_NONE : name = "IDDK_UART_FC_NONE" ; break;
		     case IDDK_UART_FC_HW   : name = "IDDK_UART_FC_HW" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}
}
