package com.lanrenor.server.voiceElement;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.controller.Controller;
import com.lanrenor.server.controller.LanrenorServerConfiguration;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.ElementAPI;
import com.lanrenor.server.xml.ActionElementConfig;
import com.lanrenor.server.xml.CallFlow;
import com.lanrenor.server.xml.DecisionElementConfig;
import com.lanrenor.server.xml.ElementConfig;
import com.lanrenor.server.xml.ElementConfigException;
import com.lanrenor.server.xml.LanrenorErrorHandler;
import com.lanrenor.server.xml.VoiceElementConfig;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The work the voice, action and decision element bases share: reading the
 * static configurations at start-up, determining an instance's configuration
 * for a call (static, dynamic class or dynamic URI) and applying a
 * configuration before and after the element's own work.
 **/
final class ElementRunner
{
	/** Configurations of voice elements. */
	static final int VOICE = 0;
	/** Configurations of action elements. */
	static final int ACTION = 1;
	/** Configurations of decision elements. */
	static final int DECISION = 2;

	/**
	 * Indexed by VOICE, ACTION and DECISION, so its order must match those constants.
	 */
	private static final Class<?>[] CONFIG_CLASSES = { VoiceElementConfig.class,
			ActionElementConfig.class, DecisionElementConfig.class };

	private ElementRunner()
	{
	}

	/**
	 * Stores the configurations of the element's instances in the element and
	 * reads the static configuration file of each.
	 * 
	 * @param element the element being initialized
	 * @param configs the instance names mapped to their configuration in the call flow
	 * @param configDirectory the application's element configuration folder
	 * @param handler the handler that collects the XML errors
	 * @param kind VOICE, ACTION or DECISION
	 * @throws LanrenorException when a file cannot be read or is not a valid configuration
	 */
	static void loadConfigs(ElementBase element, Map<String, CallFlow.ElementConfiguration> configs,
			String configDirectory, LanrenorErrorHandler handler, int kind) throws LanrenorException
	{
		// Only instances with a static file get an entry; for the others determineConfig finds no
		// static configuration.
		HashMap<String, ElementConfig> staticConfigs = new HashMap<String, ElementConfig>();
		for (Map.Entry<String, CallFlow.ElementConfiguration> entry : configs.entrySet())
		{
			String file = entry.getValue().getStaticConfigFile();
			if (file != null)
			{
				// The folder and the file name are joined as they are, so the folder must end with
				// a separator: "conf/" + "menu.xml" gives "conf/menu.xml".
				staticConfigs.put(entry.getKey(), readConfig(configDirectory + file, handler, kind));
			}
		}
		// Both fields are set only after every file has been read, so a failing file leaves the
		// element's earlier configurations in place. The map is copied, so later changes to the
		// caller's map do not reach the element.
		element.configurations = new HashMap<String, CallFlow.ElementConfiguration>(configs);
		element.staticConfigObjects = staticConfigs;
	}

	/**
	 * Reads one static configuration file.
	 */
	private static ElementConfig readConfig(String path, LanrenorErrorHandler handler, int kind)
	throws LanrenorException
	{
		// One handler serves every file read; it is pointed at this path before parsing.
		handler.resetFilePath(path);
		Document doc;
		try
		{
			doc = XmlAccessUtil.getDocument(new File(path), handler);
		}
		catch (IOException e)
		{
			throw new ElementException(ElementBase.COULD_NOT_OPEN_XML_FILE_ERROR + path + ".", e);
		}
		catch (SAXException | ParserConfigurationException e)
		{
			throw new ElementException(ElementBase.COULD_NOT_PARSE_XML_FILE_ERROR + path + ".", e);
		}
		// Errors the handler collected without an exception being thrown still fail the read.
		if (handler.foundError())
		{
			throw new ElementException(handler.getErrorMsg());
		}
		return newConfig(doc, kind);
	}

	/**
	 * Builds the configuration object of the given kind from its document.
	 */
	private static ElementConfig newConfig(Document doc, int kind) throws ElementConfigException
	{
		switch (kind)
		{
			case VOICE:
				return new VoiceElementConfig(doc, null);
			case ACTION:
				return new ActionElementConfig(doc, null);
			// Covers DECISION and any other kind value.
			default:
				return new DecisionElementConfig(doc, null);
		}
	}

	/**
	 * Determines the configuration of an element instance for the call: the
	 * static one, or the one a dynamic class or URI gives (with the static one
	 * as its default).
	 * 
	 * @param element the element object
	 * @param name the element instance
	 * @param session the call's session
	 * @param kind VOICE, ACTION or DECISION
	 * @return the configuration, or null if the instance has none
	 * @throws LanrenorException when the configuration cannot be obtained
	 */
	static ElementConfig determineConfig(ElementBase element, String name, HttpSession session,
			int kind) throws LanrenorException
	{
		CallFlow.ElementConfiguration configuration =
				(CallFlow.ElementConfiguration) element.configurations.get(name);
		if (configuration == null)
		{
			// No configuration; before and after then apply nothing.
			return null;
		}
		ElementConfig staticConfig = (ElementConfig) element.staticConfigObjects.get(name);
		if (configuration.getType() == CallFlow.ElementConfiguration.STATIC)
		{
			if (staticConfig == null)
			{
				throw new ElementConfigException(ElementBase.NULL_STATIC_CONFIGURATION_EXCEPTION);
			}
			return staticConfig;
		}

		ControllerData cd = ControllerData.get(session);
		ElementAPI api = cd.getElementAPI();
		String source = configuration.getDynamicConfigSource(api);
		// A dynamic source that evaluates to empty or blank falls back to the static
		// configuration, and is an error when there is none.
		if (source == null || source.trim().length() == 0)
		{
			if (staticConfig == null)
			{
				throw new ElementException(ElementBase.BAD_DYNAMIC_CONFIG_SUBSTITUTION_NO_BASE_CONFIG);
			}
			return staticConfig;
		}
		source = source.trim();

		ElementConfig config;
		// Any type other than STATIC and CLASS is handled as a URI.
		if (configuration.getType() == CallFlow.ElementConfiguration.CLASS)
		{
			config = configFromClass(name, source, api, staticConfig, session);
		}
		else
		{
			config = newConfig(postForConfig(name, source, cd), kind);
		}
		if (config == null)
		{
			throw new ElementException(ElementBase.NULL_DYNAMIC_CONFIGURATION_EXCEPTION);
		}
		// A dynamic class can return any ElementConfig; a voice element given an
		// ActionElementConfig, for example, is rejected here.
		if (!CONFIG_CLASSES[kind].isInstance(config))
		{
			throw new ElementException(ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART1 + name
					+ ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART2 + source + " because it returned a "
					+ config.getClass().getName() + " instead of a " + CONFIG_CLASSES[kind].getName() + ".");
		}
		return config;
	}

	/**
	 * Asks a dynamic configuration class (an ElementInterface) for the configuration.
	 */
	private static ElementConfig configFromClass(String name, String className, ElementAPI api,
			ElementConfig staticConfig, HttpSession session) throws LanrenorException
	{
		String error = ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART1 + name
				+ ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART2 + className;
		Object instance;
		try
		{
			// The class is loaded and initialized through the application's class loader, and a
			// new instance is made each time a configuration is determined.
			Class<?> configClass = Class.forName(className, true,
					LanrenorServerConfiguration.get(session).getClassLoader());
			instance = configClass.getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException e)
		{
			throw new ElementException(error + ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART3_NOT_FOUND, e);
		}
		catch (IllegalAccessException e)
		{
			throw new ElementException(error + " " + ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART3_ACCESS, e);
		}
		catch (ReflectiveOperationException | LinkageError e)
		{
			throw new ElementException(error + ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART3_INSTANTIATION, e);
		}
		// Checked only after instantiation, so the static initializer and constructor of a class
		// that is not an ElementInterface have already run.
		if (!(instance instanceof ElementInterface))
		{
			throw new ElementException(ElementBase.COULD_NOT_INSTANTIATE_CLASS_ERROR + className
					+ " because it does not implement " + ElementInterface.class.getName() + ".");
		}
		return ((ElementInterface) instance).getConfig(name, api, staticConfig);
	}

	/**
	 * Posts the call's data to a dynamic configuration URI and returns the
	 * configuration document of its answer.
	 */
	private static Document postForConfig(String name, String uri, ControllerData cd)
	throws ElementException
	{
		String error = ElementBase.DYNAMIC_CONFIG_CLASS_ERROR_PART1 + name + " from the URI " + uri + ".";
		try
		{
			String answer = Controller.postCallData(cd, uri, name);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The answer comes from another host: its external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(answer)));
		}
		catch (LanrenorException | IOException | ParserConfigurationException | SAXException e)
		{
			throw new ElementException(error + " " + ElementBase.MORE_DETAILS_MSG + e.getMessage(), e);
		}
	}

	/**
	 * Applies a configuration when the element starts: the element, session
	 * and custom log data evaluated at once, the uid, the application settings
	 * and the warnings.
	 * 
	 * @param element the element object
	 * @param config the configuration, or null (nothing to apply)
	 * @param cd the call
	 * @throws LanrenorException when a value cannot be evaluated or stored
	 */
	static void before(ElementBase element, ElementConfig config, ControllerData cd)
	throws LanrenorException
	{
		if (config == null)
		{
			return;
		}
		// With false, only the values marked to be evaluated at once are stored; after stores the
		// rest with true. Element data comes first, then session data, then custom log data.
		element.storeConfigElementData(config, cd, false);
		element.storeConfigSessionData(config, cd, false);
		element.storeConfigCustomData(config, cd, false);
		element.storeConfigUid(config, cd);
		element.storeConfigAppSettings(config, cd);
		element.storeWarnings(config, cd);
	}

	/**
	 * Applies a configuration once the element has its exit state (the
	 * element, session and custom log data evaluated when asked for), then
	 * logs the element's data.
	 * 
	 * @param element the element object
	 * @param name the element instance
	 * @param config the configuration, or null
	 * @param cd the call
	 * @throws LanrenorException when a value cannot be evaluated or stored
	 */
	static void after(ElementBase element, String name, ElementConfig config, ControllerData cd)
	throws LanrenorException
	{
		if (config != null)
		{
			element.storeConfigElementData(config, cd, true);
			element.storeConfigSessionData(config, cd, true);
			element.storeConfigCustomData(config, cd, true);
		}
		// Logged even when there is no configuration.
		cd.logLogData(name);
	}

	/**
	 * An element's own work.
	 **/
	interface Work
	{
		String run() throws LanrenorException;
	}

	/**
	 * Runs an element that gives its exit state at once: applies the
	 * configuration (before), does the element's work, applies the values
	 * evaluated last and logs the element data (after).
	 * 
	 * @return the exit state the work gives
	 * @throws LanrenorException on any error of the element or its configuration
	 */
	static String run(ElementBase element, String name, ElementConfig config, ControllerData cd,
			Work work) throws LanrenorException
	{
		before(element, config, cd);
		String exitState;
		try
		{
			// Only unchecked exceptions are wrapped; a LanrenorException from the work passes
			// through unchanged. When the work fails, after is skipped and the element data is not
			// logged.
			exitState = work.run();
		}
		catch (RuntimeException e)
		{
			throw elementError(element, e);
		}
		after(element, name, config, cd);
		return exitState;
	}

	/**
	 * Turns an unchecked exception of an element's own work into the
	 * LanrenorException the controller handles.
	 * 
	 * @param element the element object
	 * @param e the exception
	 * @return the exception to throw
	 */
	static LanrenorException elementError(ElementBase element, RuntimeException e)
	{
		// Built-in elements report only the exception class; custom elements also get the
		// exception's text.
		if (element instanceof LanrenorElement)
		{
			return new ElementException(ElementBase.LANRENOR_ELEMENT_EXCEPTION
					+ e.getClass().getName() + ".", e);
		}
		return new ElementException(ElementBase.CUSTOM_ELEMENT_EXCEPTION + " "
				+ ElementBase.MORE_DETAILS_MSG + e, e);
	}
}
