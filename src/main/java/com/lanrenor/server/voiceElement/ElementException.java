package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;

/**
 * Thrown when an element, its definition or its configuration is in error.
 */
public class ElementException extends LanrenorException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public ElementException(String message)
	{
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the problem that caused it
	 */
	public ElementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
