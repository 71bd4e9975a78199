package com.lanrenor.server.xml;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.APIBase;
import com.lanrenor.server.session.ComponentAPI;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.substitution.CallerActivitySubstituteMethod;
import com.lanrenor.server.substitution.SessionAPIFacade;
import com.lanrenor.server.substitution.SubstituteMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * The substitutes a document defines, and the parsing and evaluation of the strings that refer to
 * them.
 * <p>
 * A definition is <code>&lt;substitute name="visits"&gt;&lt;caller_activity&gt;...&lt;/caller_activity&gt;&lt;/substitute&gt;</code>:
 * the tag inside names the {@link SubstituteMethod} (registered by its tag name) and is given to
 * its <code>init</code>. A string refers to a substitute as <code>{name}</code>; <code>{{</code>
 * is a literal brace.
 */
public class SubstitutionConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The substitute methods known, by tag name. */
	private static final Map<String, Supplier<SubstituteMethod>> METHODS =
			new HashMap<String, Supplier<SubstituteMethod>>();

	static {
		METHODS.put(new CallerActivitySubstituteMethod().getTagName(), CallerActivitySubstituteMethod::new);
	}

	/** Substitute name to its initialised method. */
	private final LinkedHashMap<String, SubstituteMethod> methods = new LinkedHashMap<String, SubstituteMethod>();

	/**
	 * A configuration without substitutes.
	 */
	public SubstitutionConfig() {
	}

	/**
	 * A configuration that starts with the substitutes of another one.
	 *
	 * @param known the substitutes already defined (null: none)
	 */
	public SubstitutionConfig(SubstitutionConfig known) {
		if (known != null) {
			methods.putAll(known.methods);
		}
	}

	/**
	 * Reads every <code>substitute</code> child of the element. A name defined again replaces the
	 * earlier definition.
	 *
	 * @param root the document element of a call flow or an element configuration
	 * @throws SubstitutionException when a definition has no name, does not hold exactly one tag,
	 *         names an unknown method or is rejected by the method
	 */
	public void parseSubstituteTags(Element root) throws SubstitutionException {
		for (Element substitute : XmlAccessUtil.getAllElementChildTags(root)) {
			if (!"substitute".equals(substitute.getTagName())) {
				continue;
			}
			String name = substitute.getAttribute("name");
			if (name.isEmpty()) {
				throw new SubstitutionException("A substitute definition has no name.");
			}
			ArrayList<Element> tags = XmlAccessUtil.getAllElementChildTags(substitute);
			if (tags.size() != 1) {
				throw new SubstitutionException("The substitute '" + name
						+ "' must hold exactly one tag naming its method.");
			}
			methods.put(name, createMethod(name, tags.get(0)));
		}
	}

	/**
	 * Parses a substitution string.
	 *
	 * @param text the string (null gives null)
	 * @return dataType 1 with the whole value when the text has no references, else dataType 2
	 *         with the text as written and its parts
	 * @throws SubstitutionException when a reference is not closed or names an unknown substitute
	 */
	public SubstitutionContent parseSubstitution(String text) throws SubstitutionException {
		if (text == null) {
			return null;
		}
		ArrayList<SubstitutionContent.Part> parts = new ArrayList<SubstitutionContent.Part>();
		StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '{') {
				literal.append(c);
				i++;
			} else if (i + 1 < text.length() && text.charAt(i + 1) == '{') {
				literal.append('{');
				i += 2;
			} else {
				int end = text.indexOf('}', i + 1);
				if (end < 0) {
					throw new SubstitutionException("The substitution string '" + text
							+ "' has a '{' without a closing '}' (write '{{' for a brace).");
				}
				String name = text.substring(i + 1, end);
				if (!methods.containsKey(name)) {
					throw new SubstitutionException("The substitution string '" + text
							+ "' refers to the unknown substitute '" + name + "'.");
				}
				if (literal.length() > 0) {
					parts.add(new SubstitutionContent.Part(literal.toString(), false));
					literal.setLength(0);
				}
				parts.add(new SubstitutionContent.Part(name, true));
				i = end + 1;
			}
		}
		if (parts.isEmpty()) {
			return new SubstitutionContent(literal.toString());
		}
		if (literal.length() > 0) {
			parts.add(new SubstitutionContent.Part(literal.toString(), false));
		}
		return new SubstitutionContent(text, parts);
	}

	/**
	 * Evaluates a parsed substitution string for a call. A reference whose method gives null
	 * evaluates to the empty string.
	 *
	 * @param content the parsed string (null gives null)
	 * @param api the call's API object (a ComponentAPI); needed only when there are references
	 * @return the text with every reference replaced by its method's value; for a lone reference,
	 *         the method's value itself
	 * @throws SubstitutionException when there is no call to evaluate against or a method fails
	 */
	public Object evaluateSubstitution(SubstitutionContent content, APIBase api) throws SubstitutionException {
		if (content == null) {
			return null;
		}
		if (content.dataType == 1) {
			return content.wholeValue;
		}
		ControllerData cd = api instanceof ComponentAPI ? ControllerData.get((ComponentAPI) api) : null;
		if (cd == null) {
			throw new SubstitutionException("The substitution string '" + content.rawContent
					+ "' can only be evaluated during a call.");
		}
		SessionAPIFacade session = new SessionAPIFacade(cd);
		if (content.parts.size() == 1) {
			return invoke(content.parts.get(0).text, session);
		}
		StringBuilder result = new StringBuilder();
		for (SubstitutionContent.Part part : content.parts) {
			result.append(part.reference ? invoke(part.text, session) : part.text);
		}
		return result.toString();
	}

	private Object invoke(String name, SessionAPIFacade session) throws SubstitutionException {
		try {
			Object value = methods.get(name).invoke(session, null, null);
			return value == null ? "" : value;
		} catch (LanrenorException e) {
			throw new SubstitutionException(e.getMessage(), e);
		}
	}

	private static SubstituteMethod createMethod(String name, Element tag) throws SubstitutionException {
		Supplier<SubstituteMethod> factory = METHODS.get(tag.getTagName());
		if (factory == null) {
			throw new SubstitutionException("The substitute '" + name + "' uses the unknown method '"
					+ tag.getTagName() + "'.");
		}
		SubstituteMethod method = factory.get();
		try {
			method.init(tag);
		} catch (LanrenorException e) {
			throw new SubstitutionException(e.getMessage(), e);
		}
		return method;
	}
}
