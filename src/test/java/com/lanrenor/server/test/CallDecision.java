/*
 * A decision element whose doDecision returns the "exit" setting of its decision element
 * configuration. getConfig supplies that configuration from a fixed XML string, ignoring the
 * defaults it receives, so the decision's exit state is "ask".
 */
package com.lanrenor.server.test;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.DecisionElementData;
import com.lanrenor.server.session.ElementAPI;
import com.lanrenor.server.voiceElement.DecisionElementBase;
import com.lanrenor.server.voiceElement.ElementInterface;
import com.lanrenor.server.xml.DecisionElementConfig;
import com.lanrenor.server.xml.ElementConfig;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Decision of the call tests, and its own dynamic configuration class: the exit state is the
 * configuration's setting "exit".
 */
public class CallDecision extends DecisionElementBase implements ElementInterface
{
	public String doDecision(String name, DecisionElementData data) throws LanrenorException
	{
		// The setting is read through ControllerData's decision element configuration, together
		// with this call's data.
		return ControllerData.get(data).getDecisionElementConfig().getSettingValue("exit", data);
	}

	public ElementConfig getConfig(String name, ElementAPI api, ElementConfig defaults) throws LanrenorException
	{
		try
		{
			// Any parser or configuration exception is wrapped in a LanrenorException, so
			// getConfig only declares that type.
			return new DecisionElementConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
					new StringReader("<configuration><setting name=\"exit\">ask</setting></configuration>"))), null);
		}
		catch (Exception e)
		{
			throw new LanrenorException("bad test configuration", e);
		}
	}
}
