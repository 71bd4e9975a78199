package com.lanrenor.server.session;

/**
 * The API given to the element currently running in a call.
 */
public class ElementAPI extends ComponentAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public ElementAPI(ControllerData data)
	{
		super(data);
	}
}
