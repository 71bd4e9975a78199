package com.lanrenor.server.global;

import com.lanrenor.server.controller.LanrenorServerConfiguration;

/**
 * The API given to the classes run when an application revision ends.
 */
public class ApplicationEndAPI
{
	private final LanrenorServerConfiguration mConfiguration;

	/**
	 * Creates the API object for an application revision.
	 * 
	 * @param configuration The revision ending
	 */
	public ApplicationEndAPI(LanrenorServerConfiguration configuration)
	{
		mConfiguration = configuration;
	}

	/**
	 * @return The name of the application ending
	 */
	public String getApplicationName()
	{
		return mConfiguration.getAppName();
	}

	/**
	 * @return The revision of the application ending
	 */
	public LanrenorServerConfiguration getConfiguration()
	{
		return mConfiguration;
	}
}
