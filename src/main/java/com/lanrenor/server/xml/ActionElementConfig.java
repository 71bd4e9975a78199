package com.lanrenor.server.xml;

import org.w3c.dom.Document;

/**
 * The configuration of a action element instance (see {@link ElementConfig}).
 */
public class ActionElementConfig extends ElementConfig {
	private static final long serialVersionUID = 1L;

	/**
	 * @param doc the configuration document
	 * @param known the substitutes already defined (null: none)
	 * @throws ElementConfigException when the configuration is in error
	 */
	public ActionElementConfig(Document doc, SubstitutionConfig known) throws ElementConfigException {
		super(doc, known);
	}
}
