package com.lanrenor.server.userManagement;

import com.lanrenor.server.session.user.CallRecord;
import com.lanrenor.server.session.user.CallRecordQuery;
import com.lanrenor.server.session.user.UserException;

import javax.sql.DataSource;

/**
 * Reads and writes the sessions and flags tables (the call records) of a
 * user management database. One subclass per database type.
 *
 * @see UserManagementLoggerFactory
 */
public abstract class CallRecordLogger
{
    /** The database. */
    protected DataSource source;

    /**
     * @param source the data source to get connections from
     */
    protected CallRecordLogger(DataSource source)
    {
        this.source = source;
    }

    /**
     * Adds a call record and its flags.
     *
     * @return the call id the database gave the record
     */
    protected abstract int addCallRecord(CallRecord record) throws LoggingException;

    /**
     * @return the matching call record that started last, or null if none matches
     */
    protected abstract CallRecord getLastCallRecord(CallRecordQuery query)
        throws LoggingException, UserException;

    /**
     * @return the matching call record that started first, or null if none matches
     */
    protected abstract CallRecord getFirstCallRecord(CallRecordQuery query)
        throws LoggingException, UserException;

    /**
     * @return how many call records match the query
     */
    protected abstract int getNumCallRecords(CallRecordQuery query) throws LoggingException;
}
