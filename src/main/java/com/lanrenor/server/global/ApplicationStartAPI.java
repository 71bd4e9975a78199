package com.lanrenor.server.global;

/**
 * The API given to the classes run when an application starts.
 */
public class ApplicationStartAPI
{
	private final String mAppName;

	/**
	 * Creates the API object for an application.
	 * 
	 * @param appName The name of the application starting
	 */
	public ApplicationStartAPI(String appName)
	{
		mAppName = appName;
	}

	/**
	 * @return The name of the application starting
	 */
	public String getApplicationName()
	{
		return mAppName;
	}
}
