package com.lanrenor.server.voiceElement.internal;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.voiceElement.ActionElementBase;

/**
 * Starts an application called as a subdialog from a Cisco platform: stores
 * the parameters FromExtVXML0 to FromExtVXML3 the caller passed as element
 * data. Exit state "done".
 **/
public class CiscoSubdialogStartElement extends ActionElementBase implements InternalElement
{
	private static final String[] PARAMETERS =
			{ "FromExtVXML0", "FromExtVXML1", "FromExtVXML2", "FromExtVXML3" };

	/**
	 * Stores FromExtVXML0 to FromExtVXML3 as element data.
	 */
	public void doAction(String name, ActionElementData data) throws LanrenorException
	{
		DefaultSubdialogStartElement.storeParameters(data, PARAMETERS);
	}
}
