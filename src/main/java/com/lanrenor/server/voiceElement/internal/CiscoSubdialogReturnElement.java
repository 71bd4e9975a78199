package com.lanrenor.server.voiceElement.internal;

import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.VoiceElementBase;

import java.util.Map;

/**
 * Ends an application called as a subdialog from a Cisco platform: returns the
 * values of the repeatable setting <code>return_value</code>
 * (<code>name=value</code>, at most four) as ToExtVXML0 to ToExtVXML3, in
 * order. Its exit state "done" has no next element, so the call ends.
 **/
public class CiscoSubdialogReturnElement extends VoiceElementBase implements InternalElement
{
	private static final String[] NAMES = { "ToExtVXML0", "ToExtVXML1", "ToExtVXML2", "ToExtVXML3" };

	/**
	 * Adds the returned variables and the return to the page.
	 */
	protected String addVoiceXml(VMain vxml, Map<String, String> request, VoiceElementData data)
	throws LanrenorException
	{
		DefaultSubdialogReturnElement.addReturn(vxml, data, NAMES);
		return "done";
	}
}
