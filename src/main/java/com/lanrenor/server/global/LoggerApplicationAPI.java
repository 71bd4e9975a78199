package com.lanrenor.server.global;

import com.lanrenor.server.controller.LanrenorServerConfiguration;

/**
 * The API given to an application logger when it is initialized and
 * destroyed.
 */
public class LoggerApplicationAPI
{
	private final String mAppName;
	private final LanrenorServerConfiguration mConfiguration;
	private final String mLoggerName;

	/**
	 * Creates the API object for a logger of the loaded revision of an
	 * application.
	 * 
	 * @param appName    The application's name
	 * @param loggerName The instance name of the logger
	 */
	public LoggerApplicationAPI(String appName, String loggerName)
	{
		mAppName = appName;
		mConfiguration = LanrenorServerConfiguration.get(appName);
		mLoggerName = loggerName;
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
		mConfiguration = configuration;
		mLoggerName = loggerName;
	}

	/**
	 * @return The application's name
	 */
	public String getApplicationName()
	{
		return mAppName;
	}

	/**
	 * @return The application revision the logger belongs to (null when the
	 *         application was not loaded when this object was made)
	 */
	public LanrenorServerConfiguration getConfiguration()
	{
		return mConfiguration;
	}

	/**
	 * @return The instance name of the logger
	 */
	public String getLoggerName()
	{
		return mLoggerName;
	}
}
