package com.lanrenor.server.session.user;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the queries on the user management database. A constraint left at
 * its wildcard ("%%%%%" for text, WILDCARD_INTEGER for numbers, no time
 * range) matches everything; the setters of the subclasses narrow them.
 */
public class Query implements Serializable
{
	/** The value of an integer constraint that matches everything. */
	public static final Integer WILDCARD_INTEGER = Integer.valueOf(Integer.MIN_VALUE);

	// The value of a text constraint that matches everything.
	static final String WILDCARD_STRING = "%%%%%";

	/**
	 * A time range; a null start or end leaves that side open. Both ends are
	 * included.
	 */
	public static class TimeRange implements Serializable
	{
		private final Date start;
		private final Date end;

		/**
		 * @param start the earliest time, or null for no lower bound
		 * @param end the latest time, or null for no upper bound
		 */
		public TimeRange(Date start, Date end)
		{
			this.start = start;
			this.end = end;
		}

		/**
		 * @return the earliest time, or null
		 */
		public Date getStartTime()
		{
			return start;
		}

		/**
		 * @return the latest time, or null
		 */
		public Date getEndTime()
		{
			return end;
		}
	}
}
