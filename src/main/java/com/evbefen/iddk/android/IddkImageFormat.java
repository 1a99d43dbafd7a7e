package com.evbefen.iddk.android;

/**
 *  The IddkImageFormat flags are used to specify the image format type used in the library API calls.
 *  The default value is defined as {@link #IDDK_IFORMAT_MONO_RAW} and can be changed if needed.
 *  
 */

public class IddkImageFormat extends IddkValue
{
	private static final long serialVersionUID = 1360826667806852929L;


	/**
	 * monochrome iris image in raw format.
	 */

	public final static int	IDDK_IFORMAT_MONO_RAW             			= 0x0002;

	/**
	 *  monochrome iris image in jpeg format
	 */
	public final static int	IDDK_IFORMAT_MONO_JPEG             			= 0x0006;

	/**
	 *  monochrome iris image in jpeg 2000 format
	 */
	public final static int	IDDK_IFORMAT_MONO_JPEG2000               	= 0x000A;
	/**
	 *  monochrome iris image in PNG format
	 */
	public final static int	    IDDK_IFORMAT_MONO_PNG             			= 0x000E;
	
	/**
	 * monochrome iris image in EvbeFen RAW format.
	 * 
	 */
	public final static int	    IDDK_IFORMAT_EVBEFEN_RAW             		= 0x0082;

	/**
	 * monochrome iris image in EvbeFen Jpeg2000 format.
	 */
	public final static int	    IDDK_IFORMAT_EVBEFEN_JPEG2000			  	= 0x008A;

	 /**
	  * Lists every accepted format; a new IDDK_IFORMAT_ constant must be added here and to
	  * toString, or setValue rejects it and toString prints "Invalid value".
	  */
	 private int[] usableIndex = {
			 IDDK_IFORMAT_MONO_RAW, 
			 IDDK_IFORMAT_MONO_JPEG,
			 IDDK_IFORMAT_MONO_JPEG2000,
			 IDDK_IFORMAT_MONO_PNG,
			 IDDK_IFORMAT_EVBEFEN_RAW,
			 IDDK_IFORMAT_EVBEFEN_JPEG2000
			 };
	

	/**
	 * Create a new object with the default value {@link #IDDK_IFORMAT_MONO_RAW}.
	 */
	public IddkImageFormat()
	{
		value = IDDK_IFORMAT_MONO_RAW;
	}

	/**
	 * Create a new object with the specified default value.
	 * The parameter is a constant starting with IDDK_IFORMAT_ which must have an existing value.
	 */

	public IddkImageFormat(int argValue)
	{
		super();
		try
		{
			// When the check fails the exception is printed and swallowed, so value stays as the
			// superclass constructor left it and the caller gets no error.
			isIndexUsable(usableIndex, argValue , "IddkImageFormat invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Set the value of the specified object.
	 * The parameter is a constant starting with IDDK_IFORMAT_ which must have an existing value.
	 */
	public void setValue( int argValue)
	{
		try
		{
			// A rejected value only prints a stack trace; the earlier value is kept and the caller
			// is not told.
			isIndexUsable(usableIndex, argValue , "IddkImageFormat invalid value !");
			this.value = argValue;
		}
		catch(IddkException e)
		{
			e.printStackTrace();
		}
	}


	public String toString()
	{
		  // Maps the held code back to its constant name; codes not in the switch give "Invalid
		  // value".
		  String name = "Invalid value";
		 
		  switch (value)
		  {
		     case IDDK_IFORMAT_MONO_RAW            	: name = "IDDK_IFORMAT_MONO_RAW" ; break;
		     case IDDK_IFORMAT_MONO_JPEG            : name = "IDDK_IFORMAT_MONO_JPEG" ; break;
		     case IDDK_IFORMAT_MONO_JPEG2000       	: name = "IDDK_IFORMAT_MONO_JPEG2000" ; break;
		     case IDDK_IFORMAT_MONO_PNG      		: name = "IDDK_IFORMAT_MONO_PNG" ; break;
		     case IDDK_IFORMAT_EVBEFEN_RAW          : name = "IDDK_IFORMAT_EVBEFEN_RAW" ; break;
		     case IDDK_IFORMAT_EVBEFEN_JPEG2000     : name = "IDDK_IFORMAT_EVBEFEN_JPEG2000" ; break;
		     default: name = "Invalid value" ; break;
		  }

	      return name;
	}

}
