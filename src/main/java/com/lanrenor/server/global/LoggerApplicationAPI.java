package com.lanrenor.server.global;

import com.lanrenor.server.controller.LanrenorServerConfiguration;

/**
 * The API given to an application logger when it is initialized and
 * destroyed.
 */
public class LoggerApplicationAPI
{
	private final String mAppName;

	/**
	 * Creates the API object for a logger of an application being loaded.
	 * 
	 * @param appName    The application's name
	 * @param loggerName The instance name of the logger
	 */
	public LoggerApplicationAPI(String appName, String loggerName)
	{
		mAppName = appName;
	}

	/**
	 * Creates the API object for a logger of an application revision.
	 * 
	 * @param configuration The application revision
	 * @param loggerName    The instance name of the logger
	 */
	public LoggerApplicationAPI(LanrenorServerConfiguration configuration, String loggerName)
	{
		mAppName = configuration.getAppName();
	}

	/**
	 * @return The application's name
	 */
	public String getApplicationName()
	{
		return mAppName;
	}
}
