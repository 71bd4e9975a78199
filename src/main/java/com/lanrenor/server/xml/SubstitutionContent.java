package com.lanrenor.server.xml;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A parsed substitution string (see {@link SubstitutionConfig#parseSubstitution(String)}).
 * <code>dataType</code> 1: the text has no references and <code>wholeValue</code> is its value.
 * <code>dataType</code> 2: <code>rawContent</code> is the text as written and <code>parts</code>
 * its literal texts and references in order.
 */
public class SubstitutionContent implements Serializable {
	private static final long serialVersionUID = 1L;

	int dataType;

	String wholeValue;

	Object rawContent;

	ArrayList<Part> parts;

	/**
	 * A text without references.
	 *
	 * @param wholeValue its value (<code>{{</code> already turned into <code>{</code>)
	 */
	SubstitutionContent(String wholeValue) {
		this.dataType = 1;
		this.wholeValue = wholeValue;
	}

	/**
	 * A text with references.
	 *
	 * @param rawContent the text as written
	 * @param parts its literal texts and references
	 */
	SubstitutionContent(String rawContent, ArrayList<Part> parts) {
		this.dataType = 2;
		this.rawContent = rawContent;
		this.parts = parts;
	}

	/**
	 * A literal text or a reference to a substitute.
	 */
	static class Part implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The literal text, or the name of the substitute referred to. */
		final String text;

		/** True when this part is a reference. */
		final boolean reference;

		Part(String text, boolean reference) {
			this.text = text;
			this.reference = reference;
		}
	}
}
