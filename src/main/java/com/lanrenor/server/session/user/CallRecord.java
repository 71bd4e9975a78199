package com.lanrenor.server.session.user;

import com.lanrenor.server.LanrenorException;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * The record of one call in the user management database (a row of the
 * sessions table and its rows in the flags table): where the call came from,
 * the caller's data, the user, when it started and ended, and the flags the
 * call flow raised.
 */
public class CallRecord implements Serializable
{
	private String source;
	private int appId;
	private String ani;
	private String dnis;
	private String uui;
	private String iidigits;
	private String areaCode;
	private String exchange;
	private Integer uid;
	private Date startTime;
	private Date endTime;
	/**
	 * Starts empty so the result-set constructor can add to it; the other constructor replaces it
	 * with the caller's own list object.
	 */
	private ArrayList<Flag> flags = new ArrayList<Flag>();

	/**
	 * A flag raised during a call: the name of the element that raised it and
	 * when.
	 */
	public static class Flag implements Serializable
	{
		private final String name;
		private final Date time;

		/**
		 * @param name the flag name (the element that raised it)
		 * @param time when it was raised
		 * @throws UserException (code 12) if the name or the time is null
		 */
		public Flag(String name, Date time) throws UserException
		{
			// A flag needs both its name and its time; either one being null is rejected with code
			// 12.
			if (name == null || time == null)
			{
				UserException ue = null;
				try
				{
					ue = new UserException("A call record flag needs a name and a time. "
						+ "The name received was " + name + " and the time " + time, 12);
				}
				catch (LanrenorException ignore) {}
				throw ue;
			}
			this.name = name;
			this.time = time;
		}

		/** @return the flag name */
		public String getName()
		{
			return name;
		}

		/** @return when the flag was raised */
		public Date getTime()
		{
			return time;
		}
	}

	/**
	 * Creates the record of a call that has just ended, to be added to the
	 * database.
	 *
	 * @param source the application that transferred the call here, or null
	 * @param appId the id of the application in the database
	 * @param ani the caller's number
	 * @param dnis the number called
	 * @param uui the user to user information
	 * @param iidigits the information indicator digits
	 * @param areaCode the area code of the ANI
	 * @param exchange the exchange of the ANI
	 * @param uid the user the call was associated with, or null
	 * @param startTime when the call started
	 * @param endTime when the call ended
	 * @param flagList the flags raised during the call
	 */
	public CallRecord(String source, int appId, String ani, String dnis, String uui,
		String iidigits, String areaCode, String exchange, Integer uid,
		Date startTime, Date endTime, ArrayList<Flag> flagList)
	{
		this.source = source;
		this.appId = appId;
		this.ani = ani;
		this.dnis = dnis;
		this.uui = uui;
		this.iidigits = iidigits;
		this.areaCode = areaCode;
		this.exchange = exchange;
		this.uid = uid;
		this.startTime = startTime;
		this.endTime = endTime;
		this.flags = flagList;
	}

	/**
	 * Creates a record from the database: the current row of the sessions
	 * table and the rows of the flags table for that call. Both result sets
	 * are closed afterwards.
	 *
	 * @param session a sessions row (the result set is on it)
	 * @param flagRows the flags rows of the call (before the first row), or null
	 * @throws SQLException if the result sets cannot be read
	 * @throws UserException if a flag row has no name or time
	 */
	public CallRecord(ResultSet session, ResultSet flagRows) throws SQLException, UserException
	{
		source = session.getString("source");
		appId = session.getInt("app_id");
		ani = session.getString("ani");
		dnis = session.getString("dnis");
		uui = session.getString("uui");
		iidigits = session.getString("iidigits");
		areaCode = session.getString("area_code");
		exchange = session.getString("exchange");
		int theUid = session.getInt("uid");
		// getInt gives 0 for an SQL NULL, so wasNull, read right after it and before any other
		// column, tells a missing uid apart from a uid of 0.
		uid = session.wasNull() ? null : Integer.valueOf(theUid);
		startTime = toDate(session.getTimestamp("start_time"));
		endTime = toDate(session.getTimestamp("end_time"));
		// Every sessions column is read before the result set is closed; the flag rows are read
		// only after that.
		session.close();

		if (flagRows != null)
		{
			try
			{
				while (flagRows.next())
				{
					// A row with a null flag_name or flag_time makes Flag throw, and the record is
					// not built.
					flags.add(new Flag(flagRows.getString("flag_name"),
						toDate(flagRows.getTimestamp("flag_time"))));
				}
			}
			finally
			{
				// Closed in finally, so the flag rows are released even when a row is rejected.
				flagRows.close();
			}
		}
	}

	private static Date toDate(Timestamp timestamp)
	{
		// Keeps milliseconds only: a Timestamp of 12:00:00.123456789 becomes the Date
		// 12:00:00.123. A null column stays null.
		return timestamp == null ? null : new Date(timestamp.getTime());
	}

	/** @return the application that transferred the call here, or null */
	public String getSource()
	{
		return source;
	}

	/** @return the id of the application in the database */
	public int getAppId()
	{
		return appId;
	}

	/** @return the caller's number */
	public String getAni()
	{
		return ani;
	}

	/** @return the number called */
	public String getDnis()
	{
		return dnis;
	}

	/** @return the user to user information */
	public String getUui()
	{
		return uui;
	}

	/** @return the information indicator digits */
	public String getIIDigits()
	{
		return iidigits;
	}

	/** @return the area code of the ANI */
	public String getAreaCode()
	{
		return areaCode;
	}

	/** @return the exchange of the ANI */
	public String getExchange()
	{
		return exchange;
	}

	/** @return the user of the call, or null */
	public Integer getUid()
	{
		return uid;
	}

	/** @return when the call started */
	public Date getStartTime()
	{
		return startTime;
	}

	/** @return when the call ended */
	public Date getEndTime()
	{
		return endTime;
	}

	/** @return the flags (CallRecord.Flag) raised during the call */
	public ArrayList<Flag> getFlags()
	{
		// The list itself, not a copy: changes made through it change this record.
		return flags;
	}
}
