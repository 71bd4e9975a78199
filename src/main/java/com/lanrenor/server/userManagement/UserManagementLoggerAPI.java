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
        return call(config, () -> UserManagementLoggerFactory.getUserLogger(config)
            .addUser(user));
    }

    /**
     * @return the user of that uid, or null if there is none
     */
    public static User getUser(LanrenorServerConfiguration config, int uid)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getUserLogger(config)
            .getUser(uid));
    }

    /**
     * @return the users (User objects) matching the query
     */
    public static ArrayList getUsers(LanrenorServerConfiguration config, UserQuery query)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getUserLogger(config)
            .getUsers(query));
    }

    /**
     * @return how many users match the query
     */
    public static int getNumUsers(LanrenorServerConfiguration config, UserQuery query)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getUserLogger(config)
            .getNumUsers(query));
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
        return call(config, () -> UserManagementLoggerFactory.getUserLogger(config)
            .updateUser(user, modifiedDate));
    }

    /**
     * Deletes a user and its phone numbers.
     *
     * @return the number of user rows deleted (0: unknown uid)
     */
    public static int deleteUser(LanrenorServerConfiguration config, int uid)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getUserLogger(config)
            .deleteUser(uid));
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
        return new UserByAni(getUsers(config, query));
    }

    /**
     * @return the matching call record that started last, or null
     */
    public static CallRecord getLastCallRecord(LanrenorServerConfiguration config,
                                               CallRecordQuery query)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getCallRecordLogger(config)
            .getLastCallRecord(query));
    }

    /**
     * @return the matching call record that started first, or null
     */
    public static CallRecord getFirstCallRecord(LanrenorServerConfiguration config,
                                                CallRecordQuery query)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getCallRecordLogger(config)
            .getFirstCallRecord(query));
    }

    /**
     * @return how many call records match the query
     */
    public static int getNumCallRecords(LanrenorServerConfiguration config,
                                        CallRecordQuery query)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getCallRecordLogger(config)
            .getNumCallRecords(query));
    }

    /**
     * Adds the record of a call that has ended.
     *
     * @return the call id the database gave the record
     */
    public static int addCallRecord(LanrenorServerConfiguration config, CallRecord record)
        throws LanrenorException
    {
        return call(config, () -> UserManagementLoggerFactory.getCallRecordLogger(config)
            .addCallRecord(record));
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
        ApplicationLogger logger = UserManagementLoggerFactory.getApplicationLogger(config);
        return call(config, () -> {
            Integer appId = logger.getApplicationId(config.getAppName());
            return appId != null ? appId
                                 : Integer.valueOf(logger.addApplication(config.getAppName()));
        });
    }

    // A piece of work on the loggers of an application's database.
    private interface Work<T>
    {
        T run() throws LoggingException, LanrenorException;
    }

    // Runs the work, turning a LoggingException into a LanrenorException.
    private static <T> T call(LanrenorServerConfiguration config, Work<T> work)
        throws LanrenorException
    {
        try
        {
            return work.run();
        }
        catch (LoggingException e)
        {
            throw new LanrenorException("The user management database of application "
                + config.getAppName() + " failed: " + e.getMessage(), e);
        }
    }
}
