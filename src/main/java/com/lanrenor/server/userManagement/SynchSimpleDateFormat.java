package com.lanrenor.server.userManagement;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleDateFormat that several threads may share for parsing: parsing is
 * synchronized on the instance (SimpleDateFormat itself is not thread safe).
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
     * Parses the text; parse(String) goes through this method.
     */
    public synchronized Date parse(String text, ParsePosition pos)
    {
        return super.parse(text, pos);
    }
}
