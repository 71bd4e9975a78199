package com.lanrenor.server.voiceElement;

import com.lanrenor.core.vfc.util.VMain;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.VoiceElementData;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.LanrenorErrorHandler;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpSession;

/**
 * Base class of the voice elements: elements that write VoiceXML and either
 * wait for the voice browser's answer or give an exit state.
 **/
public abstract class VoiceElementBase extends DescribedElementBase
{
	/**
	 * Reads the static configurations of the voice element instances of this class.
	 */
	public void init(CallFlow callFlow, DirectoryStructure ds, String appName,
			LanrenorErrorHandler errorHandler, String modulePath) throws LanrenorException
	{
		directory = ds;
		ElementRunner.loadConfigs(this, callFlow.getVoiceElementConfigs(getClass().getName()),
				ds.getElementConfigDirectory(appName), errorHandler, ElementRunner.VOICE);
	}

	ElementConfig determineConfig(String name, HttpSession session) throws LanrenorException
	{
		return ElementRunner.determineConfig(this, name, session, ElementRunner.VOICE);
	}

	/**
	 * Runs the voice element for one request of the voice browser. On the
	 * first request of a visit the configuration is determined, kept in the
	 * call and applied; when the element gives an exit state the configuration
	 * is applied once more (the values evaluated last) and the element data
	 * are logged.
	 * 
	 * @param name the element instance
	 * @param vxml the VoiceXML page being built, made when asked for (after the configuration is applied)
	 * @param request the parameters of the browser's request
	 * @param cd the call
	 * @return null to wait for the browser (the page is sent), else the exit state
	 * @throws LanrenorException on any error of the element or its configuration
	 */
	public String runVoice(String name, Supplier<VMain> vxml, Map<String, String> request, ControllerData cd)
	throws LanrenorException
	{
		boolean waiting = false;
		try
		{
			VoiceElementConfig config;
			if (cd.previouslyLoadedVoiceElementConfig())
			{
				config = cd.getVoiceElementConfig();
			}
			else
			{
				config = (VoiceElementConfig) determineConfig(name, cd.getHttpSession());
				cd.setVoiceElementConfig(config);
				ElementRunner.before(this, config, cd);
			}

			String exitState;
			try
			{
				exitState = addVoiceXml(vxml.get(), request, cd.getVoiceElementData());
			}
			catch (RuntimeException e)
			{
				throw ElementRunner.elementError(this, e);
			}
			if (exitState == null)
			{
				waiting = true;
				return null;
			}
			ElementRunner.after(this, name, config, cd);
			return exitState;
		}
		finally
		{
			// The visit is over (exit state or error): the next visit starts afresh
			if (!waiting)
			{
				cd.removeVoiceElementConfig();
			}
		}
	}

	/**
	 * The element's work: adds its VoiceXML to the page, or reads the
	 * browser's answer and gives the exit state.
	 * 
	 * @param vxml the VoiceXML page being built
	 * @param request the parameters of the browser's request
	 * @param data the element's access to the call
	 * @return null to wait for the browser, else the exit state
	 * @throws LanrenorException on any error
	 */
	protected abstract String addVoiceXml(VMain vxml, Map<String, String> request, VoiceElementData data)
	throws LanrenorException;
}
