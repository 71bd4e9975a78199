package com.lanrenor.server;

/**
 * The checked exception of the server: thrown when an application, a call or an element cannot go on.
 */
public class LanrenorException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public LanrenorException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the problem that caused it
	 */
	public LanrenorException(String message, Throwable cause) {
		super(message, cause);
	}
}
