/*
 * Wraps a system role code limited to the three role constants, with the no-argument constructor
 * choosing IDDK_SYS_ROLE_ADMIN. The int constructor and setValue both check the value against
 * usableIndex and catch the IddkException, so a rejected value leaves the field unchanged. Callers
 * get only a printed stack trace, not an exception.
 */
package com.evbefen.iddk.android;

public class IddkSystemRole extends IddkValue
{
	private static final long serialVersionUID = -1269087771872819603L;
	public final static int IDDK_SYS_ROLE_ADMIN          = 0x0000;
	public final static int IDDK_SYS_ROLE_SUPERUSER      = 0x0001;
	public final static int IDDK_SYS_ROLE_USER           = 0x0002;
	private int[] usableIndex = {IDDK_SYS_ROLE_ADMIN, IDDK_SYS_ROLE_SUPERUSER, IDDK_SYS_ROLE_USER};


	public IddkSystemRole()
	{
		this.value = IDDK_SYS_ROLE_ADMIN;
	}

	public IddkSystemRole(int value)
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
		case IDDK_SYS_ROLE_ADMIN:
			str = "IDDK_SYS_ROLE_ADMIN";
			break;
		case IDDK_SYS_ROLE_SUPERUSER:
			str = "IDDK_SYS_ROLE_SUPERUSER";
			break;
		case IDDK_SYS_ROLE_USER:
			str = "IDDK_SYS_ROLE_USER";
			break;
		// Any code outside the three roles, such as 3, ends up here.
		default:
			str = "Invalid value";
			break;
		}
		return str;
	}
}
