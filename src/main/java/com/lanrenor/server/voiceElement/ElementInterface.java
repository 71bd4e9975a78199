package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ElementAPI;
import com.lanrenor.server.xml.ElementConfig;

/**
 * A dynamic configuration class: it builds an element's configuration for
 * the current call. The call flow names it as the source of a dynamic
 * configuration of type "class".
 **/
public interface ElementInterface
{
	/**
	 * Returns the configuration of the element for the current call.
	 * 
	 * @param name the name of the element instance
	 * @param api the call's element API
	 * @param defaults the element's static (default) configuration, or null
	 * @return the configuration to use, never null
	 * @throws LanrenorException when no configuration can be built
	 */
	ElementConfig getConfig(String name, ElementAPI api, ElementConfig defaults)
	throws LanrenorException;
}
