package com.lanrenor.server.xml;

import com.lanrenor.server.voiceElement.ElementException;

/**
 * Thrown when an element configuration cannot be read or one of its values cannot be evaluated.
 */
public class ElementConfigException extends ElementException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public ElementConfigException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the problem that caused it
	 */
	public ElementConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
