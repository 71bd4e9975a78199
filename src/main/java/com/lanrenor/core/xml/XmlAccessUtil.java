package com.lanrenor.core.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * DOM helpers used to read the server's XML files.
 */
public final class XmlAccessUtil {

	private XmlAccessUtil() {
	}

	/**
	 * @param name a tag name
	 * @param node the parent node (may be null)
	 * @return the first child element of the node with that name, or null
	 */
	public static Element getChildTag(String name, Node node) {
		if (node == null) {
			return null;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * @param node a node (may be null)
	 * @return the node's text content, trimmed, or null when there is no node
	 */
	public static String getTagValue(Node node) {
		if (node == null) {
			return null;
		}
		return node.getTextContent().trim();
	}

	/**
	 * @param element a parent element
	 * @return its child elements, in document order
	 */
	public static ArrayList<Element> getAllElementChildTags(Element element) {
		ArrayList<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * Parses an XML file with a namespace-aware, non-validating parser.
	 *
	 * @param file the file
	 * @param handler receives the parser's warnings and errors
	 * @return the document
	 * @throws SAXException when the file is not well-formed
	 * @throws IOException when the file cannot be read
	 * @throws ParserConfigurationException when no parser can be made
	 */
	public static Document getDocument(File file, ErrorHandler handler)
			throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(handler);
		return builder.parse(file);
	}
}
