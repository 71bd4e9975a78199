package com.lanrenor.server.xml;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.session.ElementAPI;
import com.lanrenor.server.session.ElementDataTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration of an element instance, read from a <code>&lt;configuration&gt;</code>
 * document:
 * <pre>
 * &lt;setting name="..."&gt;value&lt;/setting&gt;                              repeatable
 * &lt;element_data name="..." type="int" log="true" after="false"&gt;value&lt;/element_data&gt;
 * &lt;session_data name="..." after="true"&gt;value&lt;/session_data&gt;
 * &lt;custom_log_data name="..." after="false"&gt;value&lt;/custom_log_data&gt;
 * &lt;uid&gt;value&lt;/uid&gt;
 * &lt;app_settings invalidate_session="false" default_audio_path="..." document_encoding="..."
 *               document_language="..." maintainer="..." session_timeout="10"/&gt;
 * &lt;warning&gt;value&lt;/warning&gt;                                          repeatable
 * &lt;substitute name="..."&gt;...&lt;/substitute&gt;
 * </pre>
 * Other children of the document element (e.g. a web service's <code>config</code>) are left to
 * their readers. Every value is a substitution string evaluated with the element's API when it is
 * asked for. Absent boolean attributes are false; an absent type is string.
 */
public class ElementConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The substitutes this configuration knows: those given and its own. */
	final SubstitutionConfig substitution;

	private final LinkedHashMap<String, ArrayList<SubstitutionContent>> settings =
			new LinkedHashMap<String, ArrayList<SubstitutionContent>>();

	private final LinkedHashMap<String, Data> elementData = new LinkedHashMap<String, Data>();

	private final LinkedHashMap<String, Data> sessionData = new LinkedHashMap<String, Data>();

	private final LinkedHashMap<String, Data> customLogData = new LinkedHashMap<String, Data>();

	private final ArrayList<SubstitutionContent> warnings = new ArrayList<SubstitutionContent>();

	private SubstitutionContent uid;

	private boolean sessionInvalidated;

	private SubstitutionContent defaultAudioPath;

	private SubstitutionContent documentEncoding;

	private SubstitutionContent documentLanguage;

	private SubstitutionContent maintainer;

	private SubstitutionContent sessionTimeout;

	/**
	 * Reads a configuration document.
	 *
	 * @param doc the document
	 * @param known the substitutes already defined, e.g. by the call flow (null: none); the
	 *        document's own <code>substitute</code> definitions are added to them
	 * @throws ElementConfigException when a substitute or a value is in error, or an element data
	 *         type is unknown
	 */
	public ElementConfig(Document doc, SubstitutionConfig known) throws ElementConfigException {
		substitution = new SubstitutionConfig(known);
		Element root = doc.getDocumentElement();
		try {
			substitution.parseSubstituteTags(root);
			for (Element child : XmlAccessUtil.getAllElementChildTags(root)) {
				String tag = child.getTagName();
				String name = child.getAttribute("name");
				if ("setting".equals(tag)) {
					settings.computeIfAbsent(name, k -> new ArrayList<SubstitutionContent>()).add(parseText(child));
				} else if ("element_data".equals(tag)) {
					Data data = new Data(parseText(child), child);
					data.type = parseType(name, child.getAttribute("type"));
					data.log = Boolean.parseBoolean(child.getAttribute("log"));
					elementData.put(name, data);
				} else if ("session_data".equals(tag)) {
					sessionData.put(name, new Data(parseText(child), child));
				} else if ("custom_log_data".equals(tag)) {
					customLogData.put(name, new Data(parseText(child), child));
				} else if ("uid".equals(tag)) {
					uid = parseText(child);
				} else if ("warning".equals(tag)) {
					warnings.add(parseText(child));
				} else if ("app_settings".equals(tag)) {
					sessionInvalidated = Boolean.parseBoolean(child.getAttribute("invalidate_session"));
					defaultAudioPath = parseAttribute(child, "default_audio_path");
					documentEncoding = parseAttribute(child, "document_encoding");
					documentLanguage = parseAttribute(child, "document_language");
					maintainer = parseAttribute(child, "maintainer");
					sessionTimeout = parseAttribute(child, "session_timeout");
				}
			}
		} catch (SubstitutionException e) {
			throw new ElementConfigException(e.getMessage(), e);
		}
	}

	private SubstitutionContent parseText(Element child) throws SubstitutionException {
		return substitution.parseSubstitution(XmlAccessUtil.getTagValue(child));
	}

	private SubstitutionContent parseAttribute(Element child, String attribute) throws SubstitutionException {
		if (!child.hasAttribute(attribute)) {
			return null;
		}
		return substitution.parseSubstitution(child.getAttribute(attribute));
	}

	private static int parseType(String name, String type) throws ElementConfigException {
		if (type.isEmpty() || "string".equals(type)) {
			return ElementDataTypes.PD_STRING;
		} else if ("int".equals(type)) {
			return ElementDataTypes.PD_INT;
		} else if ("float".equals(type)) {
			return ElementDataTypes.PD_FLOAT;
		} else if ("boolean".equals(type)) {
			return ElementDataTypes.PD_BOOLEAN;
		}
		throw new ElementConfigException("The element data '" + name + "' has the unknown type '" + type
				+ "' (string, int, float or boolean).");
	}

	/**
	 * @param name a setting name
	 * @param api the element's API
	 * @return the setting's first value, evaluated, or null when the setting is absent
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getSettingValue(String name, ElementAPI api) throws ElementConfigException {
		ArrayList<SubstitutionContent> values = settings.get(name);
		if (values == null) {
			return null;
		}
		return evaluate(values.get(0), api);
	}

	/**
	 * @param name a repeatable setting's name
	 * @param api the element's API
	 * @return all its values, evaluated, in document order (empty when absent)
	 * @throws ElementConfigException when a value cannot be evaluated
	 */
	public String[] getSettingValues(String name, ElementAPI api) throws ElementConfigException {
		ArrayList<SubstitutionContent> values = settings.get(name);
		if (values == null) {
			return new String[0];
		}
		return evaluateAll(values, api);
	}

	/**
	 * @return the names of the element data, in document order
	 */
	public String[] getElementDataNames() {
		return elementData.keySet().toArray(new String[elementData.size()]);
	}

	/**
	 * @param name an element data name
	 * @return true when it is evaluated when the element has its exit state (<code>after</code>)
	 */
	public boolean whenIsElementDataEvaluated(String name) {
		return elementData.get(name).after;
	}

	/**
	 * @param name an element data name
	 * @return true when the element data is logged
	 */
	public boolean getElementDataLog(String name) {
		return elementData.get(name).log;
	}

	/**
	 * @param name an element data name
	 * @param api the element's API
	 * @return its value, evaluated
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getElementDataValue(String name, ElementAPI api) throws ElementConfigException {
		return evaluate(elementData.get(name).value, api);
	}

	/**
	 * @param name an element data name
	 * @return its type, one of ElementDataTypes (PD_STRING, PD_INT, PD_FLOAT, PD_BOOLEAN)
	 */
	public int getElementDataType(String name) {
		return elementData.get(name).type;
	}

	/**
	 * @return the names of the session data, in document order
	 */
	public String[] getSessionDataNames() {
		return sessionData.keySet().toArray(new String[sessionData.size()]);
	}

	/**
	 * @param name a session data name
	 * @return true when it is evaluated when the element has its exit state (<code>after</code>)
	 */
	public boolean whenIsSessionDataEvaluated(String name) {
		return sessionData.get(name).after;
	}

	/**
	 * @param name a session data name
	 * @param api the element's API
	 * @return its value, evaluated (a lone reference gives its substitute's object)
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public Object getSessionDataValue(String name, ElementAPI api) throws ElementConfigException {
		return value(sessionData.get(name).value, api);
	}

	/**
	 * @return the names of the custom log data, in document order
	 */
	public String[] getCustomLogDataNames() {
		return customLogData.keySet().toArray(new String[customLogData.size()]);
	}

	/**
	 * @param name a custom log data name
	 * @return true when it is evaluated when the element has its exit state (<code>after</code>)
	 */
	public boolean whenIsCustomLogDataEvaluated(String name) {
		return customLogData.get(name).after;
	}

	/**
	 * @param name a custom log data name
	 * @param api the element's API
	 * @return its value, evaluated
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getCustomLogDataValue(String name, ElementAPI api) throws ElementConfigException {
		return evaluate(customLogData.get(name).value, api);
	}

	/**
	 * @param api the element's API
	 * @return the user id to set for the call, or null when the configuration has none
	 * @throws ElementConfigException when the value cannot be evaluated or is not an integer
	 */
	public Integer getUID(ElementAPI api) throws ElementConfigException {
		String value = evaluate(uid, api);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new ElementConfigException("The uid '" + value + "' is not an integer.", e);
		}
	}

	/**
	 * @return true when the element invalidates the session (app_settings invalidate_session)
	 */
	public boolean isSessionInvalidated() {
		return sessionInvalidated;
	}

	/**
	 * @param api the element's API
	 * @return the new default audio path, evaluated, or null
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getDefaultAudioPath(ElementAPI api) throws ElementConfigException {
		return evaluate(defaultAudioPath, api);
	}

	/**
	 * @param api the element's API
	 * @return the new document encoding, evaluated, or null
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getDocumentEncoding(ElementAPI api) throws ElementConfigException {
		return evaluate(documentEncoding, api);
	}

	/**
	 * @param api the element's API
	 * @return the new document language, evaluated, or null
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getDocumentLanguage(ElementAPI api) throws ElementConfigException {
		return evaluate(documentLanguage, api);
	}

	/**
	 * @param api the element's API
	 * @return the new maintainer, evaluated, or null
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getMaintainer(ElementAPI api) throws ElementConfigException {
		return evaluate(maintainer, api);
	}

	/**
	 * @param api the element's API
	 * @return the new session timeout in minutes, evaluated but not checked, or null
	 * @throws ElementConfigException when the value cannot be evaluated
	 */
	public String getSessionTimeout(ElementAPI api) throws ElementConfigException {
		return evaluate(sessionTimeout, api);
	}

	/**
	 * @param api the element's API
	 * @return the warnings to log, evaluated, in document order
	 * @throws ElementConfigException when a value cannot be evaluated
	 */
	public String[] getWarningsToLog(ElementAPI api) throws ElementConfigException {
		return evaluateAll(warnings, api);
	}

	private String evaluate(SubstitutionContent content, ElementAPI api) throws ElementConfigException {
		return Objects.toString(value(content, api), null);
	}

	private Object value(SubstitutionContent content, ElementAPI api) throws ElementConfigException {
		try {
			return substitution.evaluateSubstitution(content, api);
		} catch (SubstitutionException e) {
			throw new ElementConfigException(e.getMessage(), e);
		}
	}

	private String[] evaluateAll(ArrayList<SubstitutionContent> contents, ElementAPI api)
			throws ElementConfigException {
		String[] values = new String[contents.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = evaluate(contents.get(i), api);
		}
		return values;
	}

	/**
	 * An element data, session data or custom log data entry.
	 */
	private static class Data implements Serializable {
		private static final long serialVersionUID = 1L;

		final SubstitutionContent value;
		final boolean after;
		int type;
		boolean log;

		Data(SubstitutionContent value, Element tag) {
			this.value = value;
			this.after = Boolean.parseBoolean(tag.getAttribute("after"));
		}
	}
}
