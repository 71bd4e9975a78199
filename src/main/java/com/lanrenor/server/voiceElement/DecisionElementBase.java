package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.DecisionElementData;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.DecisionElementConfig;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.LanrenorErrorHandler;

import javax.servlet.http.HttpSession;

/**
 * Base class of the decision elements: elements that choose an exit state
 * on the server.
 **/
public abstract class DecisionElementBase extends DescribedElementBase
{
	/**
	 * Reads the static configurations of the decision element instances of this class.
	 */
	public void init(CallFlow callFlow, DirectoryStructure ds, String appName,
			LanrenorErrorHandler errorHandler, String modulePath) throws LanrenorException
	{
		directory = ds;
		ElementRunner.loadConfigs(this, callFlow.getDecisionElementConfigs(getClass().getName()),
				ds.getElementConfigDirectory(appName), errorHandler, ElementRunner.DECISION);
	}

	ElementConfig determineConfig(String name, HttpSession session) throws LanrenorException
	{
		return ElementRunner.determineConfig(this, name, session, ElementRunner.DECISION);
	}

	/**
	 * Runs the decision: determines and applies its configuration, makes the
	 * decision, applies the values evaluated last and logs the element data.
	 * 
	 * @param name the element instance
	 * @param cd the call
	 * @return the exit state the decision gives
	 * @throws LanrenorException on any error of the element or its configuration
	 */
	public String runDecision(String name, ControllerData cd) throws LanrenorException
	{
		DecisionElementConfig config = (DecisionElementConfig) determineConfig(name, cd.getHttpSession());
		cd.setDecisionElementConfig(config);
		return ElementRunner.run(this, name, config, cd,
				() -> doDecision(name, cd.getDecisionElementData()));
	}

	/**
	 * The element's work.
	 * 
	 * @param name the element instance
	 * @param data the element's access to the call
	 * @return the exit state
	 * @throws LanrenorException on any error
	 */
	public abstract String doDecision(String name, DecisionElementData data) throws LanrenorException;
}
