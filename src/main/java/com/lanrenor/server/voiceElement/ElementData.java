package com.lanrenor.server.voiceElement;

/**
 * Describes an element data an element creates.
 **/
public class ElementData
{
	private final String name;
	private final String description;

	/**
	 * Creates the description of an element data an element creates.
	 * 
	 * @param name the name of the element data
	 * @param description what the element data is for
	 */
	public ElementData(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the name of the element data
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return what the element data is for
	 */
	public String getDescription()
	{
		return description;
	}
}
