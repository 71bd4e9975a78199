package com.lanrenor.server.session;

/**
 * The API given to a voice element running in a call.
 */
public class VoiceElementData extends ElementAPI
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the API object for a call.
	 * 
	 * @param data The data of the call
	 */
	public VoiceElementData(ControllerData data)
	{
		super(data);
	}
}
