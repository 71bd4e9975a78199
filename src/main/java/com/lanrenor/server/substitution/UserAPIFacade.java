package com.lanrenor.server.substitution;

/**
 * The user management access a substitute method is given. No method uses it yet.
 */
public class UserAPIFacade {
}
