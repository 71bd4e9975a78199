package com.lanrenor.server.session.user;

import java.util.ArrayList;

/**
 * A query on the users of a user management database (UserAPI.getUsers and
 * getNumUsers). Every constraint starts as the wildcard; a user matches when
 * it has every value set, every phone number added and its creation and
 * modification times fall in the ranges set.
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

	/**
	 * Restricts the users to the one with the uid.
	 *
	 * @param uid the uid
	 */
	public void setUidConstraint(Integer uid)
	{
		this.uid = uid;
	}

	/**
	 * Restricts the users to those with the external uid.
	 *
	 * @param externalUid the external uid
	 */
	public void setExternalUidConstraint(String externalUid)
	{
		this.externalUid = externalUid;
	}

	/**
	 * Restricts the users to those with the account number.
	 *
	 * @param accountNumber the account number
	 */
	public void setAccountNumberConstraint(String accountNumber)
	{
		this.accountNumber = accountNumber;
	}

	/**
	 * Restricts the users to those with the pin.
	 *
	 * @param pin the pin
	 */
	public void setPinConstraint(String pin)
	{
		this.pin = pin;
	}

	/**
	 * Restricts the users to those with the name.
	 *
	 * @param name the name
	 */
	public void setNameConstraint(String name)
	{
		this.name = name;
	}

	/**
	 * Restricts the users to those with the birthday.
	 *
	 * @param birthday the birthday
	 */
	public void setBirthdayConstraint(String birthday)
	{
		this.birthday = birthday;
	}

	/**
	 * Restricts the users to those with the zipcode.
	 *
	 * @param zipcode the zipcode
	 */
	public void setZipcodeConstraint(String zipcode)
	{
		this.zipcode = zipcode;
	}

	/**
	 * Restricts the users to those of the gender.
	 *
	 * @param gender the gender
	 */
	public void setGenderConstraint(String gender)
	{
		this.gender = gender;
	}

	/**
	 * Restricts the users to those with the social security number.
	 *
	 * @param socialSecurity the social security number
	 */
	public void setSocialSecurityConstraint(String socialSecurity)
	{
		this.socialSecurity = socialSecurity;
	}

	/**
	 * Restricts the users to those of the country.
	 *
	 * @param country the country
	 */
	public void setCountryConstraint(String country)
	{
		this.country = country;
	}

	/**
	 * Restricts the users to those of the language.
	 *
	 * @param language the language
	 */
	public void setLanguageConstraint(String language)
	{
		this.language = language;
	}

	/**
	 * Restricts the users to those with the custom1 value.
	 *
	 * @param custom1 the custom1 value
	 */
	public void setCustom1Constraint(String custom1)
	{
		this.custom1 = custom1;
	}

	/**
	 * Restricts the users to those with the custom2 value.
	 *
	 * @param custom2 the custom2 value
	 */
	public void setCustom2Constraint(String custom2)
	{
		this.custom2 = custom2;
	}

	/**
	 * Restricts the users to those with the custom3 value.
	 *
	 * @param custom3 the custom3 value
	 */
	public void setCustom3Constraint(String custom3)
	{
		this.custom3 = custom3;
	}

	/**
	 * Restricts the users to those with the custom4 value.
	 *
	 * @param custom4 the custom4 value
	 */
	public void setCustom4Constraint(String custom4)
	{
		this.custom4 = custom4;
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
