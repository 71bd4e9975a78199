package com.lanrenor.server.logger;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.WebservicesElementData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Builds the logger events and hands them to the loggers listening for them.
 * Delivery is synchronous, in the calling thread; a logger whose instance has
 * enforce_order, and every global logger, gets its events one at a time.  An
 * application logger that fails to log an event is reported as a global
 * system error.
 * <p>
 * Events of a call go to the application loggers of the call's revision, with
 * the application name, the call's session id and the element (if any).  The
 * ids and the names in their data:
 * <ul>
 * <li><code>start_call</code>: ani, dnis, uui, iidigits, area_code, exchange,
 *     call_guid, and source_application when another application transferred the call</li>
 * <li><code>end_call</code>: how (how the call ended), result, duration (seconds)</li>
 * <li><code>element_enter</code>: no data</li>
 * <li><code>element_exit</code>: exit_state</li>
 * <li><code>element_data</code>: each logged element data name to its value</li>
 * <li><code>element_flag</code>: flag (the name of the flag, i.e. the element)</li>
 * <li><code>custom</code>: the custom name to its value</li>
 * <li><code>warning</code>: message</li>
 * <li><code>vxml_session_timeout</code>: message</li>
 * <li><code>java_api_error</code>: type, message, exception (stack trace)</li>
 * </ul>
 * Events of an application outside a call (no session id, no element):
 * <ul>
 * <li><code>admin_error</code>: type, result, message, exception (stack trace, if any)</li>
 * </ul>
 * Global events go to the global loggers (no application, session or element):
 * <ul>
 * <li><code>global_admin_action</code>: type, result</li>
 * <li><code>global_system_error</code>: message, exception (stack trace, if any);
 *     printed to System.err when no global logger listens for it</li>
 * </ul>
 */
public final class EventFactory
{
	/** Event id: a call entered the application. */
	public static final String START_CALL = "start_call";
	/** Event id: a call ended. */
	public static final String END_CALL = "end_call";
	/** Event id: a call entered an element. */
	public static final String ELEMENT_ENTER = "element_enter";
	/** Event id: a call left an element. */
	public static final String ELEMENT_EXIT = "element_exit";
	/** Event id: logged element data of an element. */
	public static final String ELEMENT_DATA = "element_data";
	/** Event id: an element set its flag. */
	public static final String ELEMENT_FLAG = "element_flag";
	/** Event id: custom data logged by the application. */
	public static final String CUSTOM = "custom";
	/** Event id: a warning about a call. */
	public static final String WARNING = "warning";
	/** Event id: a call's session timed out. */
	public static final String VXML_SESSION_TIMEOUT = "vxml_session_timeout";
	/** Event id: an error in Java code run for a call. */
	public static final String JAVA_API_ERROR = "java_api_error";
	/** Event id: an error while administering an application. */
	public static final String ADMIN_ERROR = "admin_error";
	/** Event id: an administrative action on the server. */
	public static final String GLOBAL_ADMIN_ACTION = "global_admin_action";
	/** Event id: an error of the server itself. */
	public static final String GLOBAL_SYSTEM_ERROR = "global_system_error";

	private EventFactory()
	{
	}

	/**
	 * Sends the start of a call, then marks the call as inside the application
	 * and sends the custom events cached until then.
	 * 
	 * @param cd The call
	 */
	public static void handleStartCall(ControllerData cd)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("ani", cd.getAni());
		data.put("dnis", cd.getDnis());
		data.put("uui", cd.getUui());
		data.put("iidigits", cd.getIIDigits());
		data.put("area_code", cd.getAreaCode());
		data.put("exchange", cd.getExchange());
		data.put("call_guid", cd.getCallGuid());
		if (cd.getSrcAppName() != null)
		{
			data.put("source_application", cd.getSrcAppName());
		}
		sendCallEvent(cd, START_CALL, null, null, data);
		cd.setInsideApplication(true);
		cd.purgeLogEvents();
	}

	/**
	 * Sends the end of a call, with how it ended (ControllerData.setHowCallEnded).
	 * 
	 * @param cd The call
	 */
	public static void handleEndCall(ControllerData cd)
	{
		Calendar now = Calendar.getInstance();
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("how", cd.getHowCallEnded());
		data.put("result", cd.getCallResult());
		if (cd.getStartDate() != null)
		{
			long seconds = (now.getTimeInMillis() - cd.getStartDate().getTime()) / 1000;
			data.put("duration", Long.toString(seconds));
		}
		sendCallEvent(cd, END_CALL, now, null, data);
	}

	/**
	 * Sends the entry of a call into an element.
	 * 
	 * @param cd      The call
	 * @param element The element entered
	 */
	public static void handleElementEnter(ControllerData cd, String element)
	{
		sendCallEvent(cd, ELEMENT_ENTER, null, element, new LinkedHashMap<String, String>());
	}

	/**
	 * Sends the exit of a call from an element.
	 * 
	 * @param cd        The call
	 * @param element   The element left
	 * @param exitState The element's exit state
	 */
	public static void handleElementExit(ControllerData cd, String element, String exitState)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("exit_state", exitState);
		sendCallEvent(cd, ELEMENT_EXIT, null, element, data);
	}

	/**
	 * Sends the logged element data of an element.  Nothing is sent when there
	 * is none.
	 * 
	 * @param cd      The call
	 * @param element The element
	 * @param names   The element data names
	 * @param values  Their values, in the same order
	 * @param types   Their types (ElementDataTypes), in the same order
	 */
	public static void handleElementData(ControllerData cd, String element,
			ArrayList<String> names, ArrayList<String> values, ArrayList<Integer> types)
	{
		if (names.isEmpty())
		{
			return;
		}
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.size(); i++)
		{
			data.put(names.get(i), values.get(i));
		}
		sendCallEvent(cd, ELEMENT_DATA, null, element, data);
	}

	/**
	 * Sends the flag an element set.
	 * 
	 * @param cd      The call
	 * @param element The element (the flag's name)
	 */
	public static void handleElementFlag(ControllerData cd, String element)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("flag", element);
		sendCallEvent(cd, ELEMENT_FLAG, null, element, data);
	}

	/**
	 * Logs custom data of a call.  With cache true, while the call's start has
	 * not been sent yet, the event is kept in the call until it has.
	 * 
	 * @param cd    The call
	 * @param name  The custom name
	 * @param value Its value
	 * @param cache True to keep the event until the start of the call is sent
	 */
	public static void handleCustomEvent(ControllerData cd, String name, String value,
			boolean cache)
	{
		if (cache && !cd.isCallInsideApplication())
		{
			cd.cacheLogEvent(Calendar.getInstance(), name, value);
		}
		else
		{
			sendEventToLoggers(cd, null, name, value);
		}
	}

	/**
	 * Sends a custom event of a call.
	 * 
	 * @param cd    The call
	 * @param time  When the event happened (null: now)
	 * @param name  The custom name
	 * @param value Its value
	 */
	public static void sendEventToLoggers(ControllerData cd, Calendar time, String name,
			String value)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put(name, value);
		sendCallEvent(cd, CUSTOM, time, cd.getCurrentElement(), data);
	}

	/**
	 * Sends a warning about a call.
	 * 
	 * @param cd      The call
	 * @param element The element (null if none)
	 * @param message The warning
	 */
	public static void handleWarning(ControllerData cd, String element, String message)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("message", message);
		sendCallEvent(cd, WARNING, null, element, data);
	}

	/**
	 * Sends the timeout of a call's session.
	 * 
	 * @param cd      The call
	 * @param element The element the call was in
	 * @param message The description of the timeout
	 */
	public static void handleVXMLSessionTimeout(ControllerData cd, String element, String message)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("message", message);
		sendCallEvent(cd, VXML_SESSION_TIMEOUT, null, element, data);
	}

	/**
	 * Sends an error in Java code run for a call.
	 * 
	 * @param api       The API of the element that failed
	 * @param type      The kind of error (4: a web service invocation)
	 * @param element   The element
	 * @param message   The description of the error
	 * @param exception The error
	 */
	public static void handleJavaAPIError(WebservicesElementData api, int type, String element,
			String message, LanrenorException exception)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("type", Integer.toString(type));
		data.put("message", message);
		if (exception != null)
		{
			data.put("exception", stackTrace(exception));
		}
		sendCallEvent(ControllerData.get(api), JAVA_API_ERROR, null, element, data);
	}

	/**
	 * Sends an administration error of the loaded revision of an application.
	 * 
	 * @param appName   The application
	 * @param type      The situation (1 deploy, 2 update, 6 other)
	 * @param result    The result of the action, e.g. <code>failure</code>
	 * @param message   The description of the error
	 * @param exception The error (null if none)
	 * @return false when the application is not loaded (nothing was sent), true otherwise
	 */
	public static boolean handleAdminError(String appName, int type, String result,
			String message, Throwable exception)
	{
		return handleAdminError(LanrenorServerConfiguration.get(appName), type, result, message,
				exception);
	}

	/**
	 * Sends an administration error of an application revision.
	 * 
	 * @param asc       The application revision
	 * @param type      The situation (1 deploy, 2 update, 6 other)
	 * @param result    The result of the action, e.g. <code>failure</code>
	 * @param message   The description of the error
	 * @param exception The error (null if none)
	 * @return false when the revision is null (nothing was sent), true otherwise
	 */
	public static boolean handleAdminError(LanrenorServerConfiguration asc, int type,
			String result, String message, Throwable exception)
	{
		if (asc == null)
		{
			return false;
		}
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("type", Integer.toString(type));
		data.put("result", result);
		data.put("message", message);
		if (exception != null)
		{
			data.put("exception", stackTrace(exception));
		}
		LoggerEvent event = new LoggerEvent(ADMIN_ERROR, Calendar.getInstance(), asc.getAppName(),
				null, null, data);
		deliver(asc, null, event);
		return true;
	}

	/**
	 * Sends an administrative action on the server.
	 * 
	 * @param type   The action (5: the server started)
	 * @param result The result, e.g. <code>success</code>
	 */
	public static void handleGlobalAdminAction(int type, String result)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("type", Integer.toString(type));
		data.put("result", result);
		deliverGlobal(new LoggerEvent(GLOBAL_ADMIN_ACTION, Calendar.getInstance(), null, null,
				null, data));
	}

	/**
	 * Sends an error of the server itself.  When no global logger listens for
	 * it, the error is printed to System.err.
	 * 
	 * @param message   The description of the error
	 * @param exception The error (null if none)
	 */
	public static void handleGlobalSystemError(String message, Throwable exception)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		data.put("message", message);
		if (exception != null)
		{
			data.put("exception", stackTrace(exception));
		}
		boolean delivered = deliverGlobal(new LoggerEvent(GLOBAL_SYSTEM_ERROR,
				Calendar.getInstance(), null, null, null, data));
		if (!delivered)
		{
			System.err.println(message);
			if (exception != null)
			{
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Builds an event of a call and delivers it to the loggers of the call's
	 * revision.  The events of a call are made and delivered one after the
	 * other, so that a logger sees them in the order they happened even when
	 * two threads of the call log at once.
	 * 
	 * @param time When the event happened (null: now)
	 */
	private static void sendCallEvent(ControllerData cd, String id, Calendar time,
			String element, LinkedHashMap<String, String> data)
	{
		LanrenorServerConfiguration asc = LanrenorServerConfiguration.get(cd);
		if (asc == null)
		{
			return;
		}
		synchronized (cd)
		{
			LoggerEvent event = new LoggerEvent(id, time == null ? Calendar.getInstance() : time,
					cd.getApplicationName(), cd.getSessionId(), element, data);
			event.mCall = cd;
			deliver(asc, cd, event);
		}
	}

	/**
	 * Hands an event to the application loggers of a revision listening for it.
	 * 
	 * @param cd The call (null for events outside a call)
	 */
	private static void deliver(LanrenorServerConfiguration asc, ControllerData cd,
			LoggerEvent event)
	{
		asc.incrementLoggerEvents();
		try
		{
			for (ApplicationLoggerBase logger : asc.getLoggersListeningFor(event.getId()))
			{
				String name = logger.getInstanceName();
				if (cd != null)
				{
					cd.setLoggerWorkingFlag(name);
				}
				try
				{
					if (logger.isEnforcingOrder())
					{
						synchronized (logger)
						{
							logger.log(event);
						}
					}
					else
					{
						logger.log(event);
					}
				}
				catch (Throwable t)
				{
					handleGlobalSystemError("The logger '" + name + "' of application '"
							+ asc.getAppName() + "' failed to log a " + event.getId()
							+ " event.", t);
				}
				finally
				{
					if (cd != null)
					{
						cd.unsetLoggerWorkingFlag(name);
					}
				}
			}
		}
		finally
		{
			asc.decrementLoggerEvents();
		}
	}

	/**
	 * Hands a global event to the global loggers listening for it.  A global
	 * logger that fails is skipped (there is nowhere left to report it).
	 * 
	 * @return true if at least one global logger listens for the event
	 */
	private static boolean deliverGlobal(LoggerEvent event)
	{
		ArrayList<GlobalLoggerBase> listening =
				LanrenorServerConfiguration.getGlobalLoggersListeningFor(event.getId());
		for (GlobalLoggerBase logger : listening)
		{
			try
			{
				synchronized (logger)
				{
					logger.log(event);
				}
			}
			catch (Throwable ignore)
			{
			}
		}
		return !listening.isEmpty();
	}

	/**
	 * @return The stack trace of an error as text
	 */
	private static String stackTrace(Throwable t)
	{
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
