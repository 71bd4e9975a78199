package com.lanrenor.server.session;

import java.io.Serializable;

/**
 * The base of every API object the server hands to element, logger and user
 * code.  It holds nothing itself: the classes that work on a call extend
 * ComponentAPI, which keeps the call's ControllerData.
 */
public abstract class APIBase implements Serializable
{
	private static final long serialVersionUID = 1L;
}
