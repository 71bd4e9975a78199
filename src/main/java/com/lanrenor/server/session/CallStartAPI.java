package com.lanrenor.server.session;

/**
 * The API given to the class run at the start of a call.
 */
public class CallStartAPI extends ComponentAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public CallStartAPI(ControllerData data)
	{
		super(data);
	}
}
