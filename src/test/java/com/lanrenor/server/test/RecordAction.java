package com.lanrenor.server.test;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.voiceElement.ActionElementBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test action: keeps the exit states of the call so far ("exits", comma separated),
 * the element data of the elements it visited ("element.name") and the session data
 * ("session.name").
 */
public class RecordAction extends ActionElementBase
{
	/** The data of the last call that ran this action. */
	public static final Map<String, String> DATA = new ConcurrentHashMap<String, String>();

	public void doAction(String name, ActionElementData data) throws LanrenorException
	{
		ControllerData cd = ControllerData.get(data);
		DATA.put("exits", String.join(",", cd.getExitStateHistory()));
		for (String element : cd.getElementHistory())
		{
			for (Map.Entry<String, String> e : cd.getAllElementData(element).entrySet())
			{
				DATA.put(element + "." + e.getKey(), e.getValue());
			}
		}
		for (Map.Entry<String, Object> e : cd.getAllSessionData().entrySet())
		{
			DATA.put("session." + e.getKey(), String.valueOf(e.getValue()));
		}
	}
}
