package com.lanrenor.server.userManagement;

import com.lanrenor.core.data.DatabaseDAO;
import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.CallRecordQuery;
import com.lanrenor.server.session.user.Query;
import com.lanrenor.server.session.user.UserException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

import javax.sql.DataSource;

/**
 * An extension of the CallRecordLogger abstract class to support MySql specific queries.
 */
public class MySqlCallRecordLogger extends CallRecordLogger
{
	/**
	 * Query types for getSessionsStatement: ASC and DESC order by start time, COUNT returns one
	 * count row, and DEFAULT returns call_id and start_time unordered.
	 */
	private static final int ASC_QUERY_TYPE = 1;
	private static final int DESC_QUERY_TYPE = 2;
	private static final int COUNT_QUERY_TYPE = 3;
	private static final int DEFAULT_QUERY_TYPE = 4;

	public MySqlCallRecordLogger(DataSource source)
	{
		super(source);
	}

	/********************************************************************/
	/******** ABSTRACT INTERFACE IMPLEMENTATION *************************/
	/********************************************************************/

	/**
	 * Add a call record to the call records data store.
	 * @param record the CallRecord object to be added to a call record data store.
	 * @return the id that was assigned to this call record.
	 * @exception LoggingException if no connection is available or anything
	 *                             else goes wrong
	 */
	protected synchronized int addCallRecord(CallRecord record) throws LoggingException
	{
		// The method is synchronized on this logger, so adds through one instance never overlap.
		int callID = 0;

		// first create our insert statement
		String sql = "INSERT INTO sessions (" +
						"source, " +
						"app_id, " +
						"ani, " +
						"dnis, " +
						"uui, " +
						"iidigits, " +
						"area_code, " +
						"exchange, " +
						"uid, " +
						"start_time, " +
						"end_time" +
						") " +
						"values (" +
						"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		java.sql.PreparedStatement statement = null;
		java.sql.Connection conn = null;
		try
		{
			conn = source.getConnection();
			if (conn == null)
			{
				throw new LoggingException("Unable to acquire free connection from pool.");
			}

			// Autocommit is off so the session row and all its flags commit together, or are all
			// rolled back on failure.
			conn.setAutoCommit(false);
			statement = conn.prepareStatement(sql);

			statement.setString(1, record.getSource());
			statement.setInt(2, record.getAppId());
			statement.setString(3, record.getAni());
			statement.setString(4, record.getDnis());
			statement.setString(5, record.getUui());
			statement.setString(6, record.getIIDigits());
			statement.setString(7, record.getAreaCode());
			statement.setString(8, record.getExchange());

			Integer uid = record.getUid();
			if (uid == null)
				statement.setNull(9, java.sql.Types.INTEGER);
			else
				statement.setInt(9, uid);

			Date startTime = record.getStartTime();
			if (startTime == null)
				statement.setNull(10, java.sql.Types.TIMESTAMP);
			else
				statement.setTimestamp(10, DatabaseDAO.toTimestamp(startTime));

			Date endTime = record.getEndTime();
			if (endTime == null)
				statement.setNull(11, java.sql.Types.TIMESTAMP);
			else
				statement.setTimestamp(11, DatabaseDAO.toTimestamp(endTime));

			statement.executeUpdate();
			statement.close();
			// grab the assigned id of the added call log
			sql = "SELECT LAST_INSERT_ID() FROM sessions";
			statement = conn.prepareStatement(sql);
			ResultSet callIDSet = statement.executeQuery();
			callIDSet.first();
			callID = callIDSet.getInt(1);
			callIDSet.close();
			statement.close();

			// now add each call log flag
			sql = "INSERT INTO flags (" +
					"call_id, " +
					"flag_name, " +
					"flag_time" +
					") " +
					"values (" +
					"?, ?, ?)";

			// An empty flag list stores only the session row. Every flag row points at the call ID
			// just read.
			ArrayList flags = record.getFlags();
			for (int i = 0; i < flags.size(); i++)
			{
				CallRecord.Flag aFlag = (CallRecord.Flag) flags.get(i);
				statement = conn.prepareStatement(sql);
				statement.setInt(1, callID);
				statement.setString(2, aFlag.getName());
				statement.setTimestamp(3, DatabaseDAO.toTimestamp(aFlag.getTime()));
				statement.executeUpdate();
				statement.close();
			}
			conn.commit();
		}
		catch (java.sql.SQLException e)
		{
			// something bad happened.
			try {
				if (conn != null)
					conn.rollback();
			} catch (SQLException ignore) {}
			throw new LoggingException(e.toString());
		}
		finally
		{
			try
			{
				// statement may already be closed from the steps above; closing it again has no
				// effect under JDBC.
				if (statement != null)
					statement.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
				throw new LoggingException(e.toString());
			}
		}

		return callID;
	}

	/**
	 * Finds the "last" call record, according to the criteria in query.
	 * @param query a query for a call record.
	 * @return the last call record matching query, or null if there is none.
	 * @exception LoggingException if no connection is available or the database access fails
	 * @exception UserException in case there are problems building the call record.
	 * @see CallRecordQuery
	 */
	// Retrieve the most recent session record that matches the query.
	protected CallRecord getLastCallRecord(CallRecordQuery query) throws LoggingException, UserException
	{
		java.sql.Connection conn = null;
		java.sql.PreparedStatement statement = null;
		java.sql.PreparedStatement flagStatement = null;
		java.sql.ResultSet callInfo = null;
		int theCallID = 0;
		try
		{
			conn = source.getConnection();
			if (conn == null)
			{
				throw new LoggingException("Unable to acquire free connection from pool.");
			}
			// check flag constraint...rowset is call ID's and times, sorted by times
			ArrayList validFlagsForQuery = getValidFlagsForQuery(query);
			if (validFlagsForQuery.size() == 0)
			{
				// This is a "normal" query, it can be constructed all in one shot
				statement = getSessionsStatement(conn, query, DESC_QUERY_TYPE, null);
				callInfo = statement.executeQuery();
				if (!callInfo.first())
				{
					return null;
				}
				else
				{
					theCallID = callInfo.getInt("call_id");
				}
			}
			else
			{
				// There are flags to query on, so attempt to query each flag separately.
				// The correct set of records is the intersection of these flag queries
				CallRecordRowSet rowSet = getRowSetMatchingQuery(conn, query, validFlagsForQuery);

				if (rowSet.isEmpty())
				{
					return null;
				}
				else
				{
					// The set is ordered by start time, so the last row has the latest start. Rows
					// with no start time sort first, so, as under ORDER BY start_time DESC in
					// MySQL, they are picked only when nothing else matches.
					CallRecordRow theRow = (CallRecordRow) rowSet.last();
					theCallID = theRow.getID();
				}
			}

			// now that we have the correct session id, get the entire call record before we leave
			String sql = "SELECT * FROM sessions WHERE call_id = ?";
			// In the no-flag path, statement still holds the search query, and it is closed before
			// reuse because finally closes only the last statement held here. In the flag path it
			// is null.
			if (statement != null)
				statement.close();
			statement = conn.prepareStatement(sql);
			statement.setInt(1, theCallID);
			callInfo = statement.executeQuery();
			// No row here means the session was removed between the search and this lookup.
			if (!callInfo.first())
			{
				return null;
			}

			sql = "SELECT * FROM flags WHERE call_id = ? ";
			flagStatement = conn.prepareStatement(sql);
			flagStatement.setInt(1, theCallID);
			ResultSet flagInfo = flagStatement.executeQuery();

			// CallRecord must read everything it needs from both result sets here. The finally
			// block closes the statements, and closing a statement closes its result set. callInfo
			// is already positioned on its first row.
			return new CallRecord(callInfo, flagInfo);

		}
		catch (java.sql.SQLException e)
		{
			throw new LoggingException(e.toString());
		}
		finally
		{
			try
			{
				if (statement != null)
					statement.close();
				if (flagStatement != null)
					flagStatement.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
				throw new LoggingException(e.toString());
			}
		}
	}

	/**
	 * Finds the "first" call record, according to the criteria in query.
	 * @param query a query for a call record.
	 * @return the first call record matching query, or null if there is none.
	 * @exception LoggingException if no connection is available or the database access fails
	 * @exception UserException in case there are problems building the call record.
	 * @see CallRecordQuery
	 */
	// Retrieve the earliest session record that matches the query.
	protected CallRecord getFirstCallRecord(CallRecordQuery query) throws LoggingException, UserException
	{
		java.sql.Connection conn = null;
		java.sql.PreparedStatement statement = null;
		java.sql.PreparedStatement flagStatement = null;
		java.sql.ResultSet callInfo = null;
		int theCallID = 0;
		try
		{
			conn = source.getConnection();
			if (conn == null)
			{
				throw new LoggingException("Unable to acquire free connection from pool.");
			}
			// check flag constraint...rowset is call ID's and times, sorted by times
			ArrayList validFlagsForQuery = getValidFlagsForQuery(query);
			if (validFlagsForQuery.size() == 0)
			{
				// This is a "normal" query, it can be constructed all in one shot
				statement = getSessionsStatement(conn, query, ASC_QUERY_TYPE, null);
				callInfo = statement.executeQuery();
				if (!callInfo.first())
				{
					return null;
				}
				else
				{
					theCallID = callInfo.getInt("call_id");
				}
			}
			else
			{
				// There are flags to query on, so attempt to query each flag separately.
				// The correct set of records is the intersection of these flag queries
				CallRecordRowSet rowSet = getRowSetMatchingQuery(conn, query, validFlagsForQuery);

				if (rowSet.isEmpty())
				{
					return null;
				}
				else
				{
					// The first row has the earliest start; rows with no start time come first
					// here, as they do under ORDER BY start_time ASC.
					CallRecordRow theRow = (CallRecordRow) rowSet.first();
					theCallID = theRow.getID();
				}
			}

			// now that we have the correct session id, get the entire call record before we leave
			String sql = "SELECT * FROM sessions WHERE call_id = ?";
			if (statement != null)
				statement.close();
			statement = conn.prepareStatement(sql);
			statement.setInt(1, theCallID);
			callInfo = statement.executeQuery();
			if (!callInfo.first())
			{
				return null;
			}

			sql = "SELECT * FROM flags WHERE call_id = ? ";
			flagStatement = conn.prepareStatement(sql);
			flagStatement.setInt(1, theCallID);
			ResultSet flagInfo = flagStatement.executeQuery();

			// As in getLastCallRecord, both result sets must be fully read by the constructor
			// before finally closes their statements.
			return new CallRecord(callInfo, flagInfo);

		}
		catch (java.sql.SQLException e)
		{
			throw new LoggingException(e.toString());
		}
		finally
		{
			try
			{
				if (statement != null)
					statement.close();
				if (flagStatement != null)
					flagStatement.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
				throw new LoggingException(e.toString());
			}
		}
	}

	/**
	 * Gets the number of call records that match query.
	 * <b>NOTE</b>: This is for efficiency purposes and doesn't really return Call Records,
	 *              just the <code>int</code> *count*
	 * @return int	the number of call records that match the query.
	 * @exception LoggingException if no connection is available or the database access fails
	 * @see CallRecordQuery
	 */
	// Retrieve the number of session records that match the query.
	protected int getNumCallRecords(CallRecordQuery query) throws LoggingException
	{
		java.sql.Connection conn = null;
		java.sql.PreparedStatement statement = null;
		java.sql.ResultSet callInfo = null;
		int count;

		try
		{
			conn = source.getConnection();
			if (conn == null)
			{
				throw new LoggingException("Unable to acquire free connection from pool.");
			}

			// check flag constraint...rowset is call ID's and times, sorted by times
			ArrayList validFlagsForQuery = getValidFlagsForQuery(query);
			if (validFlagsForQuery.size() == 0)
			{
				// This is a "normal" query, it can be constructed all in one shot
				statement = getSessionsStatement(conn, query, COUNT_QUERY_TYPE, null);
				callInfo = statement.executeQuery();
				// A COUNT query always returns exactly one row.
				callInfo.first();
				count = callInfo.getInt(1);
				return count;
			}
			else
			{
				// With flag constraints, the count is the size of the in-memory intersection of
				// the per-flag matches, not a COUNT query.
				CallRecordRowSet rowSet = getRowSetMatchingQuery(conn, query, validFlagsForQuery);
				return rowSet.size();
			}

		}
		catch (java.sql.SQLException e)
		{
			throw new LoggingException(e.toString());
		}
		finally
		{
			try
			{
				if (statement != null)
					statement.close();
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
				throw new LoggingException(e.toString());
			}
		}
	}

	/********************************************************************/
	/******** INTERNAL METHODS **** *************************************/
	/********************************************************************/
	private PreparedStatement getSessionsStatement(Connection conn, CallRecordQuery query, int queryType, String flagName) throws SQLException
	{
		String sql = null;
		if (queryType == COUNT_QUERY_TYPE)
		{
			sql = "SELECT COUNT(sessions.call_id) FROM sessions";
		}
		else
		{
			sql = "SELECT DISTINCT sessions.call_id, sessions.start_time FROM sessions";
		}

		ArrayList queryAddOns = new ArrayList();

		// The join condition has no placeholder, so it adds to the WHERE list but not to the
		// bindings. The flag name condition is added last, so its parameter is bound last.
		if (flagName != null)
		{
			sql += ", flags";
			queryAddOns.add("sessions.call_id = flags.call_id");
		}

		// a constraint equal to the wildcard ("%%%%%" for strings) adds no condition
		Integer callIDInteger = query.getCallIdConstraint();
		// A null constraint is not the wildcard, so it still adds a condition and is bound as SQL
		// NULL below.
		if (callIDInteger != null && callIDInteger.intValue() == CallRecordQuery.WILDCARD_INTEGER.intValue()) {}
		else
			queryAddOns.add("sessions.call_id = ?");

		String sourceStr = query.getSourceConstraint();
		if (sourceStr != null && sourceStr.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.source = ?");

		Integer appIDInteger = query.getAppIdConstraint();
		if (appIDInteger != null && appIDInteger.intValue() == CallRecordQuery.WILDCARD_INTEGER.intValue()) {}
		else
			queryAddOns.add("sessions.app_id = ?");

		String ani = query.getAniConstraint();
		if (ani != null && ani.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.ani = ?");

		String dnis = query.getDnisConstraint();
		if (dnis != null && dnis.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.dnis = ?");

		String uui = query.getUuiConstraint();
		if (uui != null && uui.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.uui = ?");

		String iidigits = query.getIIDigitsConstraint();
		if (iidigits != null && iidigits.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.iidigits = ?");

		String areaCode = query.getAreaCodeConstraint();
		if (areaCode != null && areaCode.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.area_code = ?");

		String exchange = query.getExchangeConstraint();
		if (exchange != null && exchange.equals("%%%%%")) {}
		else
			queryAddOns.add("sessions.exchange = ?");

		Integer uidInteger = query.getUidConstraint();
		if (uidInteger != null && uidInteger.intValue() == CallRecordQuery.WILDCARD_INTEGER.intValue()) {}
		else
			queryAddOns.add("sessions.uid = ?");

		Date startOfStartTimeRange = null, endOfStartTimeRange = null;
		Date startOfEndTimeRange = null, endOfEndTimeRange = null;

		Query.TimeRange startTimeRange = query.getCallStartTimeRangeConstraint();
		if (startTimeRange != null)
		{
			startOfStartTimeRange = startTimeRange.getStartTime();
			if (startOfStartTimeRange != null)
			{
				queryAddOns.add("sessions.start_time >= ?");
			}

			endOfStartTimeRange = startTimeRange.getEndTime();
			if (endOfStartTimeRange != null)
			{
				queryAddOns.add("sessions.start_time <= ?");
			}
		}

		Query.TimeRange endTimeRange = query.getCallEndTimeRangeConstraint();
		if (endTimeRange != null)
		{
			startOfEndTimeRange = endTimeRange.getStartTime();
			if (startOfEndTimeRange != null)
			{
				queryAddOns.add("sessions.end_time >= ?");
			}

			endOfEndTimeRange = endTimeRange.getEndTime();
			if (endOfEndTimeRange != null)
			{
				queryAddOns.add("sessions.end_time <= ?");
			}
		}

		if (flagName != null)
		{
			queryAddOns.add("flags.flag_name = ?");
		}

		int numQueryAddOns = queryAddOns.size();
		if (numQueryAddOns > 0)
		{
			sql += (" WHERE " + (String) queryAddOns.get(0));
		}

		for (int i = 1; i < numQueryAddOns; i++)
		{
			sql += (" AND " + (String) queryAddOns.get(i));
		}

		// COUNT and DEFAULT queries get no ORDER BY; rows from DEFAULT queries are ordered by the
		// row set's own comparator.
		if (queryType == ASC_QUERY_TYPE)
		{
			sql += (" ORDER BY start_time ASC");
		}
		else if (queryType == DESC_QUERY_TYPE)
		{
			sql += (" ORDER BY start_time DESC");
		}

		// The result set is scroll-insensitive so callers can call first() on it; a forward-only
		// result set need not support that.
		PreparedStatement statement = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		// populate the prepared statement
		int placeHolderCounter = 0;
		if (callIDInteger == null)
		{
			placeHolderCounter++;
			statement.setNull(placeHolderCounter, java.sql.Types.INTEGER);
		}
		else
		{
			int callIDIntValue = callIDInteger.intValue();
			if (callIDIntValue != CallRecordQuery.WILDCARD_INTEGER.intValue())
			{
				placeHolderCounter++;
				statement.setInt(placeHolderCounter, callIDIntValue);
			}
		}

		if (sourceStr == null || !sourceStr.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, sourceStr);
		}

		if (appIDInteger == null)
		{
			placeHolderCounter++;
			statement.setNull(placeHolderCounter, java.sql.Types.INTEGER);
		}
		else
		{
			int appIDIntValue = appIDInteger.intValue();
			if (appIDIntValue != CallRecordQuery.WILDCARD_INTEGER.intValue())
			{
				placeHolderCounter++;
				statement.setInt(placeHolderCounter, appIDIntValue);
			}
		}

		if (ani == null || !ani.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, ani);
		}

		if (dnis == null || !dnis.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, dnis);
		}

		if (uui == null || !uui.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, uui);
		}

		if (iidigits == null || !iidigits.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, iidigits);
		}

		if (areaCode == null || !areaCode.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, areaCode);
		}

		if (exchange == null || !exchange.equals("%%%%%"))
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, exchange);
		}

		if (uidInteger == null)
		{
			placeHolderCounter++;
			statement.setNull(placeHolderCounter, java.sql.Types.INTEGER);
		}
		else
		{
			int uidIntValue = uidInteger.intValue();
			if (uidIntValue != CallRecordQuery.WILDCARD_INTEGER.intValue())
			{
				placeHolderCounter++;
				statement.setInt(placeHolderCounter, uidIntValue);
			}
		}

		if (startOfStartTimeRange != null)
		{
			placeHolderCounter++;
			statement.setTimestamp(placeHolderCounter, DatabaseDAO.toTimestamp(startOfStartTimeRange));
		}

		if (endOfStartTimeRange != null)
		{
			placeHolderCounter++;
			statement.setTimestamp(placeHolderCounter, DatabaseDAO.toTimestamp(endOfStartTimeRange));
		}

		if (startOfEndTimeRange != null)
		{
			placeHolderCounter++;
			statement.setTimestamp(placeHolderCounter, DatabaseDAO.toTimestamp(startOfEndTimeRange));
		}

		if (endOfEndTimeRange != null)
		{
			placeHolderCounter++;
			statement.setTimestamp(placeHolderCounter, DatabaseDAO.toTimestamp(endOfEndTimeRange));
		}

		if (flagName != null)
		{
			placeHolderCounter++;
			statement.setString(placeHolderCounter, flagName);
		}

		return statement;

	}

	/**
	 * One query runs per flag name, and only calls found by every query are kept; the first result
	 * seeds the set. Any flag with no matches empties the result. With an empty list the set stays
	 * empty, so callers pass only a nonempty list.
	 */
	private CallRecordRowSet getRowSetMatchingQuery(Connection conn, CallRecordQuery query, ArrayList validFlagsForQuery) throws SQLException
	{
		CallRecordRowSet rowSet = new CallRecordRowSet();
		java.sql.PreparedStatement statement = null;
		java.sql.ResultSet callInfo = null;
		CallRecordRow row = null;
		CallRecordRowSet currentFlagRowSet = null;

		for (int i = 0; i < validFlagsForQuery.size(); i++)
		{
			statement = getSessionsStatement(conn, query, DEFAULT_QUERY_TYPE, (String) validFlagsForQuery.get(i));
			callInfo = statement.executeQuery();
			currentFlagRowSet = new CallRecordRowSet();
			while (callInfo.next())
			{
				row = new CallRecordRow(callInfo.getInt("call_id"), callInfo.getTimestamp("start_time"));
				currentFlagRowSet.add(row);
			}
			statement.close();
			if (i == 0)
				rowSet.addAll(currentFlagRowSet);
			else
				rowSet.retainAll(currentFlagRowSet);
		}

		return rowSet;
	}

	/**
	 * Wildcard flag names are dropped, and a null list gives an empty result. Each element must be
	 * a non-null String.
	 */
	private ArrayList getValidFlagsForQuery(CallRecordQuery query)
	{
		ArrayList flagList = query.getFlagNameConstraints();
		ArrayList validFlagsForQuery = new ArrayList();
		String aFlagName;
		if (flagList != null)
		{
			int nNumFlags = flagList.size();
			for (int i = 0; i < nNumFlags; i++)
			{
				aFlagName = (String) flagList.get(i);
				if (!aFlagName.equals("%%%%%"))
					validFlagsForQuery.add(aFlagName);
			}
		}

		return validFlagsForQuery;
	}

	/********************************************************************/
	/********************************************************************/
	/********************************************************************/
	/*** INTERNAL CLASS FOR CALL RECORD ROW *****************************/
	/********************************************************************/
	/********************************************************************/
	private class CallRecordRow implements Comparable
	{
		private int ID;
		private Date time;

		public CallRecordRow(int ID, Date time)
		{
			this.ID = ID;
			this.time = time;
		}

		public int getID()
		{
			return ID;
		}

		public Date getTime()
		{
			return time;
		}

		/**
		 * This ordering decides what first() and last() return: the earliest and latest start
		 * time, with ties broken by lower or higher call ID. Two rows compare equal only when both
		 * time and ID match, so the tree keeps one entry per call.
		 */
		public int compareTo(Object obj)
		{
			CallRecordRow row = (CallRecordRow) obj;
			// by start time, none first (as ORDER BY start_time ASC puts NULL), then by ID
			int byTime = Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(time, row.getTime());
			return (byTime != 0) ? byTime : Integer.compare(ID, row.getID());
		}

		public boolean equals(Object obj)
		{
			if (obj == null)
			{
				return false;
			}
			if (obj instanceof CallRecordRow)
			{
				CallRecordRow row = (CallRecordRow) obj;
				return (ID == row.getID());
			}
			return false;
		}

	}

	/********************************************************************/
	/********************************************************************/
	/********************************************************************/
	/*** INTERNAL CLASS TO MANUFACTURE ROWSET ***************************/
	/********************************************************************/
	/********************************************************************/
	private class CallRecordRowSet extends TreeSet
	{
		/**
		 * TreeSet would find elements through compareTo, by start time and then ID. This scan
		 * matches by call ID alone, as equals does. Each call walks the whole set, so intersecting
		 * sets of n and m rows takes about n times m comparisons.
		 */
		public boolean contains(Object o)
		{
			if (!(o instanceof CallRecordRow))
				return false;

			CallRecordRow row = (CallRecordRow) o;
			CallRecordRow myCurrentRow = null;
			Object[] myArray = this.toArray();
			for (int i = 0; i < (myArray.length); i++)
			{
				myCurrentRow = (CallRecordRow) myArray[i];
				if (myCurrentRow.equals(row))
					return true;
			}
			return false;
		}

		/**
		 * This also matches by call ID, then passes the stored element itself to super.remove,
		 * whose tree lookup goes by that element's own time and ID.
		 */
		public boolean remove(Object o)
		{
			if (!(o instanceof CallRecordRow))
				return false;

			CallRecordRow row = (CallRecordRow) o;
			CallRecordRow myCurrentRow = null;
			Object[] myArray = this.toArray();
			for (int i = 0; i < (myArray.length); i++)
			{
				myCurrentRow = (CallRecordRow) myArray[i];
				if (myCurrentRow.equals(row))
				{
					super.remove(myCurrentRow);
					return true;
				}
			}
			return false;
		}

		/**
		 * This overloads rather than overrides TreeSet.retainAll(Collection), so it is chosen only
		 * when the argument's static type is CallRecordRowSet, as in getRowSetMatchingQuery.
		 * Membership is tested by call ID through the contains override below.
		 */
		public boolean retainAll(CallRecordRowSet s)
		{
			boolean changed = false;
			CallRecordRow myCurrentRow = null;

			Object[] myArray = this.toArray();
			for (int i = 0; i < (myArray.length); i++)
			{
				myCurrentRow = (CallRecordRow) myArray[i];
				if (!s.contains(myCurrentRow))
				{
					remove(myCurrentRow);
					changed = true;
				}
			}
			return changed;
		}

	}

}
