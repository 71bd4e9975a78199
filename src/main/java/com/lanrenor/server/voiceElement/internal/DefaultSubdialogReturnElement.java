package com.lanrenor.server.voiceElement.internal;

import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.VoiceElementBase;

import java.util.Map;

/**
 * Ends an application called as a subdialog: returns the values of the
 * repeatable setting <code>return_value</code> (<code>name=value</code>,
 * substitutions allowed) to the caller with
 * <code>&lt;return namelist=...&gt;</code>. Its exit state "done" has no next
 * element, so the call ends.
 **/
public class DefaultSubdialogReturnElement extends VoiceElementBase implements InternalElement
{
	private static final String EXIT_DONE = "done";

	/**
	 * Adds the returned variables and the return to the page.
	 */
	protected String addVoiceXml(VMain vxml, Map<String, String> request, VoiceElementData data)
	throws LanrenorException
	{
		addReturn(vxml, data, null);
		return EXIT_DONE;
	}

	/**
	 * Adds a <code>block</code> to the page with a <code>var</code> for each
	 * <code>return_value</code> and the <code>return</code> of them.
	 * 
	 * @param vxml the page
	 * @param data the element's access to the call
	 * @param names the names to return the values as (in order), null for the names of the settings
	 * @throws LanrenorException when a value is not <code>name=value</code>, can't be evaluated,
	 *         or there are more values than names
	 */
	static void addReturn(VMain vxml, VoiceElementData data, String[] names) throws LanrenorException
	{
		String[] values = ControllerData.get(data).getVoiceElementConfig()
				.getSettingValues("return_value", data);
		if (names != null && values.length > names.length)
		{
			throw new ElementException("At most " + names.length + " return_value settings can be returned.");
		}
		StringBuilder block = new StringBuilder("<block>");
		StringBuilder namelist = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			int eq = values[i].indexOf('=');
			if (eq <= 0)
			{
				throw new ElementException("The return_value '" + values[i] + "' is not name=value.");
			}
			String name = names == null ? values[i].substring(0, eq).trim() : names[i];
			String value = values[i].substring(eq + 1).replace("\\", "\\\\").replace("'", "\\'")
					.replace("\r", "\\r").replace("\n", "\\n");
			block.append("<var name=\"" + VMain.escape(name) + "\" expr=\"'" + VMain.escape(value) + "'\"/>");
			namelist.append(i == 0 ? "" : " ").append(name);
		}
		block.append(values.length == 0 ? "<return/>"
				: "<return namelist=\"" + VMain.escape(namelist.toString()) + "\"/>");
		vxml.add(block.append("</block>").toString());
	}
}
