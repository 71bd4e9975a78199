package com.lanrenor.server.xml;

import com.lanrenor.server.session.WebservicesElementData;

import org.w3c.dom.Document;

/**
 * The configuration of a web service element instance: its <code>web_service</code> document,
 * whose <code>config</code> child ServicesConfiguration reads. The children of
 * {@link ElementConfig} may stand beside it.
 */
public class WebservicesElementConfig extends ElementConfig {
	private static final long serialVersionUID = 1L;

	/**
	 * @param doc the <code>web_service</code> document
	 * @param known the substitutes already defined (null: none)
	 * @throws ElementConfigException when the configuration is in error
	 */
	public WebservicesElementConfig(Document doc, SubstitutionConfig known) throws ElementConfigException {
		super(doc, known);
	}

	/**
	 * Evaluates a substitution string of the <code>config</code> (e.g. a user name or a parameter
	 * value) with the substitutes this configuration knows.
	 *
	 * @param text the substitution string
	 * @param api the element's API
	 * @return the evaluated value (a lone reference gives its substitute's object)
	 * @throws SubstitutionException when the string is in error or cannot be evaluated
	 */
	public Object evaluateSubstitution(String text, WebservicesElementData api) throws SubstitutionException {
		return substitution.evaluateSubstitution(substitution.parseSubstitution(text), api);
	}
}
