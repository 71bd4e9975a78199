/*
 * Records a new application name in the applications table and returns its generated ID. The
 * insert and the ID lookup run in one transaction on a single pooled connection, so the ID read
 * belongs to this insert. On an SQLException the transaction is rolled back and the error is
 * rethrown as a LoggingException. The finally block closes the result set, statement and
 * connection in all cases.
 */
package com.lanrenor.server.userManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
   Implements addApplication().

   @see com.lanrenor.server.userManagement.ApplicationLogger
*/

public class MySqlApplicationLogger extends ApplicationLogger {
    
    public MySqlApplicationLogger(DataSource source) {
        super(source);
    }   

    /**
     * Creates a plain statement for the given SQL on the caller's connection.
     */
    protected PreparedStatement prepareStatement(Connection theConnection,
                                                 String theSQLStatement)
                                                 
                                                 throws SQLException {
        return theConnection.prepareStatement(theSQLStatement);
    }
            
    /**
       Adds a new application to the database.
       @param appName name of the application.
       @return the application ID of the newly
                       added application.
    */
    protected int addApplication (String appName) 
        
        throws LoggingException {
    
        int appId = 0;
        String sql = "INSERT INTO applications (application_name) values (?)";
        PreparedStatement s = null;
        Connection conn = null;
        ResultSet appIdSet = null;
        
        try { 
            conn = source.getConnection();   
            if (conn == null) {
                throw new LoggingException("Unable to acquire free connection from pool.");
            }
            // Auto-commit is turned off so the insert and the ID read commit together, or roll
            // back together on failure.
            conn.setAutoCommit(false);
            s = conn.prepareStatement(sql);
            s.setString(1, appName);
            s.execute();
            // The insert statement is closed before s is reassigned, so finally only needs to
            // close the second statement.
            s.close();
            
            // LAST_INSERT_ID() is tracked per connection in MySQL, so it must run on the same conn
            // as the insert; selecting it FROM applications yields one identical row per table
            // row, and only the first is read.
            sql = "SELECT LAST_INSERT_ID() FROM applications";
            s = conn.prepareStatement(sql);
            appIdSet = s.executeQuery();
            appIdSet.first();
            
            appId = appIdSet.getInt(1);
            conn.commit();
        }
        catch (SQLException e) {
            // A rollback failure is ignored so that the original SQL error is the one reported.
            try { if (conn != null) conn.rollback(); } catch (SQLException ignore) { }
            throw new LoggingException(e.toString());
        }
        finally {
            // Closes resources in reverse order of opening; an error while closing is also
            // rethrown as a LoggingException.
            try {
                if (appIdSet != null) appIdSet.close();
                if (s != null) s.close();
                if (conn != null) conn.close();
            }
            catch (SQLException se) {
                throw new LoggingException(se.toString());
            }
        }
        return appId;
    }
}
