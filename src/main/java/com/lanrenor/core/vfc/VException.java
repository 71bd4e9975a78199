package com.lanrenor.core.vfc;

/**
 * An error in building VoiceXML.
 */
public class VException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 * 
	 * @param message The error message
	 */
	public VException(String message)
	{
		super(message);
	}
}
