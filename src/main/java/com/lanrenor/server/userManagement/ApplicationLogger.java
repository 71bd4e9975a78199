package com.lanrenor.server.userManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Writes the applications table of a user management database. One subclass
 * per database type.
 *
 * @see UserManagementLoggerFactory
 */
public abstract class ApplicationLogger
{
    /** The database. */
    protected DataSource source;

    /**
     * @param source the data source to get connections from
     */
    protected ApplicationLogger(DataSource source)
    {
        this.source = source;
    }

    /**
     * Prepares a statement the way this database needs it.
     */
    protected abstract PreparedStatement prepareStatement(Connection theConnection,
                                                          String theSQLStatement)
        throws SQLException;

    /**
     * Adds an application to the applications table.
     *
     * @param appName the application name
     * @return the id the database gave it
     */
    protected abstract int addApplication(String appName) throws LoggingException;

    /**
     * Looks up the id of an application.
     *
     * @param appName the application name
     * @return its id, or null if the applications table does not hold it
     */
    protected Integer getApplicationId(String appName) throws LoggingException
    {
        String sql = "SELECT app_id FROM applications WHERE application_name = ?";
        Connection conn = null;
        PreparedStatement s = null;
        ResultSet rs = null;
        try
        {
            conn = source.getConnection();
            if (conn == null)
            {
                throw new LoggingException("Unable to acquire free connection from pool.");
            }
            s = prepareStatement(conn, sql);
            s.setString(1, appName);
            rs = s.executeQuery();
            if (rs.next())
            {
                return Integer.valueOf(rs.getInt(1));
            }
            return null;
        }
        catch (SQLException e)
        {
            throw new LoggingException(e.toString());
        }
        finally
        {
            try
            {
                if (rs != null) rs.close();
                if (s != null) s.close();
                if (conn != null) conn.close();
            }
            catch (SQLException se)
            {
                throw new LoggingException(se.toString());
            }
        }
    }
}
