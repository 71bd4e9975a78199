/*
 * A global logger that appends to the static SEEN list: one line when initialised, then one line
 * for each admin-action or system-error event.
 */
package com.lanrenor.server.test;

import com.lanrenor.server.global.LoggerGlobalAPI;
import com.lanrenor.server.logger.GlobalLoggerBase;
import com.lanrenor.server.logger.LoggerEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Global logger of the logger tests: keeps "init configFileExists logsFolderExists" and "id data" lines.
 */
public class GlobalRecorder extends GlobalLoggerBase
{
	/** The lines, in order. */
	public static final List<String> SEEN = new CopyOnWriteArrayList<String>();

	public void init(String name, File configFile, LoggerGlobalAPI api)
	{
		super.init(name, configFile, api);
		// This is added after super.init and records as booleans whether the configuration path is
		// a file and the logs path a directory, for example "init true true".
		SEEN.add("init " + getConfigFile().isFile() + " " + getLogsDirectory().isDirectory());
	}

	public Set<String> getEventsListeningFor()
	{
		// Only these two global event ids are delivered to log.
		return new HashSet<String>(Arrays.asList("global_admin_action", "global_system_error"));
	}

	public void log(LoggerEvent event)
	{
		SEEN.add(event.getId() + " " + event.getData());
	}
}
