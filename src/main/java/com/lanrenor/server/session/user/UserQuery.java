package com.lanrenor.server.session.user;

import java.util.ArrayList;

/**
 * A query on the users of a user management database (UserAPI.getUsers and
 * getNumUsers). Every constraint starts as the wildcard; a user matches when
 * it has every phone number added and its creation and modification times
 * fall in the ranges set.
 */
public class UserQuery extends Query
{
	private Integer uid = WILDCARD_INTEGER;
	private String externalUid = WILDCARD_STRING;
	private String accountNumber = WILDCARD_STRING;
	private String pin = WILDCARD_STRING;
	private String name = WILDCARD_STRING;
	private String birthday = WILDCARD_STRING;
	private String zipcode = WILDCARD_STRING;
	private String gender = WILDCARD_STRING;
	private String socialSecurity = WILDCARD_STRING;
	private String country = WILDCARD_STRING;
	private String language = WILDCARD_STRING;
	private String custom1 = WILDCARD_STRING;
	private String custom2 = WILDCARD_STRING;
	private String custom3 = WILDCARD_STRING;
	private String custom4 = WILDCARD_STRING;
	private TimeRange creationTimeRange = null;
	private TimeRange modifiedTimeRange = null;
	private ArrayList<String> phoneNumbers = new ArrayList<String>();

	/**
	 * Adds a phone number the users must have.
	 *
	 * @param phone the phone number
	 */
	public void addPhoneNumberConstraint(String phone)
	{
		phoneNumbers.add(phone);
	}

	/**
	 * Restricts the users to those created in the range.
	 *
	 * @param range the range, or null for any time
	 */
	public void setCreationTimeRangeConstraint(TimeRange range)
	{
		creationTimeRange = range;
	}

	/**
	 * Restricts the users to those last modified in the range.
	 *
	 * @param range the range, or null for any time
	 */
	public void setModifiedTimeRangeConstraint(TimeRange range)
	{
		modifiedTimeRange = range;
	}

	/** @return the uid constraint */
	public Integer getUidConstraint()
	{
		return uid;
	}

	/** @return the external uid constraint */
	public String getExternalUidConstraint()
	{
		return externalUid;
	}

	/** @return the account number constraint */
	public String getAccountNumberConstraint()
	{
		return accountNumber;
	}

	/** @return the pin constraint */
	public String getPinConstraint()
	{
		return pin;
	}

	/** @return the name constraint */
	public String getNameConstraint()
	{
		return name;
	}

	/** @return the birthday constraint */
	public String getBirthdayConstraint()
	{
		return birthday;
	}

	/** @return the zipcode constraint */
	public String getZipcodeConstraint()
	{
		return zipcode;
	}

	/** @return the gender constraint */
	public String getGenderConstraint()
	{
		return gender;
	}

	/** @return the social security constraint */
	public String getSocialSecurityConstraint()
	{
		return socialSecurity;
	}

	/** @return the country constraint */
	public String getCountryConstraint()
	{
		return country;
	}

	/** @return the language constraint */
	public String getLanguageConstraint()
	{
		return language;
	}

	/** @return the custom1 constraint */
	public String getCustom1Constraint()
	{
		return custom1;
	}

	/** @return the custom2 constraint */
	public String getCustom2Constraint()
	{
		return custom2;
	}

	/** @return the custom3 constraint */
	public String getCustom3Constraint()
	{
		return custom3;
	}

	/** @return the custom4 constraint */
	public String getCustom4Constraint()
	{
		return custom4;
	}

	/** @return the creation time range, or null for any time */
	public TimeRange getCreationTimeRangeConstraint()
	{
		return creationTimeRange;
	}

	/** @return the modification time range, or null for any time */
	public TimeRange getModifiedTimeRangeConstraint()
	{
		return modifiedTimeRange;
	}

	/** @return the phone numbers the users must have (empty: any) */
	public ArrayList<String> getPhoneNumberConstraints()
	{
		return phoneNumbers;
	}
}
