package com.lanrenor.server.voiceElement.internal;

import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.VoiceElementBase;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Calls another application of this server as a subdialog. Settings:
 * <code>application</code> (the application called) and <code>parameter</code>
 * (repeatable, <code>name=value</code>, passed to it). The first visit writes the
 * <code>&lt;subdialog&gt;</code>, whose request carries the markers
 * <code>local_application</code> and <code>calling_application_cookie</code> (this
 * call's session id) so that the called application runs in this call's
 * session; when it returns, the page submits the returned variables as one
 * parameter <code>lanrenor_return</code>
 * (<code>name=value&amp;...</code>, URL-encoded) and they become element data.
 * Exit state "done".
 **/
public class SubdialogInvokeElement extends VoiceElementBase implements InternalElement
{
	/** The parameter carrying the returned variables. */
	private static final String RETURN_PARAMETER = "lanrenor_return";
	/** Scratch data set while the element waits for the subdialog. */
	private static final String INVOKED = "invoked";

	/**
	 * Writes the subdialog on the first visit, stores the returned values on the next one.
	 */
	protected String addVoiceXml(VMain vxml, Map<String, String> request, VoiceElementData data)
	throws LanrenorException
	{
		ControllerData cd = ControllerData.get(data);
		if (cd.getScratchData(INVOKED) != null)
		{
			cd.removeScratchData(INVOKED);
			String returned = request.get(RETURN_PARAMETER);
			if (returned != null && returned.length() > 0)
			{
				for (String pair : returned.split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq <= 0)
					{
						continue;
					}
					cd.setElementData(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			return "done";
		}

		VoiceElementConfig config = cd.getVoiceElementConfig();
		String application = config.getSettingValue("application", data);
		if (application == null || application.trim().length() == 0)
		{
			throw new ElementException("The setting 'application' is missing.");
		}
		// The markers let the Controller run the called application in this call's session
		StringBuilder src = new StringBuilder("Server?application=").append(encode(application.trim()))
				.append("&callid=").append(encode(cd.getCallGuid()))
				.append('&').append(ControllerData.LOCAL_APPLICATION).append("=true&")
				.append(ControllerData.CALLING_APPLICATION_COOKIE).append('=').append(encode(cd.getHttpSessionId()));
		for (String parameter : config.getSettingValues("parameter", data))
		{
			int eq = parameter.indexOf('=');
			if (eq <= 0)
			{
				throw new ElementException("The parameter '" + parameter + "' is not name=value.");
			}
			src.append('&').append(encode(parameter.substring(0, eq).trim())).append('=')
					.append(encode(parameter.substring(eq + 1)));
		}
		vxml.add("<subdialog name=\"lanrenor_sub\" src=\"" + VMain.escape(src.toString())
				+ "\"><filled><var name=\"" + RETURN_PARAMETER + "\" expr=\"''\"/><script><![CDATA["
				+ "for (var n in lanrenor_sub) { " + RETURN_PARAMETER + " += (" + RETURN_PARAMETER
				+ " == '' ? '' : '&') + encodeURIComponent(n) + '=' + encodeURIComponent(lanrenor_sub[n]); }"
				+ "]]></script><submit next=\"" + VMain.escape(vxml.getSubmitUrl())
				+ "\" namelist=\"" + RETURN_PARAMETER + "\"/></filled></subdialog>");
		cd.setScratchData(INVOKED, Boolean.TRUE);
		return null;
	}

	private static String encode(String text)
	{
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}
}
