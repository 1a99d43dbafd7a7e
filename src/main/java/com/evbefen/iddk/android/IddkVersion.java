package com.evbefen.iddk.android;

/**
 * SDK version 3.4.1, given as major, minor and revision. Any class that implements this interface
 * inherits these constants.
 */
public interface IddkVersion {

	/**
	 * The major version of <b>IDDK</b>.
	 */
	public static final int IDDK_SDK_MAJOR_VER = 3;

	/**
	 * The minor version of <b>IDDK</b>.
	 */
	public static final int IDDK_SDK_MINOR_VER = 4;

	/**
	 * The revision of the <b>IDDK</b>.
	 */
	public static final int IDDK_SDK_REVISION = 1 ;

}
