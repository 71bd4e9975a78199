package com.lanrenor.server.userManagement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.CallRecordQuery;
import com.lanrenor.server.session.user.User;
import com.lanrenor.server.session.user.UserByAni;
import com.lanrenor.server.session.user.UserQuery;

import java.util.ArrayList;
import java.util.Date;

/**
 * The user management database of an application, as UserAPI, the
 * application start-up and the end of a call use it. Each method takes the
 * loggers of the application's database type from UserManagementLoggerFactory;
 * a LoggingException becomes a LanrenorException (a UserException passes
 * through unchanged).
 */
public class UserManagementLoggerAPI
{
    private UserManagementLoggerAPI()
    {
    }

    /**
     * Adds a user and its phone numbers.
     *
     * @return the uid the database gave the user
     */
    public static int addUser(LanrenorServerConfiguration config, User user)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getUserLogger(checked(config)).addUser(user);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * @return the user of that uid, or null if there is none
     */
    public static User getUser(LanrenorServerConfiguration config, int uid)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getUserLogger(checked(config)).getUser(uid);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * @return the users (User objects) matching the query
     */
    public static ArrayList getUsers(LanrenorServerConfiguration config, UserQuery query)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getUserLogger(checked(config)).getUsers(query);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * @return how many users match the query
     */
    public static int getNumUsers(LanrenorServerConfiguration config, UserQuery query)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getUserLogger(checked(config)).getNumUsers(query);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * Writes a user over the row of its uid.
     *
     * @return the number of user rows updated (0: unknown uid)
     */
    public static int updateUser(LanrenorServerConfiguration config, User user,
                                 Date modifiedDate)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getUserLogger(checked(config))
                .updateUser(user, modifiedDate);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * Deletes a user and its phone numbers.
     *
     * @return the number of user rows deleted (0: unknown uid)
     */
    public static int deleteUser(LanrenorServerConfiguration config, int uid)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getUserLogger(checked(config)).deleteUser(uid);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * Finds the users that have the ANI among their phone numbers.
     *
     * @return the users found
     */
    public static UserByAni getUserByAni(LanrenorServerConfiguration config, String ani)
        throws LanrenorException
    {
        UserQuery query = new UserQuery();
        query.addPhoneNumberConstraint(ani);
        ArrayList<User> users = new ArrayList<User>();
        for (Object user : getUsers(config, query))
        {
            if (user != null)
            {
                users.add((User) user);
            }
        }
        return new UserByAni(users);
    }

    /**
     * @return the matching call record that started last, or null
     */
    public static CallRecord getLastCallRecord(LanrenorServerConfiguration config,
                                               CallRecordQuery query)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getCallRecordLogger(checked(config))
                .getLastCallRecord(query);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * @return the matching call record that started first, or null
     */
    public static CallRecord getFirstCallRecord(LanrenorServerConfiguration config,
                                                CallRecordQuery query)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getCallRecordLogger(checked(config))
                .getFirstCallRecord(query);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * @return how many call records match the query
     */
    public static int getNumCallRecords(LanrenorServerConfiguration config,
                                        CallRecordQuery query)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getCallRecordLogger(checked(config))
                .getNumCallRecords(query);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * Adds the record of a call that has ended.
     *
     * @return the call id the database gave the record
     */
    public static int addCallRecord(LanrenorServerConfiguration config, CallRecord record)
        throws LanrenorException
    {
        try
        {
            return UserManagementLoggerFactory.getCallRecordLogger(checked(config))
                .addCallRecord(record);
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    /**
     * Gives the id of the application in its user management database,
     * adding the application when the database does not know its name yet.
     *
     * @return the application id
     */
    public static synchronized Integer addApplication(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        try
        {
            ApplicationLogger logger =
                UserManagementLoggerFactory.getApplicationLogger(checked(config));
            Integer appId = logger.getApplicationId(config.getAppName());
            if (appId == null)
            {
                appId = Integer.valueOf(logger.addApplication(config.getAppName()));
            }
            return appId;
        }
        catch (LoggingException e)
        {
            throw failure(config, e);
        }
    }

    // The configuration, or an error when there is none (unknown application).
    private static LanrenorServerConfiguration checked(LanrenorServerConfiguration config)
        throws LanrenorException
    {
        if (config == null)
        {
            throw new LanrenorException("No loaded application for the user management "
                + "database.");
        }
        return config;
    }

    private static LanrenorException failure(LanrenorServerConfiguration config,
                                             LoggingException e)
    {
        return new LanrenorException("The user management database of application "
            + config.getAppName() + " failed: " + e.getMessage(), e);
    }
}
