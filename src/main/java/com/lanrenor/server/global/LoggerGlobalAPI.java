package com.lanrenor.server.global;

/**
 * The API given to a global logger when it is initialized and destroyed.
 */
public class LoggerGlobalAPI
{
	private final String mLoggerName;

	/**
	 * Creates the API object for a global logger.
	 * 
	 * @param loggerName The instance name of the logger
	 */
	public LoggerGlobalAPI(String loggerName)
	{
		mLoggerName = loggerName;
	}

	/**
	 * @return The instance name of the logger
	 */
	public String getLoggerName()
	{
		return mLoggerName;
	}
}
