package com.lanrenor.server.test;

import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.ElementDataStore;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.VoiceElementBase;

import java.util.Map;
import java.util.TreeMap;

/**
 * Voice element of the call tests: asks for its exit state (request parameter "exit"), saying the
 * session data and Start's element data (name=value:type); fails on a parameter "fail".
 */
public class CallVoice extends VoiceElementBase
{
	protected String addVoiceXml(VMain vxml, Map<String, String> request, VoiceElementData data)
	{
		// "fail" is checked first, so a request carrying both fail and exit throws.
		if (request.containsKey("fail"))
		{
			throw new IllegalStateException("failed on purpose");
		}
		// An "exit" parameter ends the element with that exit state and adds no VoiceXML.
		if (request.containsKey("exit"))
		{
			return request.get("exit");
		}
		ControllerData cd = ControllerData.get(data);
		// TreeMap sorts the session data by name, so the prompt text is the same on every run.
		StringBuilder said = new StringBuilder("session " + new TreeMap<String, Object>(cd.getAllSessionData()));
		for (Map.Entry<String, ElementDataStore> e : cd.getAllElementDataAndTypes("Start").entrySet())
		{
			said.append(' ').append(e.getKey()).append('=').append(e.getValue().value).append(':').append(e.getValue().type);
		}
		// The field's answer is submitted back as "exit", which the next request turns into the
		// exit state.
		vxml.add("<field name=\"exit\"><prompt>" + VMain.escape(said.toString()) + "</prompt><filled><submit next=\""
				+ VMain.escape(vxml.getSubmitUrl()) + "\" namelist=\"exit\"/></filled></field>");
		// Null leaves the element unfinished: this page asks for the exit, and the answer comes
		// back through the submit.
		return null;
	}
}
