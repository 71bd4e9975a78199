package com.lanrenor.server.rules;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.DecisionElementData;
import com.lanrenor.server.voiceElement.DecisionElementBase;
import com.lanrenor.server.voiceElement.ElementException;
import com.lanrenor.server.voiceElement.LanrenorElement;

/**
 * The XML decision: its exit state comes from the rule of the decision file
 * named after the element (data/misc/&lt;name&gt;), read when the application
 * was deployed.
 **/
public class XMLDecision extends DecisionElementBase implements LanrenorElement
{
	private static final String XML_DECISION_ELEMENT_EXCEPTION = "There was an error "
			+ "evaluating the XML decision '";

	/**
	 * Evaluates the decision's rule against the call.
	 * 
	 * @param name the element instance (the name of its decision file)
	 * @param data the element's access to the call
	 * @return the exit state the rule gives
	 * @throws LanrenorException when the rule is missing or cannot be evaluated
	 */
	public String doDecision(String name, DecisionElementData data) throws LanrenorException
	{
		Rule rule = LanrenorServerConfiguration.get(ControllerData.get(data)).getCachedRule(name);
		if (rule == null)
		{
			throw new ElementException(XML_DECISION_ELEMENT_EXCEPTION + name
					+ "': the application has no rule of that name.");
		}
		try
		{
			return rule.getExitState(data);
		}
		catch (LanrenorException e)
		{
			throw new ElementException(XML_DECISION_ELEMENT_EXCEPTION + name + "'. " + e.getMessage(), e);
		}
	}
}
