package com.lanrenor.server.session;

/**
 * The API given to an action running in a call.
 */
public class ActionAPI extends ElementAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public ActionAPI(ControllerData data)
	{
		super(data);
	}
}
