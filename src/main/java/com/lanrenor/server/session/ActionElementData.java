package com.lanrenor.server.session;

/**
 * The API given to an action element running in a call.
 */
public class ActionElementData extends ElementAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public ActionElementData(ControllerData data)
	{
		super(data);
	}
}
