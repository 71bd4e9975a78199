package com.lanrenor.server.session.user;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The users whose phone numbers include a caller's ANI (UserAPI.getUserByAni).
 */
public class UserByAni implements Serializable
{
	private final ArrayList<User> users;

	/**
	 * @param users the users found (none: an empty list)
	 */
	public UserByAni(ArrayList<User> users)
	{
		this.users = users;
	}

	/**
	 * @return the users found (empty if none)
	 */
	public ArrayList<User> getUsers()
	{
		return users;
	}
}
