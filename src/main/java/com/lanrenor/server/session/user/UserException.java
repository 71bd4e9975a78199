package com.lanrenor.server.session.user;

import com.lanrenor.server.LanrenorException;

/**
 * Thrown by the user management API. Each kind of problem has its own code:
 * <ul>
 * <li>1: the user management database could not be used</li>
 * <li>4: no user, or an unknown or missing user ID</li>
 * <li>5: an invalid application name</li>
 * <li>6: a pin that is not only digits</li>
 * <li>7: a birthday not formatted as YYYYMMDD</li>
 * <li>8: a zipcode that is not only letters and digits</li>
 * <li>9: a gender other than male or female</li>
 * <li>10: a social security number that is not only digits</li>
 * <li>11: a missing phone number, or one that is not only digits</li>
 * <li>12: a call record flag without a name or time</li>
 * <li>14: the application has no user management database</li>
 * <li>15: a missing query</li>
 * </ul>
 */
public class UserException extends LanrenorException
{
	private final int code;

	/**
	 * @param msg what went wrong
	 * @param code the kind of problem (see the class description)
	 * @throws LanrenorException declared for the callers, which build the
	 * exception inside a try block
	 */
	public UserException(String msg, int code) throws LanrenorException
	{
		super(msg);
		this.code = code;
	}

	/**
	 * @return the kind of problem (see the class description)
	 */
	public int getCode()
	{
		return code;
	}
}
