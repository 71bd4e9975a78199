package com.lanrenor.server.voicexml;

import java.io.Serializable;

/**
 * A VoiceXML insert of a call flow: its name and the source of the VoiceXML
 * it inserts.
 */
public class VxmlInsertElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mName;
	private final String mSrc;

	/**
	 * Creates the VoiceXML insert.
	 * 
	 * @param name The element name of the insert
	 * @param src  The source of the VoiceXML it inserts
	 */
	public VxmlInsertElement(String name, String src)
	{
		mName = name;
		mSrc = src;
	}

	/**
	 * @return The element name of the insert
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * @return The source of the VoiceXML it inserts
	 */
	public String getSrc()
	{
		return mSrc;
	}
}
