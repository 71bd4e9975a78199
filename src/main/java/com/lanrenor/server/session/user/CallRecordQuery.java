package com.lanrenor.server.session.user;

import java.util.ArrayList;

/**
 * A query on the call records of a user management database
 * (UserAPI.getLastCallRecord, getFirstCallRecord and getNumCallRecords).
 * Every constraint starts as the wildcard; a record matches when it has every
 * value set, every flag added and its start and end times fall in the ranges set.
 */
public class CallRecordQuery extends Query
{
	private Integer callId = WILDCARD_INTEGER;
	private String source = WILDCARD_STRING;
	private Integer appId = WILDCARD_INTEGER;
	private String ani = WILDCARD_STRING;
	private String dnis = WILDCARD_STRING;
	private String uui = WILDCARD_STRING;
	private String iidigits = WILDCARD_STRING;
	private String areaCode = WILDCARD_STRING;
	private String exchange = WILDCARD_STRING;
	private Integer uid = WILDCARD_INTEGER;
	private TimeRange callStartTimeRange = null;
	private TimeRange callEndTimeRange = null;
	private ArrayList<String> flagNames = new ArrayList<String>();

	/**
	 * Restricts the records to calls that started in the range.
	 *
	 * @param range the range, or null for any time
	 */
	public void setCallStartTimeRangeConstraint(TimeRange range)
	{
		callStartTimeRange = range;
	}

	/**
	 * Adds a flag the records must have.
	 *
	 * @param flagName the name of the flag (the flag element)
	 */
	public void addFlagNameConstraint(String flagName)
	{
		flagNames.add(flagName);
	}

	/**
	 * Restricts the records to the call with the call id.
	 *
	 * @param callId the call id
	 */
	public void setCallIdConstraint(Integer callId)
	{
		this.callId = callId;
	}

	/**
	 * Restricts the records to calls from the source application.
	 *
	 * @param source the source application
	 */
	public void setSourceConstraint(String source)
	{
		this.source = source;
	}

	/**
	 * Restricts the records to calls of the application id.
	 *
	 * @param appId the application id
	 */
	public void setAppIdConstraint(Integer appId)
	{
		this.appId = appId;
	}

	/**
	 * Restricts the records to calls from the ANI.
	 *
	 * @param ani the ANI
	 */
	public void setAniConstraint(String ani)
	{
		this.ani = ani;
	}

	/**
	 * Restricts the records to calls to the DNIS.
	 *
	 * @param dnis the DNIS
	 */
	public void setDnisConstraint(String dnis)
	{
		this.dnis = dnis;
	}

	/**
	 * Restricts the records to calls with the UUI.
	 *
	 * @param uui the UUI
	 */
	public void setUuiConstraint(String uui)
	{
		this.uui = uui;
	}

	/**
	 * Restricts the records to calls with the II digits.
	 *
	 * @param iidigits the II digits
	 */
	public void setIIDigitsConstraint(String iidigits)
	{
		this.iidigits = iidigits;
	}

	/**
	 * Restricts the records to calls from the area code.
	 *
	 * @param areaCode the area code
	 */
	public void setAreaCodeConstraint(String areaCode)
	{
		this.areaCode = areaCode;
	}

	/**
	 * Restricts the records to calls from the exchange.
	 *
	 * @param exchange the exchange
	 */
	public void setExchangeConstraint(String exchange)
	{
		this.exchange = exchange;
	}

	/**
	 * Restricts the records to calls of the user.
	 *
	 * @param uid the uid
	 */
	public void setUidConstraint(Integer uid)
	{
		this.uid = uid;
	}

	/**
	 * Restricts the records to calls that ended in the range.
	 *
	 * @param range the range, or null for any time
	 */
	public void setCallEndTimeRangeConstraint(TimeRange range)
	{
		callEndTimeRange = range;
	}

	/** @return the call id constraint */
	public Integer getCallIdConstraint()
	{
		return callId;
	}

	/** @return the source application constraint */
	public String getSourceConstraint()
	{
		return source;
	}

	/** @return the application id constraint */
	public Integer getAppIdConstraint()
	{
		return appId;
	}

	/** @return the ANI constraint */
	public String getAniConstraint()
	{
		return ani;
	}

	/** @return the DNIS constraint */
	public String getDnisConstraint()
	{
		return dnis;
	}

	/** @return the UUI constraint */
	public String getUuiConstraint()
	{
		return uui;
	}

	/** @return the II digits constraint */
	public String getIIDigitsConstraint()
	{
		return iidigits;
	}

	/** @return the area code constraint */
	public String getAreaCodeConstraint()
	{
		return areaCode;
	}

	/** @return the exchange constraint */
	public String getExchangeConstraint()
	{
		return exchange;
	}

	/** @return the uid constraint */
	public Integer getUidConstraint()
	{
		return uid;
	}

	/** @return the call start time range, or null for any time */
	public TimeRange getCallStartTimeRangeConstraint()
	{
		return callStartTimeRange;
	}

	/** @return the call end time range, or null for any time */
	public TimeRange getCallEndTimeRangeConstraint()
	{
		return callEndTimeRange;
	}

	/** @return the flag names the records must have (empty: any) */
	public ArrayList<String> getFlagNameConstraints()
	{
		return flagNames;
	}
}
