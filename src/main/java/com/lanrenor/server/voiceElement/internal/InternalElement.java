package com.lanrenor.server.voiceElement.internal;

/**
 * Marks the server's internal elements (subdialog start, return and invoke).
 * They are never offered for a generic class substitution.
 **/
public interface InternalElement
{
}
