package com.lanrenor.server.session;

/**
 * The API given to an application logger for one call.
 */
public class LoggerAPI extends ComponentAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a logger and a call.
	 * 
	 * @param data       The data of the call
	 * @param loggerName The instance name of the logger
	 */
	public LoggerAPI(ControllerData data, String loggerName)
	{
		super(data);
	}
}
