package com.lanrenor.server.voiceElement;

/**
 * Describes an exit state an element can take.
 **/
public class ExitState
{
	private final String name;
	private final String description;

	/**
	 * Creates the description of an exit state an element can take.
	 * 
	 * @param name the name of the exit state
	 * @param description what the exit state is for
	 */
	public ExitState(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	/**
	 * @return the name of the exit state
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return what the exit state is for
	 */
	public String getDescription()
	{
		return description;
	}
}
