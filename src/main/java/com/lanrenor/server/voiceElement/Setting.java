package com.lanrenor.server.voiceElement;

/**
 * Describes a setting that configures an element.
 **/
public class Setting
{
	private final String name;
	private final String description;

	/**
	 * Creates the description of a setting that configures an element.
	 * 
	 * @param name the name of the setting
	 * @param description what the setting is for
	 */
	public Setting(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the name of the setting
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return what the setting is for
	 */
	public String getDescription()
	{
		return description;
	}
}
