/*
 * Wraps a power-management mode code and accepts only the three listed constants. The int
 * constructor and setValue run the same check against usableIndex and catch its IddkException,
 * printing the stack trace. A rejected value is never assigned, so value keeps what it held and
 * the caller sees no error.
 */
package com.evbefen.iddk.android;

public class IddkSleepCode extends IddkValue
{

	private static final long serialVersionUID = -5085288565645706092L;

	public final static int IDDK_PM_STANDBY              = 0x00000001;
	public final static int IDDK_PM_SLEEP                = 0x00000002;
	public final static int IDDK_PM_DEEPSLEEP            = 0x00000004;
	/**
	 * Instance initializers run before the constructor body, so this array is ready when
	 * IddkSleepCode(int) checks against it.
	 */
	private int[] usableIndex = {IDDK_PM_STANDBY, IDDK_PM_SLEEP, IDDK_PM_DEEPSLEEP};


	public IddkSleepCode()
	{
		this.value = IDDK_PM_STANDBY;
	}

	public IddkSleepCode(int value)
	{
		try {
			isIndexUsable(usableIndex, value, "IddkEyeSubtype invalid value !");
			this.value = value;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setValue(int value)
	{
		try {
			isIndexUsable(usableIndex, value, "IddkEyeSubtype invalid value !");
			this.value = value;
		} catch (IddkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String str;
		switch(this.value){
		case IDDK_PM_STANDBY:
			str = "IDDK_PM_STANDBY";
			break;
		case IDDK_PM_SLEEP:
			str = "IDDK_PM_SLEEP";
			break;
		case IDDK_PM_DEEPSLEEP:
			str = "IDDK_PM_DEEPSLEEP";
			break;
		default:
			str = "Invalid value";
			break;
		}
		return str;
	}
}
