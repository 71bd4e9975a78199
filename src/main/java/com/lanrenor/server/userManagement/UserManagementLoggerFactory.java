package com.lanrenor.server.userManagement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.xml.Settings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Creates the tables of an application's user management database and gives
 * the loggers for its type. The settings of the application name the type
 * (<code>mysql</code> or <code>sqlserver</code>) and the JNDI name of the
 * DataSource, looked up as <code>java:comp/env/&lt;jndi&gt;</code>.
 */
public class UserManagementLoggerFactory
{
    /** The database type of MySQL (and MariaDB). */
    static final String MYSQL = "mysql";

    /** The database type of Microsoft SQL Server. */
    static final String SQLSERVER = "sqlserver";

    // The tables, in creation order, and their DDL per database type
    private static final String[] TABLES =
        { "applications", "users", "user_phone", "sessions", "flags" };

    private static final String[] MYSQL_DDL = {
        "CREATE TABLE applications ("
            + "app_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "application_name VARCHAR(255) NOT NULL)",
        "CREATE TABLE users ("
            + "uid INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "external_uid VARCHAR(255), account_created DATETIME(3), "
            + "account_modified DATETIME(3), account_number VARCHAR(255), "
            + "pin VARCHAR(255), name VARCHAR(255), birthday VARCHAR(255), "
            + "zip_code VARCHAR(255), gender VARCHAR(255), social_security VARCHAR(255), "
            + "country VARCHAR(255), language VARCHAR(255), custom1 VARCHAR(255), "
            + "custom2 VARCHAR(255), custom3 VARCHAR(255), custom4 VARCHAR(255))",
        "CREATE TABLE user_phone ("
            + "uid INT NOT NULL, phone VARCHAR(255) NOT NULL, INDEX (uid), INDEX (phone))",
        "CREATE TABLE sessions ("
            + "call_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
            + "source VARCHAR(255), app_id INT NOT NULL, ani VARCHAR(255), "
            + "dnis VARCHAR(255), uui VARCHAR(255), iidigits VARCHAR(255), "
            + "area_code VARCHAR(255), exchange VARCHAR(255), uid INT, "
            + "start_time DATETIME(3), end_time DATETIME(3), INDEX (start_time))",
        "CREATE TABLE flags ("
            + "call_id INT NOT NULL, flag_name VARCHAR(255) NOT NULL, "
            + "flag_time DATETIME(3) NOT NULL, INDEX (call_id))"
    };

    private static final String[] SQLSERVER_DDL = {
        "CREATE TABLE applications ("
            + "app_id INT IDENTITY PRIMARY KEY, "
            + "application_name VARCHAR(255) NOT NULL)",
        "CREATE TABLE users ("
            + "uid INT IDENTITY PRIMARY KEY, "
            + "external_uid VARCHAR(255), account_created DATETIME2, "
            + "account_modified DATETIME2, account_number VARCHAR(255), "
            + "pin VARCHAR(255), name VARCHAR(255), birthday VARCHAR(255), "
            + "zip_code VARCHAR(255), gender VARCHAR(255), social_security VARCHAR(255), "
            + "country VARCHAR(255), language VARCHAR(255), custom1 VARCHAR(255), "
            + "custom2 VARCHAR(255), custom3 VARCHAR(255), custom4 VARCHAR(255))",
        "CREATE TABLE user_phone ("
            + "uid INT NOT NULL, phone VARCHAR(255) NOT NULL)",
        "CREATE TABLE sessions ("
            + "call_id INT IDENTITY PRIMARY KEY, "
            + "source VARCHAR(255), app_id INT NOT NULL, ani VARCHAR(255), "
            + "dnis VARCHAR(255), uui VARCHAR(255), iidigits VARCHAR(255), "
            + "area_code VARCHAR(255), exchange VARCHAR(255), uid INT, "
            + "start_time DATETIME2, end_time DATETIME2)",
        "CREATE TABLE flags ("
            + "call_id INT NOT NULL, flag_name VARCHAR(255) NOT NULL, "
            + "flag_time DATETIME2 NOT NULL)"
    };

    private UserManagementLoggerFactory()
    {
    }

    /**
     * Creates the tables of the application's user management database that
     * are not there yet. Does nothing when the application has no user
     * management database.
     *
     * @param config the application
     * @throws LanrenorException if the database type is unknown, the
     * DataSource cannot be found or a table cannot be created
     */
    public static void createDbTables(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        Settings settings = config.getSettings();
        if (settings.getUserManagementDB() == null
            || settings.getUserManagementJNDI() == null)
        {
            return;
        }
        String[] ddl = isSqlServer(config) ? SQLSERVER_DDL : MYSQL_DDL;
        DataSource source = getDataSource(config);

        Connection conn = null;
        Statement s = null;
        String table = null;
        try
        {
            conn = source.getConnection();
            if (conn == null)
            {
                throw new LanrenorException("Unable to acquire free connection from pool.");
            }
            conn.setAutoCommit(true);
            s = conn.createStatement();
            for (int i = 0; i < TABLES.length; i++)
            {
                table = TABLES[i];
                if (!tableExists(conn, table))
                {
                    s.executeUpdate(ddl[i]);
                }
            }
        }
        catch (SQLException e)
        {
            throw new LanrenorException("Could not create the user management table "
                + table + " of application " + config.getAppName(), e);
        }
        finally
        {
            try
            {
                if (s != null) s.close();
                if (conn != null) conn.close();
            }
            catch (SQLException ignore)
            {
            }
        }
    }

    /**
     * @return the user logger of the application's database
     */
    static UserLogger getUserLogger(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        DataSource source = getDataSource(config);
        return isSqlServer(config) ? new SqlServerUserLogger(source)
                                   : new MySqlUserLogger(source);
    }

    /**
     * @return the call record logger of the application's database
     */
    static CallRecordLogger getCallRecordLogger(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        DataSource source = getDataSource(config);
        return isSqlServer(config) ? new SqlServerCallRecordLogger(source)
                                   : new MySqlCallRecordLogger(source);
    }

    /**
     * @return the application logger of the application's database
     */
    static ApplicationLogger getApplicationLogger(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        DataSource source = getDataSource(config);
        return isSqlServer(config) ? new SqlServerApplicationLogger(source)
                                   : new MySqlApplicationLogger(source);
    }

    // True for sqlserver, false for mysql; any other type is an error.
    private static boolean isSqlServer(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        String type = config.getSettings().getUserManagementDB();
        if (MYSQL.equalsIgnoreCase(type))
        {
            return false;
        }
        if (SQLSERVER.equalsIgnoreCase(type))
        {
            return true;
        }
        throw new LanrenorException("Unknown user management database type '" + type
            + "' for application " + config.getAppName() + ": use " + MYSQL
            + " or " + SQLSERVER + ".");
    }

    // Looks the application's DataSource up in JNDI.
    private static DataSource getDataSource(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        String name = "java:comp/env/" + config.getSettings().getUserManagementJNDI();
        try
        {
            return (DataSource) new InitialContext().lookup(name);
        }
        catch (NamingException e)
        {
            throw new LanrenorException("Could not find the user management DataSource "
                + name + " of application " + config.getAppName(), e);
        }
    }

    // A table exists when selecting from it works (portable across databases
    // and identifier case rules).
    private static boolean tableExists(Connection conn, String table)
    {
        Statement probe = null;
        try
        {
            probe = conn.createStatement();
            probe.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0").close();
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (probe != null) probe.close();
            }
            catch (SQLException ignore)
            {
            }
        }
    }
}
