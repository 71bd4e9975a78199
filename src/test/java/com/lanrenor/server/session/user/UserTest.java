/*
 * Checks User's format validation. Each case starts from a new, all-null User. assertRejected
 * applies one change and expects a UserException carrying the given code.
 */
package com.lanrenor.server.session.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * User's field validation: each rejected format gives its own UserException
 * code, and well formed values are accepted.
 */
public class UserTest
{
	private interface Change
	{
		void apply(User u) throws UserException;
	}

	private static User newUser() throws UserException
	{
		// Eleven null arguments are accepted. The last argument is a string array that is
		// validated like addPhoneNumber, which is why it gets code 11.
		return new User(null, null, null, null, null, null, null, null, null, null, null);
	}

	private static void assertRejected(int code, Change change) throws UserException
	{
		try
		{
			change.apply(newUser());
			// fail throws an AssertionError, not a UserException, so it escapes the catch below
			// and the test fails when a value is accepted.
			fail("the value was accepted");
		}
		catch (UserException e)
		{
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void acceptsWellFormedValues() throws UserException
	{
		User u = newUser();
		u.setBirthday("19991231");
		u.setPin("0042");
		u.setSocialSecurity("123456789");
		u.setZipcode("SW1A1AA");
		u.setGender("female");
		u.addPhoneNumber("15550101234");
	}

	@Test
	public void rejectsEachBadFormatWithItsCode() throws UserException
	{
		assertRejected(6, u -> u.setPin("12a4"));
		assertRejected(7, u -> u.setBirthday("31/12/1999"));
		assertRejected(8, u -> u.setZipcode("12345-6789"));
		assertRejected(9, u -> u.setGender("Male"));
		assertRejected(10, u -> u.setSocialSecurity("123-45-6789"));
		assertRejected(11, u -> u.addPhoneNumber("555-0101"));
		// A null phone number is rejected with the same code 11 as a malformed one.
		assertRejected(11, u -> u.addPhoneNumber(null));
		assertRejected(11, u -> new User(null, null, null, null, null, null, null, null, null, null,
			new String[] { "call me" }));
	}
}
