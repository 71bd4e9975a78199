package com.lanrenor.server.session;

/**
 * The API given to the class run at the end of a call.
 */
public class CallEndAPI extends ComponentAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public CallEndAPI(ControllerData data)
	{
		super(data);
	}
}
