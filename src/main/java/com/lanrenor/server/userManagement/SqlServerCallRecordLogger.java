/*
 * Stores call session records and their named, timed flags in the sessions and flags tables of a
 * SQL Server database, and reads them back by query constraints. addCallRecord inserts one
 * sessions row, reads the identity value generated for it, then inserts one flags row per flag
 * under that call ID. The three lookup methods each open their own connection from source, let
 * getSessionsStatement build a parameterised query from a search-type constant and the
 * constraints, then close the statement and connection in finally. getSessionsStatement decides
 * both the SQL text and the parameter bindings, and these must stay in step.
 */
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
import java.util.Date;

import javax.sql.DataSource;

/**************************************************************************************
 *
 * User Management Logging Implementations
 *
 **************************************************************************************/

public class SqlServerCallRecordLogger extends CallRecordLogger {

	/*
	 * Constants
	 */

	private static final int LAST_CALL_SEARCH_TYPE = 1;

	/**
	 * Search type that orders sessions by start_time ascending, so the first row read is the
	 * earliest matching call.
	 */
	private static final int FIRST_CALL_SEARCH_TYPE = 2;

	/**
	 * Search type that makes getSessionsStatement select COUNT(call_id) instead of whole rows and
	 * add no ORDER BY.
	 */
	private static final int NUM_CALLS_SEARCH_TYPE = 3;

	/*
	 * Public Methods
	 */
	
	/**
	 * Creates a call record logging data access object that will use the
	 * source parameter to get connections to the database as necessary.
	 * 
	 * @param source
	 *            The data source from which to get connections to the database.
	 */
	public SqlServerCallRecordLogger(DataSource source) {

		super(source);
	}

	/**
	 * Adds a record into the call sessions logging database.
	 * 
	 * @param theCallRecord
	 *            The call record to add to the database.
	 * @return An integer representing the newly added record's call ID.
	 * @exception LoggingException
	 */

	protected synchronized int addCallRecord(CallRecord theCallRecord)
			throws LoggingException {

		// Returned only after both commits succeed; every failure path throws instead.
		int theCallID = 0;

		String theSQL = "INSERT INTO sessions (source, app_id, ani, dnis, uui, iidigits, area_code, exchange, uid, "
				+ "start_time, end_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement theStatement = null;

		Connection theConnection = null;

		try {

			theConnection = source.getConnection();

			if (theConnection == null) {

				throw new LoggingException(
						"Unable to acquire free connection from pool.");
			}

			// With auto-commit off, the session insert and the flag inserts stay uncommitted until
			// the explicit commit calls below.
			theConnection.setAutoCommit(false);

			// INSERT SESSION INFO

			theStatement = theConnection.prepareStatement(theSQL,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

			// Parameters 1 to 11 follow the order of the column list in the INSERT text above.
			theStatement.setString(1, theCallRecord.getSource());

			theStatement.setInt(2, theCallRecord.getAppId());

			theStatement.setString(3, theCallRecord.getAni());

			theStatement.setString(4, theCallRecord.getDnis());

			theStatement.setString(5, theCallRecord.getUui());

			theStatement.setString(6, theCallRecord.getIIDigits());

			theStatement.setString(7, theCallRecord.getAreaCode());

			theStatement.setString(8, theCallRecord.getExchange());

			Integer theUID = theCallRecord.getUid();

			// A missing user ID is stored as SQL NULL rather than unboxed, since unboxing a null
			// Integer would throw.
			if (theUID == null) {

				theStatement.setNull(9, java.sql.Types.INTEGER);
			}

			else {

				theStatement.setInt(9, theUID.intValue());
			}

			// Start and end times follow the same rule: null becomes a NULL TIMESTAMP, otherwise
			// the Date is converted by DatabaseDAO.toTimestamp.
			Date theStartTime = theCallRecord.getStartTime();

			if (theStartTime == null) {

				theStatement.setNull(10, java.sql.Types.TIMESTAMP);
			}

			else {

				theStatement.setTimestamp(10,
						DatabaseDAO.toTimestamp(theStartTime));
			}

			Date theEndTime = theCallRecord.getEndTime();

			if (theEndTime == null) {

				theStatement.setNull(11, java.sql.Types.TIMESTAMP);
			}

			else {

				theStatement.setTimestamp(11,
						DatabaseDAO.toTimestamp(theEndTime));
			}

			theStatement.executeUpdate();

			theStatement.close();

			// This commit makes the sessions row permanent before the flags are written, so a
			// later rollback can only undo flag inserts.
			theConnection.commit();

			// EXTRACT SESSION ID

			// MS SQL SERVER

			theSQL = "SELECT @@IDENTITY FROM sessions";

			// @@IDENTITY is read on the same connection as the insert, because SQL Server tracks
			// the last generated identity value per session.
			theStatement = theConnection.prepareStatement(theSQL,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

			ResultSet theCallIDSet = theStatement.executeQuery();

			// first() needs a scrollable result set, which is why these statements are prepared
			// with TYPE_SCROLL_INSENSITIVE.
			theCallIDSet.first();

			theCallID = theCallIDSet.getInt(1);

			theCallIDSet.close();

			theStatement.close();

			// INSERT FLAGS INFO

			theSQL = "INSERT INTO flags (call_id, flag_name, flag_time) values (?, ?, ?)";

			// Each flag gets its own prepared statement, closed after its single insert; an empty
			// flag list inserts no flags rows.
			ArrayList theFlags = theCallRecord.getFlags();

			for (int i = 0; i < theFlags.size(); i++) {

				CallRecord.Flag theTempFlag = (CallRecord.Flag) theFlags.get(i);

				theStatement = theConnection.prepareStatement(theSQL,
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_UPDATABLE);

				theStatement.setInt(1, theCallID);

				theStatement.setString(2, theTempFlag.getName());

				theStatement.setTimestamp(3, DatabaseDAO
						.toTimestamp(theTempFlag.getTime()));

				theStatement.executeUpdate();

				theStatement.close();
			}

			// Commits all flag rows together, so on a SQLException none of the flags from this
			// call remain.
			theConnection.commit();

		}

		catch (SQLException e) {
			
			// The rollback's own SQLException is dropped so that the original error is the one
			// reported.
			try {
				
				if (theConnection != null) {
					theConnection.rollback();
				}
			
			} catch (SQLException ignore) {
				
			}
			
			throw new LoggingException(e.toString());
		}

		finally {
			// Closing a statement that is already closed has no effect in JDBC, so closing the
			// last statement again here does no harm. An exception thrown from this block replaces
			// any exception already propagating from the try.
			try {

				if (theStatement != null) {
					theStatement.close();
				}

				if (theConnection != null) {
					theConnection.close();
				}

			} catch (SQLException se) {
				throw new LoggingException(se.toString());
			}
		}

		return theCallID;
	}

	/*
	 * Protected and Private Methods
	 */

	
	/**
	 * @see com.lanrenor.server.userManagement.CallRecordLogger#getLastCallRecord(com.lanrenor.server.session.user.CallRecordQuery)
	 */
	protected CallRecord getLastCallRecord(CallRecordQuery theCallRecordQuery)
			throws LoggingException, UserException {

		Connection theConnection = null;

		PreparedStatement theStatement = null;

		PreparedStatement theFlagStatement = null;

		try {

			theConnection = source.getConnection();

			if (theConnection == null) {

				throw new LoggingException(
						"Unable to acquire free connection from pool.");
			}

			// LAST_CALL_SEARCH_TYPE sorts by start_time descending, so the first row is the most
			// recent matching call.
			theStatement = getSessionsStatement(theConnection,
					LAST_CALL_SEARCH_TYPE, theCallRecordQuery);

			ResultSet theSessionInfo = theStatement.executeQuery();

			// No matching session gives a null result, not an exception.
			if (!theSessionInfo.first()) {

				return null;
			}

			else {

				// Only the first session row is used; its call_id selects that call's flag rows.
				int theCallID = theSessionInfo.getInt("call_id");

				String theSQL = "SELECT * FROM flags WHERE call_id = ?";

				theFlagStatement = theConnection.prepareStatement(theSQL,
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_UPDATABLE);

				theFlagStatement.setInt(1, theCallID);

				ResultSet theFlagInfo = theFlagStatement.executeQuery();

				// The CallRecord is built before the finally block runs, so both result sets are
				// still open while its constructor reads them.
				return (new CallRecord(theSessionInfo, theFlagInfo));
			}

		}

		catch (SQLException e) {
			throw new LoggingException(e.toString());
		}

		finally {
			// The statements are closed before the connection they came from.
			try {

				if (theStatement != null) {
					theStatement.close();
				}

				if (theFlagStatement != null) {
					theFlagStatement.close();
				}

				if (theConnection != null) {
					theConnection.close();
				}

			} catch (SQLException se) {
				throw new LoggingException(se.toString());
			}
		}
	}

	/**
	 * @see com.lanrenor.server.userManagement.CallRecordLogger#getFirstCallRecord(com.lanrenor.server.session.user.CallRecordQuery)
	 */
	protected CallRecord getFirstCallRecord(CallRecordQuery theCallRecordQuery)
			throws LoggingException, UserException {

		Connection theConnection = null;

		PreparedStatement theStatement = null;

		PreparedStatement theFlagStatement = null;

		try {

			theConnection = source.getConnection();

			if (theConnection == null) {

				throw new LoggingException(
						"Unable to acquire free connection from pool.");
			}

			// Same steps as getLastCallRecord; only the search type differs, which gives ascending
			// start_time order.
			theStatement = getSessionsStatement(theConnection,
					FIRST_CALL_SEARCH_TYPE, theCallRecordQuery);

			ResultSet theSessionInfo = theStatement.executeQuery();

			if (!theSessionInfo.first()) {

				return null;
			}

			else {

				int theCallID = theSessionInfo.getInt("call_id");

				String theSQL = "SELECT * FROM flags WHERE call_id = ?";

				theFlagStatement = theConnection.prepareStatement(theSQL,
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_UPDATABLE);

				theFlagStatement.setInt(1, theCallID);

				ResultSet theFlagInfo = theFlagStatement.executeQuery();

				return (new CallRecord(theSessionInfo, theFlagInfo));
			}

		}

		catch (SQLException e) {
			throw new LoggingException(e.toString());
		}

		finally {
			try {

				if (theStatement != null) {
					theStatement.close();
				}

				if (theFlagStatement != null) {
					theFlagStatement.close();
				}

				if (theConnection != null) {
					theConnection.close();
				}

			} catch (SQLException se) {
				throw new LoggingException(se.toString());
			}
		}
	}

	/**
	 * @see com.lanrenor.server.userManagement.CallRecordLogger#getNumCallRecords(com.lanrenor.server.session.user.CallRecordQuery)
	 */
	protected int getNumCallRecords(CallRecordQuery theCallRecordQuery)
			throws LoggingException {

		Connection theConnection = null;

		PreparedStatement theStatement = null;

		try {

			theConnection = source.getConnection();

			if (theConnection == null) {

				throw new LoggingException(
						"Unable to acquire free connection from pool.");
			}

			theStatement = getSessionsStatement(theConnection,
					NUM_CALLS_SEARCH_TYPE, theCallRecordQuery);

			ResultSet theNumSessions = theStatement.executeQuery();

			// A COUNT query returns exactly one row, so first() always lands on the count, which
			// is read by column index.
			theNumSessions.first();

			return theNumSessions.getInt(1);
		}

		catch (SQLException e) {
			throw new LoggingException(e.toString());
		}

		finally {
			try {

				if (theStatement != null) {
					theStatement.close();
				}

				if (theConnection != null) {
					theConnection.close();
				}

			} catch (SQLException se) {
				throw new LoggingException(se.toString());
			}
		}
	}

	/**
	 * Returns a database statement for getting sessions from the database.
	 * 
	 * @param theConnection
	 *            The database connection to use.
	 * @param theQueryType
	 *            The type of query to perform.
	 * @param theCallRecordQuery
	 *            The constraints for the query.
	 * @return The lookup statement.
	 */
	private PreparedStatement getSessionsStatement(Connection theConnection,
			int theQueryType, CallRecordQuery theCallRecordQuery)
			throws SQLException {

		String theSQL = null;

		// Counting queries select only the count; the other types select every sessions column.
		// The outerquery alias lets the flag subqueries refer back to the session row.
		if (theQueryType == NUM_CALLS_SEARCH_TYPE) {

			theSQL = "SELECT COUNT (call_id) FROM sessions outerquery";
		}

		else {

			theSQL = "SELECT * FROM sessions outerquery";
		}

		// Holds the WHERE terms in the order they are added. The bindings further down must follow
		// exactly this order, so a new constraint has to be added in both places at the same
		// position.
		ArrayList theQueryAddOns = new ArrayList();

		Integer theCallID = theCallRecordQuery.getCallIdConstraint();

		// Integer constraints are skipped only when they equal WILDCARD_INTEGER; a null adds an
		// equality term that is later bound to SQL NULL.
		if (theCallID == null
				|| theCallID.intValue() != CallRecordQuery.WILDCARD_INTEGER.intValue()) {

			theQueryAddOns.add("call_id = ?");
		}

		String theSource = theCallRecordQuery.getSourceConstraint();

		// String constraints are skipped only when they equal the wildcard string; a null still
		// adds a term, bound to a null string later.
		if (theSource == null || !theSource.equals("%%%%%")) {

			theQueryAddOns.add("source = ?");
		}

		Integer theAppID = theCallRecordQuery.getAppIdConstraint();

		if (theAppID == null
				|| theAppID.intValue() != CallRecordQuery.WILDCARD_INTEGER.intValue()) {

			theQueryAddOns.add("app_id = ?");
		}

		String theANI = theCallRecordQuery.getAniConstraint();

		if (theANI == null || !theANI.equals("%%%%%")) {

			theQueryAddOns.add("ani = ?");
		}

		String theDNIS = theCallRecordQuery.getDnisConstraint();

		if (theDNIS == null || !theDNIS.equals("%%%%%")) {

			theQueryAddOns.add("dnis = ?");
		}

		String theUUI = theCallRecordQuery.getUuiConstraint();

		if (theUUI == null || !theUUI.equals("%%%%%")) {

			theQueryAddOns.add("uui = ?");
		}

		String theIIDigits = theCallRecordQuery.getIIDigitsConstraint();

		if (theIIDigits == null || !theIIDigits.equals("%%%%%")) {

			theQueryAddOns.add("iidigits = ?");
		}

		String theAreaCode = theCallRecordQuery.getAreaCodeConstraint();

		if (theAreaCode == null || !theAreaCode.equals("%%%%%")) {

			theQueryAddOns.add("area_code = ?");
		}

		String theExchange = theCallRecordQuery.getExchangeConstraint();

		if (theExchange == null || !theExchange.equals("%%%%%")) {

			theQueryAddOns.add("exchange = ?");
		}

		Integer theUID = theCallRecordQuery.getUidConstraint();

		if (theUID == null
				|| theUID.intValue() != CallRecordQuery.WILDCARD_INTEGER.intValue()) {

			theQueryAddOns.add("uid = ?");
		}

		// The range bounds are kept in locals so that the binding step knows which time terms were
		// added.
		Date theStartOfStartTimeRange = null;

		Date theEndOfStartTimeRange = null;

		Date theStartOfEndTimeRange = null;

		Date theEndOfEndTimeRange = null;

		Query.TimeRange theStartTimeRange = theCallRecordQuery
				.getCallStartTimeRangeConstraint();

		// Each end of a time range is optional, so a range may add zero, one or two terms. For
		// example, a start range with only a start time adds just "start_time >= ?".
		if (theStartTimeRange != null) {

			theStartOfStartTimeRange = theStartTimeRange.getStartTime();

			if (theStartOfStartTimeRange != null) {

				theQueryAddOns.add("start_time >= ?");
			}

			theEndOfStartTimeRange = theStartTimeRange.getEndTime();

			if (theEndOfStartTimeRange != null) {

				theQueryAddOns.add("start_time <= ?");
			}
		}

		Query.TimeRange theEndTimeRange = theCallRecordQuery
				.getCallEndTimeRangeConstraint();

		if (theEndTimeRange != null) {

			theStartOfEndTimeRange = theEndTimeRange.getStartTime();

			if (theStartOfEndTimeRange != null) {

				theQueryAddOns.add("end_time >= ?");
			}

			theEndOfEndTimeRange = theEndTimeRange.getEndTime();

			if (theEndOfEndTimeRange != null) {

				theQueryAddOns.add("end_time <= ?");
			}
		}

		// Each flag name that is not the wildcard adds its own EXISTS term, so a call matches only
		// if it has every listed flag.
		ArrayList theFlagList = theCallRecordQuery.getFlagNameConstraints();

		if (theFlagList != null) {

			for (int i = 0; i < theFlagList.size(); i++) {

				String theTempFlag = (String) theFlagList.get(i);

				if (!theTempFlag.equals("%%%%%")) {

					// The subquery links flags to the current session row through the innerquery
					// and outerquery aliases.
					theQueryAddOns.add("EXISTS (SELECT flag_name, call_id "
							+ "FROM flags innerquery "
							+ "WHERE flag_name = ? "
							+ "AND innerquery.call_id = outerquery.call_id)");
				}
			}
		}

		// APPEND CONSTRAINTS INTO SQL STATEMENT

		int theNumQueryAddOns = theQueryAddOns.size();

		// The first term follows WHERE and each later term follows AND. For example, app ID 5, a
		// start-range start time and flag "X", with all other constraints set to wildcards, gives
		// "SELECT * FROM sessions outerquery WHERE app_id = ? AND start_time >= ? AND EXISTS
		// (...)".
		if (theNumQueryAddOns > 0) {

			theSQL = theSQL + " WHERE " + (String) theQueryAddOns.get(0);
		}

		for (int i = 1; i < theNumQueryAddOns; i++) {

			theSQL = theSQL + " AND " + (String) theQueryAddOns.get(i);
		}

		// ADD ORDER BY

		if (theQueryType == LAST_CALL_SEARCH_TYPE) {

			theSQL += " ORDER BY start_time DESC";
		}

		else if (theQueryType == FIRST_CALL_SEARCH_TYPE) {

			theSQL += " ORDER BY start_time ASC";
		}

		// Read-only and scrollable, which lets the callers position the result set with first().
		PreparedStatement theStatement = theConnection.prepareStatement(theSQL,
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		// SET PLACE HOLDERS OF PREPARED STATEMENT

		int thePlaceHolderCounter = 0;

		// The counter starts at 0 and is raised before each bind, so parameter indexes run 1, 2, 3
		// and so on in term order. In the example above, 5 is bound to 1, the timestamp to 2 and
		// "X" to 3.
		if (theCallID == null) {

			thePlaceHolderCounter += 1;

			theStatement.setNull(thePlaceHolderCounter, java.sql.Types.INTEGER);
		}

		else {

			int theCallIDIntValue = theCallID.intValue();

			if (theCallIDIntValue != CallRecordQuery.WILDCARD_INTEGER
					.intValue()) {

				thePlaceHolderCounter += 1;

				theStatement.setInt(thePlaceHolderCounter, theCallIDIntValue);
			}
		}

		if (theSource == null || !theSource.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theSource);
		}

		if (theAppID == null) {

			thePlaceHolderCounter += 1;

			theStatement.setNull(thePlaceHolderCounter, java.sql.Types.INTEGER);
		}

		else {

			int theAppIDIntValue = theAppID.intValue();

			if (theAppIDIntValue != CallRecordQuery.WILDCARD_INTEGER.intValue()) {

				thePlaceHolderCounter += 1;

				theStatement.setInt(thePlaceHolderCounter, theAppIDIntValue);
			}
		}

		if (theANI == null || !theANI.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theANI);
		}

		if (theDNIS == null || !theDNIS.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theDNIS);
		}

		if (theUUI == null || !theUUI.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theUUI);
		}

		if (theIIDigits == null || !theIIDigits.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theIIDigits);
		}

		if (theAreaCode == null || !theAreaCode.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theAreaCode);
		}

		if (theExchange == null || !theExchange.equals("%%%%%")) {

			thePlaceHolderCounter += 1;

			theStatement.setString(thePlaceHolderCounter, theExchange);
		}

		if (theUID == null) {

			thePlaceHolderCounter += 1;

			theStatement.setNull(thePlaceHolderCounter, java.sql.Types.INTEGER);
		}

		else {

			int theUIDIntValue = theUID.intValue();

			if (theUIDIntValue != CallRecordQuery.WILDCARD_INTEGER.intValue()) {

				thePlaceHolderCounter += 1;

				theStatement.setInt(thePlaceHolderCounter, theUIDIntValue);
			}
		}

		// Each time bound is bound only when it was non-null, matching the terms added earlier.
		if (theStartOfStartTimeRange != null) {

			thePlaceHolderCounter += 1;

			theStatement.setTimestamp(thePlaceHolderCounter, DatabaseDAO
					.toTimestamp(theStartOfStartTimeRange));
		}

		if (theEndOfStartTimeRange != null) {

			thePlaceHolderCounter += 1;

			theStatement.setTimestamp(thePlaceHolderCounter, DatabaseDAO
					.toTimestamp(theEndOfStartTimeRange));
		}

		if (theStartOfEndTimeRange != null) {

			thePlaceHolderCounter += 1;

			theStatement.setTimestamp(thePlaceHolderCounter, DatabaseDAO
					.toTimestamp(theStartOfEndTimeRange));
		}

		if (theEndOfEndTimeRange != null) {

			thePlaceHolderCounter += 1;

			theStatement.setTimestamp(thePlaceHolderCounter, DatabaseDAO
					.toTimestamp(theEndOfEndTimeRange));
		}

		// The same wildcard test as the term-building loop is repeated, so one placeholder is
		// bound for each EXISTS term.
		if (theFlagList != null) {

			for (int i = 0; i < theFlagList.size(); i++) {

				String theTempFlag = (String) theFlagList.get(i);

				if (!theTempFlag.equals("%%%%%")) {

					thePlaceHolderCounter += 1;

					theStatement.setString(thePlaceHolderCounter, theTempFlag);
				}
			}
		}

		// The caller executes and closes the returned statement.
		return theStatement;
	}

}
