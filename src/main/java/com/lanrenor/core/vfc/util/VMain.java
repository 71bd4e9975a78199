package com.lanrenor.core.vfc.util;

import java.io.Serializable;

/**
 * A VoiceXML 2.1 page being built for a response: the document-level content
 * (variables, properties, scripts, links, catches) and the content of the
 * page's one form.
 */
public class VMain implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mSubmitUrl;
	private final String mEncoding;
	private final String mLanguage;
	private final StringBuilder mDocument = new StringBuilder();
	private final StringBuilder mForm = new StringBuilder();

	/**
	 * Creates an empty page.
	 * 
	 * @param submitUrl The URL the page's forms submit to
	 * @param encoding  The document encoding (null: UTF-8)
	 * @param language  The document language, xml:lang (null: none)
	 */
	public VMain(String submitUrl, String encoding, String language)
	{
		mSubmitUrl = submitUrl;
		mEncoding = encoding == null ? "UTF-8" : encoding;
		mLanguage = language;
	}

	/**
	 * @return The URL the page's forms submit to
	 */
	public String getSubmitUrl()
	{
		return mSubmitUrl;
	}

	/**
	 * Adds VoiceXML inside the page's form.
	 * 
	 * @param vxml The VoiceXML (form items)
	 */
	public void add(String vxml)
	{
		mForm.append(vxml).append('\n');
	}

	/**
	 * Adds a document variable.
	 * 
	 * @param name The variable's name
	 * @param expr Its value, an ECMAScript expression
	 */
	public void addVariable(String name, String expr)
	{
		addDocumentItem("<var name=\"" + escape(name) + "\" expr=\"" + escape(expr) + "\"/>");
	}

	/**
	 * Adds a document property.
	 * 
	 * @param name  The property's name
	 * @param value Its value
	 */
	public void addProperty(String name, String value)
	{
		addDocumentItem("<property name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>");
	}

	/**
	 * Adds a document script.
	 * 
	 * @param script The ECMAScript code
	 */
	public void addScript(String script)
	{
		addDocumentItem("<script><![CDATA[" + script + "]]></script>");
	}

	/**
	 * Adds VoiceXML at the document level, outside the form.
	 * 
	 * @param vxml The VoiceXML (e.g. a link or a catch)
	 */
	public void addDocumentItem(String vxml)
	{
		mDocument.append(vxml).append('\n');
	}

	/**
	 * @return The whole VoiceXML document
	 */
	public String toString()
	{
		StringBuilder page = new StringBuilder(256 + mDocument.length() + mForm.length());
		page.append("<?xml version=\"1.0\" encoding=\"").append(mEncoding).append("\"?>\n");
		page.append("<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\"");
		if (mLanguage != null)
		{
			page.append(" xml:lang=\"").append(escape(mLanguage)).append('"');
		}
		page.append(">\n").append(mDocument).append("<form>\n").append(mForm).append("</form>\n</vxml>\n");
		return page.toString();
	}

	/**
	 * Escapes text for XML content and attribute values.
	 * 
	 * @param text The text
	 * @return The text with &amp;, &lt;, &gt; and &quot; escaped
	 */
	public static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
