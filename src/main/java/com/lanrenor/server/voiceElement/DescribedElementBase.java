package com.lanrenor.server.voiceElement;

/**
 * The descriptions every element base gives by default: the class's simple
 * name and no settings, exit states or element data, until a subclass lists them.
 **/
abstract class DescribedElementBase extends ElementBase
{
	/**
	 * Returns the name of the element: the class's simple name unless a
	 * subclass says otherwise.
	 * @return the name
	 */
	public String getElementName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Returns the description of the element (none unless a subclass gives one).
	 * @return the description
	 */
	public String getDescription()
	{
		return "";
	}

	/**
	 * Returns the display folder of the element (none unless a subclass gives one).
	 * @return the folder name
	 */
	public String getDisplayFolderName()
	{
		return "";
	}

	/**
	 * Returns the settings of the element (none unless a subclass lists them).
	 * @return the settings
	 */
	public Setting[] getSettings() throws ElementException
	{
		return new Setting[0];
	}

	/**
	 * Returns the exit states of the element (none unless a subclass lists them).
	 * @return the exit states
	 */
	public ExitState[] getExitStates() throws ElementException
	{
		return new ExitState[0];
	}

	/**
	 * Returns the element data the element creates (none unless a subclass lists them).
	 * @return the element data
	 */
	public ElementData[] getElementData() throws ElementException
	{
		return new ElementData[0];
	}
}
