package com.lanrenor.server.session;

/**
 * The API given to a web service element running in a call.
 */
public class WebservicesElementData extends ElementAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public WebservicesElementData(ControllerData data)
	{
		super(data);
	}

	/**
	 * Gets the name of the element the call is in.
	 * 
	 * @return The current element's name
	 */
	public String getCurrentElement()
	{
		return mData.getCurrentElement();
	}

	/**
	 * Gets the name of the application the call is in.
	 * 
	 * @return The application name
	 */
	public String getApplicationName()
	{
		return mData.getApplicationName();
	}
}
