package com.lanrenor.server;

/**
 * Thrown when a thread works on a call session that another thread owns now.
 */
public class MultipleThreadException extends LanrenorException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public MultipleThreadException(String message) {
		super(message);
	}
}
