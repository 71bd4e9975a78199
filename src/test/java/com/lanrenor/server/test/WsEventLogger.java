package com.lanrenor.server.test;

import com.lanrenor.server.logger.ApplicationLoggerBase;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.logger.LoggerEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Test logger: keeps the java_api_error events it gets.
 */
public class WsEventLogger extends ApplicationLoggerBase
{
	/** The events logged, in order. */
	public static final List<LoggerEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggerEvent>());

	public Set<String> getEventsListeningFor()
	{
		return Collections.singleton(EventFactory.JAVA_API_ERROR);
	}

	public void log(LoggerEvent event)
	{
		EVENTS.add(event);
	}
}
