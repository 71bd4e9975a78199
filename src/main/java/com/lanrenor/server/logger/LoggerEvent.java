package com.lanrenor.server.logger;

import com.lanrenor.server.session.ControllerData;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * One event handed to the loggers.  The ids and the names in the data of
 * each event are listed in EventFactory.
 */
public class LoggerEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mId;
	private final Calendar mTime;
	private final String mApplicationName;
	private final String mSessionId;
	private final String mElementName;
	private final LinkedHashMap<String, String> mData;
	/** The call of the event (null outside a call); see ApplicationLoggerBase.getLoggerAPI. */
	transient ControllerData mCall;

	/**
	 * Creates an event.
	 * 
	 * @param id              The event id, e.g. <code>start_call</code>
	 * @param time            When the event happened
	 * @param applicationName The application (null for global events)
	 * @param sessionId       The call's session id (null outside a call)
	 * @param elementName     The element (null outside an element)
	 * @param data            The event's names and values, in order
	 */
	public LoggerEvent(String id, Calendar time, String applicationName, String sessionId,
			String elementName, LinkedHashMap<String, String> data)
	{
		mId = id;
		mTime = time;
		mApplicationName = applicationName;
		mSessionId = sessionId;
		mElementName = elementName;
		mData = data;
	}

	/**
	 * @return The event id, e.g. <code>start_call</code>
	 */
	public String getId()
	{
		return mId;
	}

	/**
	 * @return When the event happened
	 */
	public Calendar getTime()
	{
		return mTime;
	}

	/**
	 * @return The application of the event, null for global events
	 */
	public String getApplicationName()
	{
		return mApplicationName;
	}

	/**
	 * @return The session id of the call, null for events outside a call
	 */
	public String getSessionId()
	{
		return mSessionId;
	}

	/**
	 * @return The element of the event, null outside an element
	 */
	public String getElementName()
	{
		return mElementName;
	}

	/**
	 * @return The event's data: names to values, in the order they were added
	 */
	public LinkedHashMap<String, String> getData()
	{
		return mData;
	}
}
