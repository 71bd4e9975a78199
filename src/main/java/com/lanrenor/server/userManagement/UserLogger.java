package com.lanrenor.server.userManagement;

import com.lanrenor.server.session.user.User;
import com.lanrenor.server.session.user.UserQuery;

import java.util.ArrayList;
import java.util.Date;

import javax.sql.DataSource;

/**
 * Reads and writes the users and user_phone tables of a user management
 * database. One subclass per database type.
 *
 * @see UserManagementLoggerFactory
 */
public abstract class UserLogger
{
    /** The database. */
    protected DataSource source;

    /**
     * @param source the data source to get connections from
     */
    protected UserLogger(DataSource source)
    {
        this.source = source;
    }

    /**
     * Adds a user and its phone numbers.
     *
     * @return the uid the database gave the user
     */
    protected abstract int addUser(User u) throws LoggingException;

    /**
     * Writes a user's data (and phone numbers) over the row of its uid.
     *
     * @return the number of user rows updated
     */
    protected abstract int updateUser(User u, Date modifiedDate) throws LoggingException;

    /**
     * @return the user of that uid, or null if there is none
     */
    protected abstract User getUser(int uid) throws LoggingException;

    /**
     * @return the users (User objects) matching the query
     */
    protected abstract ArrayList getUsers(UserQuery query) throws LoggingException;

    /**
     * @return how many users match the query
     */
    protected abstract int getNumUsers(UserQuery query) throws LoggingException;

    /**
     * Deletes a user and its phone numbers.
     *
     * @return the number of user rows deleted
     */
    protected abstract int deleteUser(int uid) throws LoggingException;
}
