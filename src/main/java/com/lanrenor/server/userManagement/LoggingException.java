package com.lanrenor.server.userManagement;

/**
 * Thrown by the user management loggers when the database cannot be reached
 * or a statement fails. UserManagementLoggerAPI turns it into a
 * LanrenorException.
 */
public class LoggingException extends Exception
{
    /**
     * @param message what went wrong
     */
    public LoggingException(String message)
    {
        super(message);
    }
}
