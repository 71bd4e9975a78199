package com.lanrenor.server.voiceElement;

/**
 * Describes a setting that configures an element (the type of
 * ElementBase.getSettings()).
 **/
public class Setting
{
}
