package com.lanrenor.server.test;

import com.lanrenor.server.global.LoggerApplicationAPI;
import com.lanrenor.server.logger.ApplicationLoggerBase;
import com.lanrenor.server.logger.LoggerEvent;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.LoggerAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Application logger of the logger tests: listens for the event ids its configuration file lists
 * and appends "#n id element data" (n counts the call's events in the logger's scratch data; events
 * outside a call: "id data") to events.log in its logs folder, and "destroy" when destroyed.
 */
public class EventLogger extends ApplicationLoggerBase
{
	private Set<String> ids;

	public void init(String name, boolean enforceOrder, File configFile, String appName,
			LoggerApplicationAPI api)
	{
		super.init(name, enforceOrder, configFile, appName, api);
		try
		{
			// The configuration file lists the event ids separated by any whitespace, for example
			// "start_call custom" gives two ids.
			ids = new HashSet<String>(Arrays.asList(Files.readString(configFile.toPath()).trim().split("\\s+")));
		}
		catch (IOException e)
		{
			// init cannot throw checked exceptions, so the IOException is wrapped.
			throw new UncheckedIOException(e);
		}
	}

	public void destroy(LoggerApplicationAPI api)
	{
		write("destroy");
	}

	public Set<String> getEventsListeningFor()
	{
		return ids;
	}

	public void log(LoggerEvent event)
	{
		LoggerAPI api = getLoggerAPI(event);
		// No LoggerAPI means the event happened outside a call, such as an admin error, so no
		// counter is kept.
		if (api == null)
		{
			write(event.getId() + " " + event.getData());
			return;
		}
		ControllerData cd = ControllerData.get(api);
		// The counter sits in the call's scratch data under this instance's name, so it restarts
		// at 1 for each call and is not shared with other instances. For example, the fourth event
		// of a call is written as "#4".
		Integer n = (Integer) cd.getLoggerScratchData(getInstanceName(), "n");
		n = n == null ? 1 : n + 1;
		cd.setLoggerScratchData(getInstanceName(), "n", n);
		write("#" + n + " " + event.getId() + " " + event.getElementName() + " " + event.getData());
	}

	private void write(String line)
	{
		// Opened in append mode on every write. The file is created by the first write.
		try (FileWriter out = new FileWriter(new File(getLogsDirectory(), "events.log"), true))
		{
			// Line breaks and the whitespace around them become one space, so each event stays on
			// one line. For example, "a\n  b" becomes "a b".
			out.write(line.replaceAll("\\s*\\R\\s*", " ") + "\n");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
