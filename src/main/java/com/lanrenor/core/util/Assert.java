package com.lanrenor.core.util;

/**
 * Checks of conditions that must hold; a failed check is a programming or state error.
 */
public final class Assert {

	private Assert() {
	}

	/**
	 * Checks that a value is there.
	 *
	 * @param message the error message used when the value is null
	 * @param value the value checked
	 * @throws IllegalStateException when the value is null
	 */
	public static void assertNotNull(String message, Object value) {
		if (value == null) {
			throw new IllegalStateException(message);
		}
	}
}
