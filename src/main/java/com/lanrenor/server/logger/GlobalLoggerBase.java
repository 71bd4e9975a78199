package com.lanrenor.server.logger;

import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.global.LoggerGlobalAPI;

import java.io.File;
import java.util.Set;

/**
 * The base of global loggers.  global_config.xml names a logger instance
 * and its class; the server creates one object per instance with the public
 * no-arg constructor, calls init() at start-up, then log() for every global
 * event whose id getEventsListeningFor() contains, and destroy() when the
 * server stops.
 */
public abstract class GlobalLoggerBase
{
	private String mInstanceName;
	private File mConfigFile;

	/**
	 * Initializes the logger.  Subclasses that override it call super.init(...).
	 * 
	 * @param name       The instance name of the logger
	 * @param configFile The logger's configuration file (null if none)
	 * @param api        The API for this logger
	 */
	public void init(String name, File configFile, LoggerGlobalAPI api)
	{
		mInstanceName = name;
		mConfigFile = configFile;
	}

	/**
	 * Called when the server stops.  Does nothing by default.
	 * 
	 * @param api The API for this logger
	 */
	public void destroy(LoggerGlobalAPI api)
	{
	}

	/**
	 * @return The ids of the global events this logger wants (see EventFactory)
	 */
	public abstract Set<String> getEventsListeningFor();

	/**
	 * Logs an event.
	 * 
	 * @param event The event
	 */
	public abstract void log(LoggerEvent event);

	/**
	 * @return The instance name of the logger
	 */
	protected String getInstanceName()
	{
		return mInstanceName;
	}

	/**
	 * @return The logger's configuration file, null if it has none
	 */
	protected File getConfigFile()
	{
		return mConfigFile;
	}

	/**
	 * @return The logger's own logs folder, <code>&lt;home&gt;/logs/&lt;instance name&gt;/</code>
	 *         (the server creates it before init())
	 */
	protected File getLogsDirectory()
	{
		return new File(DirectoryStructure.getInstance().getGlobalLoggerLogsDirectory(mInstanceName));
	}
}
