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
	/** Event id: an error in Java code run for a call. */
	public static final String JAVA_API_ERROR = "java_api_error";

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
		LinkedHashMap<String, String> data = data("ani", cd.getAni(), "dnis", cd.getDnis(), "uui",
				cd.getUui(), "iidigits", cd.getIIDigits(), "area_code", cd.getAreaCode(), "exchange",
				cd.getExchange(), "call_guid", cd.getCallGuid());
		if (cd.getSrcAppName() != null)
		{
			data.put("source_application", cd.getSrcAppName());
		}
		sendCallEvent(cd, "start_call", null, null, data);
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
		LinkedHashMap<String, String> data = data("how", cd.getHowCallEnded(), "result",
				cd.getCallResult());
		if (cd.getStartDate() != null)
		{
			long seconds = (now.getTimeInMillis() - cd.getStartDate().getTime()) / 1000;
			data.put("duration", Long.toString(seconds));
		}
		sendCallEvent(cd, "end_call", now, null, data);
	}

	/**
	 * Sends the entry of a call into an element.
	 * 
	 * @param cd      The call
	 * @param element The element entered
	 */
	public static void handleElementEnter(ControllerData cd, String element)
	{
		sendCallEvent(cd, "element_enter", null, element, data());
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
		sendCallEvent(cd, "element_exit", null, element, data("exit_state", exitState));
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
		sendCallEvent(cd, "element_data", null, element, data);
	}

	/**
	 * Sends the flag an element set.
	 * 
	 * @param cd      The call
	 * @param element The element (the flag's name)
	 */
	public static void handleElementFlag(ControllerData cd, String element)
	{
		sendCallEvent(cd, "element_flag", null, element, data("flag", element));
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
		sendCallEvent(cd, "custom", time, cd.getCurrentElement(), data(name, value));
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
		sendCallEvent(cd, "warning", null, element, data("message", message));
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
		sendCallEvent(cd, "vxml_session_timeout", null, element, data("message", message));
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
		sendCallEvent(ControllerData.get(api), JAVA_API_ERROR, null, element, withException(
				data("type", Integer.toString(type), "message", message), exception));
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
		LoggerEvent event = new LoggerEvent("admin_error", Calendar.getInstance(), asc.getAppName(),
				null, null, withException(data("type", Integer.toString(type), "result", result,
						"message", message), exception));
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
		deliverGlobal(new LoggerEvent("global_admin_action", Calendar.getInstance(), null, null,
				null, data("type", Integer.toString(type), "result", result)));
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
		boolean delivered = deliverGlobal(new LoggerEvent("global_system_error",
				Calendar.getInstance(), null, null, null, withException(data("message", message),
						exception)));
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
	 * @return The data of an event, from names and values in turn
	 */
	private static LinkedHashMap<String, String> data(String... namesAndValues)
	{
		LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			data.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return data;
	}

	/**
	 * Adds the stack trace of an error (if any) to the data as <code>exception</code>.
	 * 
	 * @return The data
	 */
	private static LinkedHashMap<String, String> withException(LinkedHashMap<String, String> data,
			Throwable t)
	{
		if (t != null)
		{
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			data.put("exception", writer.toString());
		}
		return data;
	}
}
