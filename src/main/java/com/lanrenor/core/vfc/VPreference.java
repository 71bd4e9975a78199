package com.lanrenor.core.vfc;

import java.io.Serializable;

/**
 * The VoiceXML preferences of a call that do not change from page to page:
 * the voice browser, the default audio path and the element being rendered.
 */
public class VPreference implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mVoiceBrowser;
	private final String mDefaultAudioPath;
	private String mElementName;

	/**
	 * Creates the preferences.
	 * 
	 * @param voiceBrowser     The voice browser the VoiceXML is written for
	 * @param defaultAudioPath The path audio file names are relative to
	 * @throws VException when the voice browser is null
	 */
	public VPreference(String voiceBrowser, String defaultAudioPath) throws VException
	{
		if (voiceBrowser == null)
		{
			throw new VException("The voice browser of a VoiceXML preference cannot be null.");
		}
		mVoiceBrowser = voiceBrowser;
		mDefaultAudioPath = defaultAudioPath;
	}

	/**
	 * @return The voice browser the VoiceXML is written for
	 */
	public String getVoiceBrowser()
	{
		return mVoiceBrowser;
	}

	/**
	 * @return The path audio file names are relative to
	 */
	public String getDefaultAudioPath()
	{
		return mDefaultAudioPath;
	}

	/**
	 * @return The name of the element being rendered
	 */
	public String getElementName()
	{
		return mElementName;
	}

	/**
	 * Sets the name of the element being rendered.
	 * 
	 * @param elementName The element name
	 */
	public void setElementName(String elementName)
	{
		mElementName = elementName;
	}
}
