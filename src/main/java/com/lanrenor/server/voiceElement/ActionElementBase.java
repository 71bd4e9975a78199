package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.session.ActionElementData;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.LanrenorErrorHandler;

import javax.servlet.http.HttpSession;

/**
 * Base class of the action elements: elements that do their work on the
 * server and always exit with "done".
 **/
public abstract class ActionElementBase extends DescribedElementBase
{
	private static final String EXIT_DONE = "done";

	/**
	 * Reads the static configurations of the action element instances of this class.
	 */
	public void init(CallFlow callFlow, DirectoryStructure ds, String appName,
			LanrenorErrorHandler errorHandler, String modulePath) throws LanrenorException
	{
		directory = ds;
		ElementRunner.loadConfigs(this, callFlow.getActionElementConfigs(getClass().getName()),
				ds.getElementConfigDirectory(appName), errorHandler, ElementRunner.ACTION);
	}

	ElementConfig determineConfig(String name, HttpSession session) throws LanrenorException
	{
		return ElementRunner.determineConfig(this, name, session, ElementRunner.ACTION);
	}

	/**
	 * Runs the action: determines and applies its configuration, does the
	 * action, applies the values evaluated last and logs the element data.
	 * 
	 * @param name the element instance
	 * @param cd the call
	 * @return the exit state "done"
	 * @throws LanrenorException on any error of the element or its configuration
	 */
	public String runAction(String name, ControllerData cd) throws LanrenorException
	{
		ActionElementConfig config = (ActionElementConfig) determineConfig(name, cd.getHttpSession());
		cd.setActionElementConfig(config);
		return ElementRunner.run(this, name, config, cd, () ->
		{
			doAction(name, cd.getActionElementData());
			return EXIT_DONE;
		});
	}

	/**
	 * The element's work.
	 * 
	 * @param name the element instance
	 * @param data the element's access to the call
	 * @throws LanrenorException on any error
	 */
	public abstract void doAction(String name, ActionElementData data) throws LanrenorException;
}
