/*
 * Each test gets a new SubstitutionConfig that knows one substitute, "visits", read by
 * parseSubstituteTags. parseSubstitution turns a string into a SubstitutionContent: dataType 1
 * holds a literal wholeValue, and dataType 2 holds parts that mark references. Names are checked
 * at parse time.
 */
package com.lanrenor.server.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The substitution string parser: literal text, references, escaped braces, unknown names.
 */
public class SubstitutionConfigTest {
	private SubstitutionConfig config;

	/**
	 * This runs before every test, so no test sees another's configuration. "visits" is defined as
	 * the times GetPin was visited.
	 */
	@Before
	public void defineVisits() throws Exception {
		String xml = "<callflow><substitute name=\"visits\"><caller_activity>"
				+ "<times_elemvis element=\"GetPin\"/></caller_activity></substitute></callflow>";
		config = new SubstitutionConfig();
		config.parseSubstituteTags(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	@Test
	public void plainTextIsAWholeValue() throws Exception {
		SubstitutionContent content = config.parseSubstitution("Welcome back");
		assertEquals(1, content.dataType);
		assertEquals("Welcome back", content.wholeValue);
		// With no reference, null call data is passed and the literal value comes back unchanged.
		assertEquals("Welcome back", config.evaluateSubstitution(content, null));
	}

	@Test
	public void referenceIsParsedIntoParts() throws Exception {
		SubstitutionContent content = config.parseSubstitution("seen {visits} times");
		assertEquals(2, content.dataType);
		assertEquals("seen {visits} times", content.rawContent);
		// The parts alternate: "seen " (literal), "visits" (reference, braces dropped), " times"
		// (literal).
		assertEquals(3, content.parts.size());
		assertEquals("seen ", content.parts.get(0).text);
		assertFalse(content.parts.get(0).reference);
		assertEquals("visits", content.parts.get(1).text);
		assertTrue(content.parts.get(1).reference);
		assertEquals(" times", content.parts.get(2).text);
	}

	@Test
	public void doubleBraceIsALiteralBrace() throws Exception {
		// "{{" gives one literal "{", so "visits}" that follows is plain text. No reference is
		// found, and the content stays dataType 1.
		SubstitutionContent content = config.parseSubstitution("a {{visits} b");
		assertEquals(1, content.dataType);
		assertEquals("a {visits} b", content.wholeValue);
	}

	@Test
	public void unknownNameIsAnError() {
		try {
			// An undefined name is rejected at parse time, and the message includes the name.
			config.parseSubstitution("{nobody}");
			fail("an unknown substitute must be rejected");
		} catch (SubstitutionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nobody"));
		}
	}
}
