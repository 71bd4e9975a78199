/*
 * Records application names in a SQL Server database through the connection pool held by the base
 * class. addApplication inserts a name, commits, then reads the new row's id with @@IDENTITY on
 * the same connection. Any SQL error rolls back uncommitted work and is rethrown as
 * LoggingException.
 */
package com.lanrenor.server.userManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**************************************************************************************
 *
 * User Management Logging Implementations
 *
 **************************************************************************************/

public class SqlServerApplicationLogger extends ApplicationLogger {

	/*
	 * Public Methods
	 */

	public SqlServerApplicationLogger(DataSource source) {

		super(source);
		
	}

	/**
	 * Sets the proper cursor type and concurrency on the statement.
	 */
	protected PreparedStatement prepareStatement(Connection theConnection,
			String theSQLStatement) throws SQLException {

		// Scroll-insensitive cursors allow first() to position on a row, which forward-only
		// cursors do not.
		return theConnection.prepareStatement(theSQLStatement,
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_UPDATABLE);
	}
	
	/**
	 * Adds an application to the database.
	 */
	protected int addApplication(String theAppName) throws LoggingException {
		
		int theAppId = 0;

		String theSQL = "INSERT INTO applications (application_name) "
				+ "values (?)";

		PreparedStatement theStatement = null;

		Connection theConnection = null;

		ResultSet theAppIdSet = null;

		try {

			theConnection = source.getConnection();

			// Raised inside the try but not an SQLException, so no rollback happens, and finally
			// finds nothing to close.
			if (theConnection == null) {

				throw new LoggingException(
						"Unable to acquire free connection from pool.");
			}

			// Auto-commit is off, so the insert is kept only by the explicit commit below.
			theConnection.setAutoCommit(false);

			// INSERT APPLICATION INFO

			theStatement = theConnection.prepareStatement(theSQL,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

			theStatement.setString(1, theAppName);

			theStatement.executeUpdate();

			// Closed here because the variable is reused; finally closes only the second
			// statement.
			theStatement.close();

			theConnection.commit();

			// @@IDENTITY is the last identity value made in this session, so it must run on the
			// same connection. Selecting it FROM applications repeats that value once per table
			// row, hence first().
			theSQL = "SELECT @@IDENTITY FROM applications";

			theStatement = theConnection.prepareStatement(theSQL,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);

			theAppIdSet = theStatement.executeQuery();

			theAppIdSet.first();

			theAppId = theAppIdSet.getInt(1);

			theConnection.commit();

		}

		catch (SQLException e) {
			
			try {
				
				if (theConnection != null) {
					// Once the insert is committed, a failure in the id query leaves the inserted
					// row in place.
					theConnection.rollback();
				}
			
			} catch (SQLException ignore) {
				
			}

			throw new LoggingException(e.toString());
		}

		finally {
			try {

				if (theAppIdSet != null) {
					theAppIdSet.close();
				}

				if (theStatement != null) {
					theStatement.close();
				}

				if (theConnection != null) {
					theConnection.close();
				}

			} catch (SQLException se) {
				// A close failure replaces any LoggingException already thrown from the catch
				// block.
				throw new LoggingException(se.toString());
			}
		}

		return theAppId;
	}

}
