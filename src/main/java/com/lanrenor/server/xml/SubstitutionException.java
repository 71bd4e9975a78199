package com.lanrenor.server.xml;

import com.lanrenor.server.LanrenorException;

/**
 * Thrown when a substitution definition or a substitution string is in error, or when a
 * substitution cannot be evaluated.
 */
public class SubstitutionException extends LanrenorException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public SubstitutionException(String message) {
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the problem that caused it
	 */
	public SubstitutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
