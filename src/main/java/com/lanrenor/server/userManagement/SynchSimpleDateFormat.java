package com.lanrenor.server.userManagement;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleDateFormat that several threads may share: parsing and formatting
 * are synchronized on the instance (SimpleDateFormat itself is not thread
 * safe).
 */
public class SynchSimpleDateFormat extends SimpleDateFormat
{
    /**
     * @param pattern the pattern, as for SimpleDateFormat
     */
    public SynchSimpleDateFormat(String pattern)
    {
        super(pattern);
    }

    /**
     * Formats the date; every format(..) variant goes through this method.
     */
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo,
                                            FieldPosition pos)
    {
        return super.format(date, toAppendTo, pos);
    }

    /**
     * Parses the text; parse(String) goes through this method.
     */
    public synchronized Date parse(String text, ParsePosition pos)
    {
        return super.parse(text, pos);
    }
}
