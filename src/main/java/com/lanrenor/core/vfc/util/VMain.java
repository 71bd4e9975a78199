package com.lanrenor.core.vfc.util;

import java.io.Serializable;

/**
 * A VoiceXML page being built for a response.
 */
public class VMain implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty page.
	 */
	public VMain()
	{
	}
}
