/*
 * Runs a named web service for a voice element by looking up that service's settings in the
 * application's configuration, building a dispatcher from them and returning the dispatcher's
 * result string.
 */
package com.lanrenor.server.webservices;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.WebservicesElementData;
import com.lanrenor.server.voiceElement.LanrenorElement;
import com.lanrenor.server.voiceElement.WebservicesElementBase;

public class WebservicesElement extends WebservicesElementBase implements LanrenorElement                                       
{

	public static final String EXIT_DONE = "done";
	public static final String EXIT_ERROR = "error";
	public static final String EXIT_FAULT = "fault";

	/**
	 * Responsible for retrieving the elements config file, initiating 
	 * service dispatcher, and using the dispatcher to invoke the service.
	 * 
	 * @see com.lanrenor.server.voiceElement.WebservicesElementBase#invokeService(java.lang.String, com.lanrenor.server.session.WebservicesElementData)
	 */
	@Override
	public String invokeService(String name, WebservicesElementData webservicesData)
	throws LanrenorException
	{
		// Lookup is two-step: the application name carried in the session data selects the server
		// configuration, then the element's name selects the service entry within it.
		ServicesConfiguration config = LanrenorServerConfiguration.get(webservicesData.getApplicationName())
		.getWebservicesConfguration(name);

		// A dispatcher is requested on every call, bound to this call's session data.
		ServicesDispatcher dispatcher = config.createDispatcher(webservicesData);

		// The dispatcher's result is passed back unchanged.
		return dispatcher.invoke();
	}
}
