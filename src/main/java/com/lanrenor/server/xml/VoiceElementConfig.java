package com.lanrenor.server.xml;

import org.w3c.dom.Document;

/**
 * The configuration of a voice element instance (see {@link ElementConfig}).
 */
public class VoiceElementConfig extends ElementConfig {
	private static final long serialVersionUID = 1L;

	/**
	 * @param doc the configuration document
	 * @param known the substitutes already defined (null: none)
	 * @throws ElementConfigException when the configuration is in error
	 */
	public VoiceElementConfig(Document doc, SubstitutionConfig known) throws ElementConfigException {
		super(doc, known);
	}
}
