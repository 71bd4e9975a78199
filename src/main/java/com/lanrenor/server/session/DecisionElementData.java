package com.lanrenor.server.session;

/**
 * The API given to a decision element running in a call.
 */
public class DecisionElementData extends ElementAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public DecisionElementData(ControllerData data)
	{
		super(data);
	}
}
