package com.lanrenor.server.session;

/**
 * An API object bound to one call.  Element and user code reaches the call
 * with <code>ControllerData.get(api)</code>.
 */
public class ComponentAPI extends APIBase
{
	private static final long serialVersionUID = 1L;

	/** The data of the call this API object works on. */
	protected ControllerData mData;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public ComponentAPI(ControllerData data)
	{
		mData = data;
	}
}
