package com.lanrenor.core.data;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Helpers shared by the classes that read and write the databases.
 */
public final class DatabaseDAO
{
    private DatabaseDAO()
    {
    }

    /**
     * Converts a date to the timestamp a JDBC statement takes.
     *
     * @param date the date to convert, may be null
     * @return a timestamp of the same instant, or null if date is null
     */
    public static Timestamp toTimestamp(Date date)
    {
        if (date == null)
        {
            return null;
        }
        return new Timestamp(date.getTime());
    }
}
