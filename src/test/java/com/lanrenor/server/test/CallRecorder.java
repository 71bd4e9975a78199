package com.lanrenor.server.test;

import com.lanrenor.server.logger.ApplicationLoggerBase;
import com.lanrenor.server.logger.LoggerEvent;
import com.lanrenor.server.proxy.EndCallInterface;
import com.lanrenor.server.proxy.StartCallInterface;
import com.lanrenor.server.session.CallEndAPI;
import com.lanrenor.server.session.CallStartAPI;
import com.lanrenor.server.session.ControllerData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logger, on start call and on end call class of the call and web service tests: keeps what it
 * sees as lines "event-id element data".
 */
public class CallRecorder extends ApplicationLoggerBase implements StartCallInterface, EndCallInterface
{
	/** The lines, in order. */
	public static final List<String> SEEN = new CopyOnWriteArrayList<String>();

	public Set<String> getEventsListeningFor()
	{
		// A new set on each call. end_call is not in it, so the end of a call shows up only
		// through onEndCall.
		return new HashSet<String>(Arrays.asList("start_call", "element_enter", "element_exit", "element_data",
				"element_flag", "custom", "warning", "vxml_session_timeout", "java_api_error"));
	}

	public void log(LoggerEvent event)
	{
		// For events outside an element the element name prints as "null".
		SEEN.add(event.getId() + " " + event.getElementName() + " " + event.getData());
	}

	public void onStartCall(CallStartAPI api)
	{
		// Records the HTTP session id so a test can tell which session started.
		SEEN.add("onStartCall " + ControllerData.get(api).getHttpSessionId());
	}

	public void onEndCall(CallEndAPI api)
	{
		ControllerData cd = ControllerData.get(api);
		SEEN.add("onEndCall " + cd.getHowCallEnded() + " " + cd.getCallResult() + " "
				+ cd.getExitStateHistory());
	}
}
