package com.lanrenor.server.logger;

import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.global.LoggerApplicationAPI;
import com.lanrenor.server.session.LoggerAPI;

import java.io.File;
import java.util.Set;

/**
 * The base of application loggers.  settings.xml names a logger instance and
 * its class; the server creates one object per instance with the public
 * no-arg constructor, calls init(), then log() for every event whose id
 * getEventsListeningFor() contains, and destroy() when the application
 * revision ends.  Events are delivered in the thread of the call; a logger
 * whose instance has enforce_order gets them one at a time.
 */
public abstract class ApplicationLoggerBase
{
	private String mInstanceName;
	private boolean mEnforceOrder;
	private String mApplicationName;

	/**
	 * Initializes the logger.  Subclasses that override it call super.init(...).
	 * 
	 * @param name         The instance name of the logger
	 * @param enforceOrder True if the logger gets its events one at a time
	 * @param configFile   The logger's configuration file (null if none)
	 * @param appName      The application's name
	 * @param api          The API for this logger
	 */
	public void init(String name, boolean enforceOrder, File configFile, String appName,
			LoggerApplicationAPI api)
	{
		mInstanceName = name;
		mEnforceOrder = enforceOrder;
		mApplicationName = appName;
	}

	/**
	 * Called when the application revision ends.  Does nothing by default.
	 * 
	 * @param api The API for this logger
	 */
	public void destroy(LoggerApplicationAPI api)
	{
	}

	/**
	 * @return The ids of the events this logger wants (see EventFactory)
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
	 * @return True if the logger gets its events one at a time
	 */
	protected boolean isEnforcingOrder()
	{
		return mEnforceOrder;
	}

	/**
	 * @return The logger's own logs folder, <code>&lt;app&gt;/logs/&lt;instance name&gt;/</code>
	 *         (the server creates it before init())
	 */
	protected File getLogsDirectory()
	{
		return new File(DirectoryStructure.getInstance().getApplicationLoggerFileDirectory(
				mApplicationName, mInstanceName));
	}

	/**
	 * Gets this logger's API for the call of an event.  The logger reaches the
	 * call with <code>ControllerData.get(api)</code>, e.g. to keep scratch data
	 * for the rest of the call (<code>setLoggerScratchData(getInstanceName(), ...)</code>).
	 * 
	 * @param event An event this logger was given
	 * @return The API, null for events outside a call
	 */
	protected LoggerAPI getLoggerAPI(LoggerEvent event)
	{
		return event.mCall == null ? null : event.mCall.getLoggerAPI(mInstanceName);
	}
}
