package com.lanrenor.server.session;

/**
 * The four types of element data.
 */
public interface ElementDataTypes
{
	/** A string value. */
	int PD_STRING = 0;
	/** An integer value. */
	int PD_INT = 1;
	/** A floating point value. */
	int PD_FLOAT = 2;
	/** A boolean value. */
	int PD_BOOLEAN = 3;
}
