package com.lanrenor.server.xml;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The settings of an application, read from its settings.xml:
 * <pre>
 * &lt;settings&gt;
 *   &lt;voice_browser&gt;, &lt;default_audio_path&gt;, &lt;session_timeout&gt; (minutes), &lt;document_language default_for_null="true"&gt;,
 *   &lt;document_encoding&gt;, &lt;maintainer&gt;, &lt;caching&gt;, &lt;subdialog&gt; (true: the application ends with &lt;return/&gt;),
 *   &lt;error_audio file="..."&gt;message&lt;/error_audio&gt;, &lt;suspended_audio file="..."&gt;message&lt;/suspended_audio&gt;,
 *   &lt;on_hold_audio initial="..." main="..."/&gt;, &lt;user_management database="mysql" jndi="..."/&gt;,
 *   &lt;on_start_call class="..." uri="..." background="false"/&gt;, &lt;on_end_call class="..." uri="..."/&gt;,
 *   &lt;on_start_application class="..." cancel_deploy="true"/&gt; and &lt;on_end_application class="..."/&gt; (repeatable),
 *   &lt;logger name="..." class="..." configuration="..." enforce_order="false"/&gt; (repeatable),
 *   &lt;root_document&gt; &lt;variable name value/&gt; &lt;property name value/&gt; &lt;javascript&gt;...&lt;/javascript&gt; &lt;/root_document&gt;
 * &lt;/settings&gt;
 * </pre>
 * A missing or empty value is null; a missing flag is false; a missing session timeout is 30
 * minutes. The audio messages keep their markup (SSML). A call that changes its settings works on
 * a {@link #clone()}.
 */
public class Settings implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** The session timeout, in minutes, when settings.xml gives none. */
	private static final int DEFAULT_SESSION_TIMEOUT = 30;

	private String voiceBrowser;
	private String defaultAudioPath;
	private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
	private String docLanguage;
	private boolean defaultLanguageForNull;
	private String docEncoding;
	private String maintainer;
	private String caching;
	private boolean subdialog;
	private String errorAudioMessage;
	private String errorAudioFile;
	private String suspendedAudioMessage;
	private String suspendedAudioFile;
	private String initialOnHoldAudioFile;
	private String mainOnHoldAudioFile;
	private String userManagementDB;
	private String userManagementJNDI;
	private String onStartCallClass;
	private String onStartCallURI;
	private boolean onStartCallBackground;
	private String onEndCallClass;
	private String onEndCallURI;
	private ArrayList<String> onStartAppClasses = new ArrayList<String>();
	private ArrayList<Boolean> onStartAppCancelDeploys = new ArrayList<Boolean>();
	private ArrayList<String> onEndAppClasses = new ArrayList<String>();
	private ArrayList<String> loggerInstanceNames = new ArrayList<String>();
	private LinkedHashMap<String, String> loggerClasses = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> loggerConfigurations = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, Boolean> loggerEnforceOrder = new LinkedHashMap<String, Boolean>();
	private LinkedHashMap<String, String> vxmlVariables = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> vxmlProperties = new LinkedHashMap<String, String>();
	private ArrayList<String> javascripts = new ArrayList<String>();

	/**
	 * Reads the settings.
	 *
	 * @param doc the settings.xml document
	 * @throws LanrenorException when the session timeout is not an integer or a message cannot be read
	 */
	public Settings(Document doc) throws LanrenorException {
		Element root = doc.getDocumentElement();
		voiceBrowser = text(root, "voice_browser");
		defaultAudioPath = text(root, "default_audio_path");
		String timeout = text(root, "session_timeout");
		if (timeout != null) {
			try {
				sessionTimeout = Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
				throw new LanrenorException("The session_timeout '" + timeout + "' of settings.xml is not an integer.", e);
			}
		}
		docLanguage = text(root, "document_language");
		defaultLanguageForNull = flag(XmlAccessUtil.getChildTag("document_language", root), "default_for_null");
		docEncoding = text(root, "document_encoding");
		maintainer = text(root, "maintainer");
		caching = text(root, "caching");
		subdialog = Boolean.parseBoolean(text(root, "subdialog"));

		Element tag = XmlAccessUtil.getChildTag("error_audio", root);
		errorAudioFile = attribute(tag, "file");
		errorAudioMessage = message(tag);
		tag = XmlAccessUtil.getChildTag("suspended_audio", root);
		suspendedAudioFile = attribute(tag, "file");
		suspendedAudioMessage = message(tag);
		tag = XmlAccessUtil.getChildTag("on_hold_audio", root);
		initialOnHoldAudioFile = attribute(tag, "initial");
		mainOnHoldAudioFile = attribute(tag, "main");
		tag = XmlAccessUtil.getChildTag("user_management", root);
		userManagementDB = attribute(tag, "database");
		userManagementJNDI = attribute(tag, "jndi");
		tag = XmlAccessUtil.getChildTag("on_start_call", root);
		onStartCallClass = attribute(tag, "class");
		onStartCallURI = attribute(tag, "uri");
		onStartCallBackground = flag(tag, "background");
		tag = XmlAccessUtil.getChildTag("on_end_call", root);
		onEndCallClass = attribute(tag, "class");
		onEndCallURI = attribute(tag, "uri");

		for (Element child : XmlAccessUtil.getAllElementChildTags(root)) {
			String name = child.getTagName();
			if ("on_start_application".equals(name)) {
				onStartAppClasses.add(attribute(child, "class"));
				onStartAppCancelDeploys.add(Boolean.valueOf(flag(child, "cancel_deploy")));
			} else if ("on_end_application".equals(name)) {
				onEndAppClasses.add(attribute(child, "class"));
			} else if ("logger".equals(name)) {
				String instance = attribute(child, "name");
				loggerInstanceNames.add(instance);
				loggerClasses.put(instance, attribute(child, "class"));
				String configuration = attribute(child, "configuration");
				if (configuration != null) {
					loggerConfigurations.put(instance, configuration);
				}
				loggerEnforceOrder.put(instance, Boolean.valueOf(flag(child, "enforce_order")));
			}
		}

		Element rootDocument = XmlAccessUtil.getChildTag("root_document", root);
		if (rootDocument != null) {
			for (Element child : XmlAccessUtil.getAllElementChildTags(rootDocument)) {
				String name = child.getTagName();
				if ("variable".equals(name)) {
					vxmlVariables.put(child.getAttribute("name"), child.getAttribute("value"));
				} else if ("property".equals(name)) {
					vxmlProperties.put(child.getAttribute("name"), child.getAttribute("value"));
				} else if ("javascript".equals(name)) {
					javascripts.add(child.getTextContent());
				}
			}
		}
	}

	private static String text(Element root, String name) {
		return emptyToNull(XmlAccessUtil.getTagValue(XmlAccessUtil.getChildTag(name, root)));
	}

	private static String attribute(Element tag, String name) {
		return tag == null ? null : emptyToNull(tag.getAttribute(name).trim());
	}

	private static boolean flag(Element tag, String name) {
		return tag != null && Boolean.parseBoolean(tag.getAttribute(name).trim());
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}

	/**
	 * @return the content of the tag with its markup, or null
	 */
	private static String message(Element tag) throws LanrenorException {
		if (tag == null) {
			return null;
		}
		if (XmlAccessUtil.getAllElementChildTags(tag).isEmpty()) {
			return emptyToNull(tag.getTextContent().trim());
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(tag), new StreamResult(writer));
			String xml = writer.toString();
			return emptyToNull(xml.substring(xml.indexOf('>') + 1, xml.lastIndexOf("</")).trim());
		} catch (TransformerException e) {
			throw new LanrenorException("The message of <" + tag.getTagName() + "> in settings.xml cannot be read.", e);
		}
	}

	/**
	 * Writes the settings as child elements of the node, in the format of settings.xml.
	 *
	 * @param node the element to write into
	 * @param version the version of the document written (the format is the same for all)
	 */
	public void toXML(Element node, float version) {
		addText(node, "voice_browser", voiceBrowser);
		addText(node, "default_audio_path", defaultAudioPath);
		addText(node, "session_timeout", Integer.toString(sessionTimeout));
		Element tag = addText(node, "document_language", docLanguage);
		if (tag != null && defaultLanguageForNull) {
			tag.setAttribute("default_for_null", "true");
		}
		addText(node, "document_encoding", docEncoding);
		addText(node, "maintainer", maintainer);
		addText(node, "caching", caching);
		addText(node, "subdialog", Boolean.toString(subdialog));
		addAudio(node, "error_audio", errorAudioFile, errorAudioMessage);
		addAudio(node, "suspended_audio", suspendedAudioFile, suspendedAudioMessage);
		if (initialOnHoldAudioFile != null || mainOnHoldAudioFile != null) {
			tag = add(node, "on_hold_audio");
			setAttribute(tag, "initial", initialOnHoldAudioFile);
			setAttribute(tag, "main", mainOnHoldAudioFile);
		}
		if (userManagementDB != null || userManagementJNDI != null) {
			tag = add(node, "user_management");
			setAttribute(tag, "database", userManagementDB);
			setAttribute(tag, "jndi", userManagementJNDI);
		}
		if (onStartCallClass != null || onStartCallURI != null) {
			tag = add(node, "on_start_call");
			setAttribute(tag, "class", onStartCallClass);
			setAttribute(tag, "uri", onStartCallURI);
			tag.setAttribute("background", Boolean.toString(onStartCallBackground));
		}
		if (onEndCallClass != null || onEndCallURI != null) {
			tag = add(node, "on_end_call");
			setAttribute(tag, "class", onEndCallClass);
			setAttribute(tag, "uri", onEndCallURI);
		}
		for (int i = 0; i < onStartAppClasses.size(); i++) {
			tag = add(node, "on_start_application");
			setAttribute(tag, "class", onStartAppClasses.get(i));
			tag.setAttribute("cancel_deploy", onStartAppCancelDeploys.get(i).toString());
		}
		for (String className : onEndAppClasses) {
			setAttribute(add(node, "on_end_application"), "class", className);
		}
		for (String name : loggerInstanceNames) {
			tag = add(node, "logger");
			setAttribute(tag, "name", name);
			setAttribute(tag, "class", loggerClasses.get(name));
			setAttribute(tag, "configuration", loggerConfigurations.get(name));
			tag.setAttribute("enforce_order", loggerEnforceOrder.get(name).toString());
		}
		if (!vxmlVariables.isEmpty() || !vxmlProperties.isEmpty() || !javascripts.isEmpty()) {
			Element rootDocument = add(node, "root_document");
			for (Map.Entry<String, String> variable : vxmlVariables.entrySet()) {
				tag = add(rootDocument, "variable");
				tag.setAttribute("name", variable.getKey());
				tag.setAttribute("value", variable.getValue());
			}
			for (Map.Entry<String, String> property : vxmlProperties.entrySet()) {
				tag = add(rootDocument, "property");
				tag.setAttribute("name", property.getKey());
				tag.setAttribute("value", property.getValue());
			}
			for (String javascript : javascripts) {
				addText(rootDocument, "javascript", javascript);
			}
		}
	}

	private static Element add(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	private static Element addText(Element parent, String name, String value) {
		if (value == null) {
			return null;
		}
		Element child = add(parent, name);
		child.setTextContent(value);
		return child;
	}

	private static void setAttribute(Element tag, String name, String value) {
		if (value != null) {
			tag.setAttribute(name, value);
		}
	}

	private static void addAudio(Element parent, String name, String file, String message) {
		if (file == null && message == null) {
			return;
		}
		Element tag = add(parent, name);
		setAttribute(tag, "file", file);
		if (message == null) {
			return;
		}
		if (message.indexOf('<') >= 0) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element fragment = factory.newDocumentBuilder()
						.parse(new InputSource(new StringReader("<m>" + message + "</m>"))).getDocumentElement();
				for (Node child = fragment.getFirstChild(); child != null; child = child.getNextSibling()) {
					tag.appendChild(parent.getOwnerDocument().importNode(child, true));
				}
				return;
			} catch (Exception e) {
				// Not well-formed markup: it is written as text below.
			}
		}
		tag.setTextContent(message);
	}

	/**
	 * @return a copy whose root document variables, properties and scripts (which a call may
	 *         change) are copies too
	 */
	@Override
	public Settings clone() {
		try {
			Settings copy = (Settings) super.clone();
			copy.vxmlVariables = new LinkedHashMap<String, String>(vxmlVariables);
			copy.vxmlProperties = new LinkedHashMap<String, String>(vxmlProperties);
			copy.javascripts = new ArrayList<String>(javascripts);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the voice browser type */
	public String getVoiceBrowser() {
		return voiceBrowser;
	}

	/** @param voiceBrowser the voice browser type */
	public void setVoiceBrowser(String voiceBrowser) {
		this.voiceBrowser = voiceBrowser;
	}

	/** @return the default audio path */
	public String getDefaultAudioPath() {
		return defaultAudioPath;
	}

	/** @param defaultAudioPath the default audio path */
	public void setDefaultAudioPath(String defaultAudioPath) {
		this.defaultAudioPath = defaultAudioPath;
	}

	/** @return the session timeout in minutes */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/** @param sessionTimeout the session timeout in minutes */
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/** @return the document language */
	public String getDocLanguage() {
		return docLanguage;
	}

	/** @param docLanguage the document language */
	public void setDocLanguage(String docLanguage) {
		this.docLanguage = docLanguage;
	}

	/** @return true when a null language means the default one (document_language default_for_null) */
	public boolean useDefaultLanguageForNull() {
		return defaultLanguageForNull;
	}

	/** @return the document encoding */
	public String getDocEncoding() {
		return docEncoding;
	}

	/** @param docEncoding the document encoding */
	public void setDocEncoding(String docEncoding) {
		this.docEncoding = docEncoding;
	}

	/** @return the maintainer */
	public String getMaintainer() {
		return maintainer;
	}

	/** @param maintainer the maintainer */
	public void setMaintainer(String maintainer) {
		this.maintainer = maintainer;
	}

	/** @return the caching setting */
	public String getCaching() {
		return caching;
	}

	/** @return true when the application ends with &lt;return/&gt; */
	public boolean isSubdialog() {
		return subdialog;
	}

	/** @return the error audio message */
	public String getErrorAudioMessage() {
		return errorAudioMessage;
	}

	/** @return the error audio file */
	public String getErrorAudioFile() {
		return errorAudioFile;
	}

	/** @return true when the error audio message holds markup */
	public boolean errorAudioMessageContainsSSML() {
		return errorAudioMessage != null && errorAudioMessage.indexOf('<') >= 0;
	}

	/** @return the suspended audio message */
	public String getSuspendedAudioMessage() {
		return suspendedAudioMessage;
	}

	/** @return the suspended audio file */
	public String getSuspendedAudioFile() {
		return suspendedAudioFile;
	}

	/** @return true when the suspended audio message holds markup */
	public boolean suspendedAudioMessageContainsSSML() {
		return suspendedAudioMessage != null && suspendedAudioMessage.indexOf('<') >= 0;
	}

	/** @return the first on hold audio file */
	public String getInitialOnHoldAudioFile() {
		return initialOnHoldAudioFile;
	}

	/** @return the on hold audio file played after the first */
	public String getMainOnHoldAudioFile() {
		return mainOnHoldAudioFile;
	}

	/** @return the user management database type (mysql or sqlserver), or null */
	public String getUserManagementDB() {
		return userManagementDB;
	}

	/** @return the JNDI name of the user management database, or null */
	public String getUserManagementJNDI() {
		return userManagementJNDI;
	}

	/** @return the start of call class */
	public String getOnStartCallClass() {
		return onStartCallClass;
	}

	/** @return the start of call URI */
	public String getOnStartCallURI() {
		return onStartCallURI;
	}

	/** @return true when the start of call work runs in the background */
	public boolean getOnStartCallBackground() {
		return onStartCallBackground;
	}

	/** @return the end of call class */
	public String getOnEndCallClass() {
		return onEndCallClass;
	}

	/** @return the end of call URI */
	public String getOnEndCallURI() {
		return onEndCallURI;
	}

	/** @return the start of application classes, in order */
	public String[] getOnStartAppClasses() {
		return onStartAppClasses.toArray(new String[onStartAppClasses.size()]);
	}

	/** @return for each start of application class, whether its failure cancels the deployment */
	public boolean[] getOnStartAppCancelDeploys() {
		boolean[] cancel = new boolean[onStartAppCancelDeploys.size()];
		for (int i = 0; i < cancel.length; i++) {
			cancel[i] = onStartAppCancelDeploys.get(i).booleanValue();
		}
		return cancel;
	}

	/** @return the end of application classes, in order */
	public String[] getOnEndAppClasses() {
		return onEndAppClasses.toArray(new String[onEndAppClasses.size()]);
	}

	/** @return the logger instance names, in order */
	public ArrayList<String> getLoggerInstanceNames() {
		return loggerInstanceNames;
	}

	/** @return the class of each logger instance */
	public Map<String, String> getLoggerClasses() {
		return loggerClasses;
	}

	/** @return the configuration file of each logger instance that has one */
	public Map<String, String> getLoggerConfigurations() {
		return loggerConfigurations;
	}

	/** @return for each logger instance, whether it gets its events one at a time in order */
	public Map<String, Boolean> getLoggerEnforceOrder() {
		return loggerEnforceOrder;
	}

	/** @return the root document variables, names to values */
	public HashMap<String, String> getVxmlVariables() {
		return vxmlVariables;
	}

	/** @return the root document properties, names to values */
	public HashMap<String, String> getVxmlProperties() {
		return vxmlProperties;
	}

	/** @return the root document scripts */
	public ArrayList<String> getJavascripts() {
		return javascripts;
	}

	/** Adds or replaces a root document variable. */
	public void addVxmlVariable(String name, String value) {
		vxmlVariables.put(name, value);
	}

	/** Adds or replaces a root document property. */
	public void addVxmlProperty(String name, String value) {
		vxmlProperties.put(name, value);
	}

	/** Adds a root document script. */
	public void addJavascript(String javascript) {
		javascripts.add(javascript);
	}

	/** Removes a root document variable. */
	public void deleteVxmlVariable(String name) {
		vxmlVariables.remove(name);
	}

	/** Removes every root document variable. */
	public void deleteAllVxmlVariables() {
		vxmlVariables.clear();
	}

	/** Removes a root document property. */
	public void deleteVxmlProperty(String name) {
		vxmlProperties.remove(name);
	}

	/** Removes every root document property. */
	public void deleteAllVxmlProperties() {
		vxmlProperties.clear();
	}

	/** Removes the root document script at the index. */
	public void deleteJavascript(int index) {
		javascripts.remove(index);
	}

	/** Removes every root document script. */
	public void deleteAllJavascripts() {
		javascripts.clear();
	}
}
