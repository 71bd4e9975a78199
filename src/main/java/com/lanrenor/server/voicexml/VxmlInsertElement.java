package com.lanrenor.server.voicexml;

/**
 * A VoiceXML insert of a call flow (the type of ControllerData's current
 * insert).
 **/
public class VxmlInsertElement
{
}
