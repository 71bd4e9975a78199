package com.lanrenor.server.voiceElement;

/**
 * Describes an element data an element creates (the type of
 * ElementBase.getElementData()).
 **/
public class ElementData
{
}
