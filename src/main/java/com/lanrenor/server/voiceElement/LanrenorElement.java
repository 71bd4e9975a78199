package com.lanrenor.server.voiceElement;

/**
 * Marks the elements built into the server (as opposed to the elements of
 * the applications).
 **/
public interface LanrenorElement
{
}
