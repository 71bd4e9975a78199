package com.lanrenor.server.session;

import java.io.Serializable;

/**
 * One element data value and its type, as kept in the call's session.
 */
public class ElementDataStore implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The value. */
	public String value;

	/** The type: one of the ElementDataTypes constants. */
	public int type;

	/**
	 * Creates the store of one element data value.
	 * 
	 * @param value The value
	 * @param type  The type, one of the ElementDataTypes constants
	 */
	public ElementDataStore(String value, int type)
	{
		this.value = value;
		this.type = type;
	}
}
