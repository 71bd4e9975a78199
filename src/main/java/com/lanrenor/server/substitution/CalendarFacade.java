package com.lanrenor.server.substitution;

/**
 * The calendar access a substitute method is given. No method uses it yet.
 */
public class CalendarFacade {
}
