package com.lanrenor.server.voiceElement.internal;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.Controller;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.voiceElement.ActionElementBase;

import java.util.Arrays;
import java.util.Map;

/**
 * Starts an application called as a subdialog: stores the parameters the
 * calling application passed (the parameters of the call's first request that
 * are not call parameters) as element data. Exit state "done".
 **/
public class DefaultSubdialogStartElement extends ActionElementBase implements InternalElement
{
	/**
	 * Stores every parameter the calling application passed as element data.
	 */
	public void doAction(String name, ActionElementData data) throws LanrenorException
	{
		storeParameters(data, null);
	}

	/**
	 * Stores the parameters the calling application passed as element data.
	 * 
	 * @param data the element's access to the call
	 * @param names the parameters to store, null for all of them
	 * @throws LanrenorException when an element data can't be stored
	 */
	@SuppressWarnings("unchecked")
	static void storeParameters(ActionElementData data, String[] names) throws LanrenorException
	{
		ControllerData cd = ControllerData.get(data);
		Map<String, String> parameters =
				(Map<String, String>) cd.getHttpSession().getAttribute(Controller.CALL_PARAMETERS);
		if (parameters == null)
		{
			return;
		}
		for (String parameter : names == null ? parameters.keySet() : Arrays.asList(names))
		{
			if (parameters.containsKey(parameter))
			{
				cd.setElementData(parameter, parameters.get(parameter));
			}
		}
	}
}
