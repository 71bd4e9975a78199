package com.lanrenor.server.global;

import com.lanrenor.server.session.ComponentAPI;
import com.lanrenor.server.session.ControllerData;

/**
 * The API to work with the application a call is in.
 */
public class ApplicationAPI extends ComponentAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public ApplicationAPI(ControllerData data)
	{
		super(data);
	}
}
