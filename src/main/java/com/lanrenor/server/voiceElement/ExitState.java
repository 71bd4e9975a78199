package com.lanrenor.server.voiceElement;

/**
 * Describes an exit state an element can take (the type of
 * ElementBase.getExitStates()).
 **/
public class ExitState
{
}
