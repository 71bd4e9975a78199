package com.lanrenor.server.voiceElement;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.DirectoryStructure;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.WebservicesElementData;
import com.lanrenor.server.webservices.ServicesConfiguration;
import com.lanrenor.server.webservices.soapenv.SOAPMessageUtils;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.LanrenorErrorHandler;
import com.lanrenor.server.xml.WebservicesElementConfig;

import javax.servlet.http.HttpSession;

/**
 * Base class of the web service elements. Their configuration is the
 * web service configuration the application reads at start-up
 * (LanrenorServerConfiguration.getWebservicesConfguration).
 **/
public abstract class WebservicesElementBase extends DescribedElementBase
{
	/**
	 * Initializes the element. The configurations of web service elements are
	 * read by the application's configuration (one per element instance), so
	 * there is nothing to read here.
	 */
	public void init(CallFlow callFlow, DirectoryStructure ds, String appName,
			LanrenorErrorHandler errorHandler, String modulePath) throws LanrenorException
	{
		directory = ds;
	}

	ElementConfig determineConfig(String name, HttpSession session) throws LanrenorException
	{
		ServicesConfiguration services = LanrenorServerConfiguration.get(session)
				.getWebservicesConfguration(name);
		if (services == null)
		{
			return null;
		}
		return services.getElementConfig();
	}

	/**
	 * Runs the web service element: determines and applies its configuration,
	 * invokes the service (keeping the responses the thread receives meanwhile,
	 * see SOAPMessageUtils), applies the values evaluated last and logs the
	 * element data.
	 * 
	 * @param name the element instance
	 * @param cd the call
	 * @return the exit state the element gives
	 * @throws LanrenorException on any error of the element or its configuration
	 */
	public String runWebservices(String name, ControllerData cd) throws LanrenorException
	{
		WebservicesElementConfig config =
				(WebservicesElementConfig) determineConfig(name, cd.getHttpSession());
		cd.setWebservicesElementConfig(config);
		return ElementRunner.run(this, name, config, cd, () ->
		{
			SOAPMessageUtils.keepResponses(true);
			try
			{
				return invokeService(name, cd.getWebservicesElementData());
			}
			finally
			{
				SOAPMessageUtils.keepResponses(false);
			}
		});
	}

	/**
	 * The element's work: invokes the web service.
	 * 
	 * @param name the element instance
	 * @param data the element's access to the call
	 * @return the exit state
	 * @throws LanrenorException on any error
	 */
	public abstract String invokeService(String name, WebservicesElementData data)
	throws LanrenorException;
}
