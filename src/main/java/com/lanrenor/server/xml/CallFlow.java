package com.lanrenor.server.xml;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.APIBase;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents the callflow portion of an application xml file.
 * It provides access to elements contained within, as well as information
 * about them.
 *
 */
public class CallFlow {	
	/**
	 * getType returns one of the element kinds: 1, 2, 3, 4 or 7. HOTLINK and HOTEVENT are used
	 * only to pick a map in getNextElement and getNextApplication.
	 */
	public static final int VOICE_ELEMENT = 1;
	public static final int VXML = 2;
	public static final int DECISION = 3;
	public static final int ACTION = 4;
	public static final int HOTLINK = 5;
	public static final int HOTEVENT = 6;
	public static final int WEBSERVICES = 7;
	
	/**
	 * These messages start with a closing quote; callers prefix "'" plus the name, as in "'foo' is
	 * not a valid element name."
	 */
	private static final String INVALID_ELEMENT_ERROR = "' is not a valid element name.";
	private static final String INVALID_VOICE_ELEMENT_ERROR = "' is not a valid voice element name.";
	private static final String INVALID_DECISION_ERROR = "' is not a valid decision name.";
	private static final String INVALID_ACTION_ERROR = "' is not a valid action name.";
	private static final String INVALID_WEBSERVICES_ERROR = "' is not a valid webservices name.";
	private static final String INVALID_VXML_ERROR = "' is not a valid vxml page name.";
	private static final String INVALID_VXML_URI_ERROR_PART1 = "The VoiceXML insert element named '";
	private static final String INVALID_VXML_URI_ERROR_PART2 = "' refers to an invalid URI: '";
	private static final String INVALID_HOTLINK_ERROR = "' is not a valid hotlink name.";
	private static final String MISSING_HOTLINK_SPEECH_OR_KEYPAD_ERROR = "' must have either a speech tag, a keypad tag, or one of each.";
	private static final String INVALID_HOTEVENT_ERROR = "' is not a valid hotevent name.";
	private static final String INVALID_HOTEVENT_EVENT_ERROR = "' references an invalid event name. Hotevents cannot catch the VoiceXML events 'telephone.disconnect', 'connection.disconnect', nor are they allowed to catch events starting with 'com.lanrenor'.";
	private static final String MISSING_HOTEVENT_EVENT_ERROR = "' must specify an event to catch.";
	
	private HashMap<String, Element> entities;
	private String firstElement;
	private String errorElement;
	private float version;
	
	// Collections used by "attribute" get methods.
	private HashMap<String, VoiceElement> voiceElements;
	private HashMap<String, VxmlInsert> vxmls;
	private HashMap<String, Decision> decisions;
	private Map<String, Webservices> webservices;
	private HashMap<String, Action> actions;
	private HashMap<String, Hotlink> hotlinks;
	private HashMap<String, Hotevent> hotevents;
	private SubstitutionConfig substitute = null; 
	
	/**
	 * Constructor. Once called, all data within the callflow can then be accessed.
	 *
	 * @param doc		The call flow xml as an XML object "Document"
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws LanrenorException
	 * @throws XPathExpressionException 
	 */
	public CallFlow(Document doc) throws SAXException, IOException, ParserConfigurationException, TransformerException, LanrenorException, XPathExpressionException {
		
		// Initialize maps used by get "attribute" methods.
		this.entities = new HashMap<String, Element>();
		this.voiceElements = new HashMap<String, VoiceElement>();
		this.vxmls = new HashMap<String, VxmlInsert>();
		this.decisions = new HashMap<String, Decision>();
		this.webservices = new HashMap<String, Webservices>(16);
		this.actions = new HashMap<String, Action>();
		this.hotlinks = new HashMap<String, Hotlink>();
		this.hotevents = new HashMap<String, Hotevent>();
		this.substitute = new SubstitutionConfig();
		
		// Parse the callflow.
		this.parseCallFlow(doc);
	}
	
	/**
	 * Called from the constructor. Parses the callflow.
	 *         
	 * @throws TransformerException
	 * @throws LanrenorException
	 * @throws XPathExpressionException 
	 */
	private void parseCallFlow(Document doc) throws TransformerException, LanrenorException, XPathExpressionException {
		org.w3c.dom.Element root = doc.getDocumentElement();
		Node callFlowNode = root;
		
		this.firstElement = root.getAttribute("first_element");
		// DOM getAttribute returns "" for a missing attribute, so a missing version reaches the
		// empty-string branch and becomes 1.0. A non-numeric value makes Float.parseFloat throw
		// NumberFormatException out of the constructor.
		Object versionAttribute = root.getAttribute("version");
		if(null !=  versionAttribute) {
			String versionString = versionAttribute.toString();
			if("".equals(versionString)) {
				this.version = 1.0f;
			} else {
				this.version = Float.parseFloat(versionString);
			}
		} else {
			this.version = 1.0f;
		}
		// Substitute tags are parsed before any element because every element constructor below
		// calls substitute.parseSubstitution, and the inner classes use this CallFlow's
		// substitute. Moving this after the element loop would parse sources without the
		// document's substitution definitions.
		if(this.version >= 1.1f) {
			// parse any substitute tags defined in the document
			substitute.parseSubstituteTags(doc.getDocumentElement());
		}
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		NodeList entities = null;
		// From version 1.1 on, elements are read from element_def children of the root; before
		// that, from element children. Only direct children of the root are read, because
		// callFlowNode is the root.
		if(this.version >= 1.1f) {
			entities = (NodeList)xpath.evaluate("element_def", callFlowNode, XPathConstants.NODESET);
		} else {
			entities = (NodeList)xpath.evaluate("element", callFlowNode, XPathConstants.NODESET);
		}
		
		if(entities != null) {
			int sizeEnt = entities.getLength();
			for(int indexEnt = 0; indexEnt < sizeEnt; indexEnt++) {
				Node anElement = entities.item(indexEnt);
				this.parseElement(anElement);
			}
		}
		
		NodeList hotlinks = (NodeList)xpath.evaluate("hotlink", callFlowNode, XPathConstants.NODESET);
		if(hotlinks != null) {
			int sizeHL = hotlinks.getLength();
			for(int indexHL = 0; indexHL < sizeHL; indexHL++) {
				Node aHotlink = hotlinks.item(indexHL);
				this.parseHotlink(aHotlink);
			}
		}
		
		NodeList hotevents = (NodeList)xpath.evaluate("hotevent", callFlowNode, XPathConstants.NODESET);
		if(hotevents != null) {
			int sizeHE = hotevents.getLength();
			for(int indexHE = 0; indexHE < sizeHE; indexHE++) {
				Node aHotevent = hotevents.item(indexHE);
				this.parseHotevent(aHotevent);
			}
		}
		
		// Only the first error/next_element is used; an absent or empty one leaves errorElement
		// null.
		this.errorElement = xpath.evaluate("error/next_element",callFlowNode);
		if("".equals(this.errorElement)) this.errorElement = null;
	}
	
	/**
	 * Parses the given Element and calls the necessary type-specific parse.
	 *
	 * @param anElement	the Element Node to parse
	 * @throws TransformerException
	 * @throws SubstitutionException 
	 * @throws XPathExpressionException 
	 */
	private void parseElement(Node anElement) throws TransformerException, SubstitutionException, XPathExpressionException {
		// Every element definition must carry a name attribute; getNamedItem returns null without
		// one. A later definition with the same name replaces the earlier one in entities.
		String name = anElement.getAttributes().getNamedItem("name").getNodeValue();
		NodeList children = anElement.getChildNodes();
		
		ArrayList<Node> exit_list  = new ArrayList<Node>();
		int len = children.getLength();
		int type = -1;
		Node mElement = null;
		Node flag = null;
		
		// Only direct children are scanned. If more than one type tag is present, the last one
		// wins. All exit_state children are collected in document order, whatever the type.
		for(int i = 0; i < len; i++) {
			Node node = children.item(i);
			String nodeName = node.getNodeName();
			
			if(nodeName.equals("exit_state"))
				exit_list.add(node);
			else if(nodeName.equals("voice")) {
				type = VOICE_ELEMENT;
				mElement = node;
			}
			else if(nodeName.equals("decision")) {
				type = DECISION;
				mElement = node;
			}
			else if("webservices".equals(nodeName)) {
				type = WEBSERVICES;
				mElement = node;
			}
			else if(nodeName.equals("vxml")) {
				type = VXML;
				mElement = node;
			}
			else if(nodeName.equals("action")) {
				type = ACTION;
				mElement = node;
			}
			else if(nodeName.equals("flag") || nodeName.equals("flag_element")) {
				flag = node;				
			}
		}
		
		// A type of -1 means none of voice, decision, webservices, vxml or action was found. Such
		// an entry becomes a flag action only when a flag or flag_element child exists. Otherwise
		// it is dropped and not entered in any map.
		switch (type) {
			case VOICE_ELEMENT:
				parseVoiceElement(name, mElement, exit_list.iterator());
				return;
			case DECISION:
				parseDecision(name, mElement, exit_list.iterator());
				return;
			case WEBSERVICES:
				parseWebservices(name, mElement, exit_list.iterator());
				return;
			case VXML:
				parseVxml(name, mElement, exit_list.iterator());
				return;
			case ACTION:
				parseAction(name, mElement, exit_list.iterator());
				return;
			default:
				if(flag != null)
					addFlag(name, exit_list.iterator());
				return;
		}
	}
	
	/**
	 * Parses the given voice element.
	 *
	 * @param name			The name of the voice element
	 * @param aVoiceElement	The XML object of the voice element
	 * @param exitIter		Iterator over exit states of the voice element
	 * @throws TransformerException
	 * @throws SubstitutionException 
	 * @throws XPathExpressionException 
	 */
	private void parseVoiceElement(String name, Node aVoiceElement, Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {
		String definitionClass = aVoiceElement.getAttributes().getNamedItem("class").getNodeValue();
		
		String staticConfigFile = null;
		int dynamicType = ElementConfiguration.STATIC;
		VoiceElement m = null;
		
		Node voice_child = XmlAccessUtil.getChildTag("dynamic", aVoiceElement);
		// With a dynamic tag, the configuration comes from the source child at run time. The
		// optional default attribute names a static fallback file, and an empty default is stored
		// as null. If dynamic has attributes, one of them must be default.
		if(null != voice_child) {
			NamedNodeMap nnm = voice_child.getAttributes();
			if(nnm.getLength() > 0) {
				staticConfigFile = voice_child.getAttributes().getNamedItem("default").getNodeValue();
				if("".equals(staticConfigFile)) {
					staticConfigFile = null;
				}
			}
			Node source_node = XmlAccessUtil.getChildTag("source", voice_child);
			String source = XmlAccessUtil.getTagValue(source_node);
			String type = source_node.getAttributes().getNamedItem("type").getNodeValue();
			// The source type is matched ignoring case; any value other than "class" is treated as
			// a URI source.
			if("class".equalsIgnoreCase(type)) {
				dynamicType = ElementConfiguration.CLASS;
			} else {
				dynamicType = ElementConfiguration.URI;
			}
			
			// now create a new VoiceElement for given application voice element
			m = new VoiceElement(name, definitionClass, staticConfigFile, dynamicType, source);
		} else {
			// static was selected, so reflect that in the created VoiceElement object
			voice_child = XmlAccessUtil.getChildTag("static", aVoiceElement);
			// The static file name is the first child node's text, so the static tag must not be
			// empty.
			staticConfigFile = voice_child.getFirstChild().getNodeValue();
			
			// now create a new VoiceElement from for the given application voice element
			m = new VoiceElement(name, definitionClass, staticConfigFile);
		}
		
		m.addExitStates(exitIter);
		
		this.voiceElements.put(name, m);
		this.entities.put(name, m);
	}
	
	/**
	 * Parses the given decision element.
	 *
	 * @param name			The name of the decision element
	 * @param aDecision	The XML object of the decision element
	 * @param exitIter		Iterator over exit states of the decision element
	 * @throws TransformerException
	 * @throws SubstitutionException 
	 * @throws XPathExpressionException 
	 */
	private void parseDecision(String name, Node aDecision, Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {
		Decision d = null;
		Node decisionTypeNode = null;
		
		if((decisionTypeNode = XmlAccessUtil.getChildTag("class", aDecision)) != null) {
			int dynamicType = ElementConfiguration.STATIC;
			Node sdNode = null;
			// Same rules as in parseVoiceElement: an empty default becomes null, and a source type
			// of "class" selects CLASS, matched ignoring case.
			if((sdNode = XmlAccessUtil.getChildTag("dynamic", decisionTypeNode)) != null) {
				String staticConfigFile = null;
				NamedNodeMap nnm = sdNode.getAttributes();
				if(nnm.getLength() > 0) {
					staticConfigFile = sdNode.getAttributes().getNamedItem("default").getNodeValue();
					if("".equals(staticConfigFile)) {
						staticConfigFile = null;
					}
				}
				Node srcNode = XmlAccessUtil.getChildTag("source", sdNode);
				String source = XmlAccessUtil.getTagValue(srcNode);
				String type = srcNode.getAttributes().getNamedItem("type").getNodeValue();
				if("class".equalsIgnoreCase(type)) {
					dynamicType = ElementConfiguration.CLASS;
				} else {
					dynamicType = ElementConfiguration.URI;
				}
				d = new Decision(name, decisionTypeNode.getAttributes().getNamedItem("src").getNodeValue(), staticConfigFile, dynamicType, source);
			} else if((sdNode = XmlAccessUtil.getChildTag("static", decisionTypeNode)) != null) {
				d = new Decision(name, decisionTypeNode.getAttributes().getNamedItem("src").getNodeValue(), XmlAccessUtil.getTagValue(sdNode));
			} else {
				// A class tag with neither dynamic nor static becomes a generic class decision.
				// Its src is the class name, and it has no configuration.
				d = new Decision(name, Element.GENERIC_CLASS, decisionTypeNode.getAttributes().getNamedItem("src").getNodeValue());
			}
		}else{
			decisionTypeNode = XmlAccessUtil.getChildTag("uri", aDecision);
			// ElementConfiguration.URI is 3, the same value as Element.GENERIC_URI, so a uri
			// decision reports type 3 from getType(). The same holds for uri actions in
			// parseAction.
			d = new Decision(name, ElementConfiguration.URI, decisionTypeNode.getAttributes().getNamedItem("src").getNodeValue());
		}
		
		d.addExitStates(exitIter);
		
		this.decisions.put(name, d);
		this.entities.put(name, d);
	}
	
	/**
	 * Parses the given Webservices element.
	 *
	 * @param name			The name of the Webservices element
	 * @param aWebservices	The XML object of the Webservices element
	 * @param exitIter		Iterator over exit states of the Webservices element
	 * @throws TransformerException
	 * @throws SubstitutionException 
	 * @throws XPathExpressionException 
	 */
	private void parseWebservices(String name, Node aWebservices, Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {
		Webservices d = null;
		
		// The src and type given here are fixed; the Webservices constructor then sets the source
		// to WEBSERVICES_ELEMENT_CLASS_NAME.
		d = new Webservices(name, Element.GENERIC_CLASS, null);		
		
		d.addExitStates(exitIter);
		
		this.webservices.put(name, d);
		this.entities.put(name, d);
	}
	
	/**
	 * Parses the given VoiceXML element.
	 *
	 * @param name		The name of the VoiceXML element
	 * @param aVxml		The XML object of the VoiceXML element
	 * @param exitIter	Iterator over exit states of the decision element
	 * @throws TransformerException
	 * @throws SubstitutionException 
	 * @throws XPathExpressionException 
	 */
	private void parseVxml(String name, Node aVxml, Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		VxmlInsert insert = null; 
		
		if(this.version >= 1.1f) {
			boolean includeTelephony = false;
			boolean includeCallInfo = false;
			boolean includeHistory = false;
			boolean includeUserInfo = false;
			boolean allData = false;
			
			String src = xpath.evaluate("@src", aVxml);
			String allDataString = xpath.evaluate("@include_all_data", aVxml);
			// compareTo returning 0 means an exact, case-sensitive match. "True" or "TRUE" leave
			// allData false.
			if(0 == "true".compareTo(allDataString)) {
				allData = true;
			}
			
			NodeList includeNodes = (NodeList)xpath.evaluate("include", aVxml, XPathConstants.NODESET);
			if(includeNodes != null) {
				int sizeIncludeNodes = includeNodes.getLength();
				for(int indexIncNode = 0; indexIncNode < sizeIncludeNodes; indexIncNode++) {
					Node anIncludeNode = includeNodes.item(indexIncNode);
					String includeName = xpath.evaluate("@name",anIncludeNode);
					// Include names are matched ignoring case, and unknown names are ignored. Each
					// flag stays false unless its include is present.
					if("telephony".equalsIgnoreCase(includeName)) {
						includeTelephony = true;
					} else if("call".equalsIgnoreCase(includeName)) {
						includeCallInfo = true;
					} else if("history".equalsIgnoreCase(includeName)) {
						includeHistory = true;
					} else if("user".equalsIgnoreCase(includeName)) {
						includeUserInfo = true;
					}
				}
			}
			HashMap<String,HashSet<String>> elementData = new HashMap<String,HashSet<String>>();
			HashSet<String> sessionData  = new HashSet<String>();
			// When all data is included, from_element and from_session are not read, and both
			// collections are passed on empty.
			if(!allData) {
				NodeList elementDataNodes = (NodeList) xpath.evaluate("from_element", aVxml, XPathConstants.NODESET);
				if(elementDataNodes != null) {
					int sizeEDNodes = elementDataNodes.getLength();
					for(int indexEDNode = 0; indexEDNode < sizeEDNodes; indexEDNode++) {
						Node anElementDataNode = elementDataNodes.item(indexEDNode);
						String elementName = xpath.evaluate("@name", anElementDataNode);
						String elementDataName = xpath.evaluate("@var_name", anElementDataNode);
						// Variables are grouped per element name, and repeats collapse. For
						// example, from_element A/x, A/y and A/x give {A: {x, y}}.
						HashSet<String> vars = elementData.get(elementName);
						if(null == vars) {
							vars = new HashSet<String>();	
						}
						vars.add(elementDataName);
						elementData.put(elementName,vars);
					}
				}
				NodeList sessionDataNodes = (NodeList) xpath.evaluate("from_session", aVxml, XPathConstants.NODESET);
				if(sessionDataNodes != null) {
					int sizeSDNodes = sessionDataNodes.getLength();
					for(int indexSDNodes = 0; indexSDNodes < sizeSDNodes; indexSDNodes++) {
						Node aSessionDataNode = sessionDataNodes.item(indexSDNodes);
						String sessionDataName = xpath.evaluate("@var_name", aSessionDataNode);
						sessionData.add(sessionDataName);
					}
				}
				
			}
			insert = new VxmlInsert(name, src, allData, includeTelephony, includeCallInfo, includeHistory, includeUserInfo, elementData,sessionData);
		} else {
			// Before version 1.1, the vxml tag's text content is the source. The short VxmlInsert
			// constructor leaves every include flag true.
			String src = xpath.evaluate(".",aVxml);
			insert = new VxmlInsert(name, src);
		}
		insert.addExitStates(exitIter);
		
		this.vxmls.put(name, insert);
		this.entities.put(name, insert);
	}
	
	/**
	 * Parses the given action element.
	 *
	 * @param name			The name of the action element
	 * @param aAction	The XML object of the action element
	 * @param exitIter		Iterator over exit states of the action element
	 * @throws TransformerException 
	 * @throws SubstitutionException 
	 * @throws XPathExpressionException 
	 */
	private void parseAction(String name, Node aAction, Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {
		Action a = null;
		
		Node actionTypeNode = null;
		
		if((actionTypeNode = XmlAccessUtil.getChildTag("class", aAction)) != null) {
			int dynamicType = ElementConfiguration.STATIC;
			Node sdNode = null;
			// Same rules as for dynamic decisions: an empty default becomes null, and a source
			// type of "class" selects CLASS, matched ignoring case.
			if((sdNode = XmlAccessUtil.getChildTag("dynamic", actionTypeNode)) != null) {
				String staticConfigFile = null;
				NamedNodeMap nnm = sdNode.getAttributes();
				if(nnm.getLength() > 0) {
					staticConfigFile = sdNode.getAttributes().getNamedItem("default").getNodeValue();
					if("".equals(staticConfigFile)) {
						staticConfigFile = null;
					}
				}
				Node srcNode = XmlAccessUtil.getChildTag("source", sdNode);
				String source = XmlAccessUtil.getTagValue(srcNode);
				String type = srcNode.getAttributes().getNamedItem("type").getNodeValue();
				if("class".equalsIgnoreCase(type)) {
					dynamicType = ElementConfiguration.CLASS;
				} else {
					dynamicType = ElementConfiguration.URI;
				}
				a = new Action(name, actionTypeNode.getAttributes().getNamedItem("src").getNodeValue(), staticConfigFile, dynamicType, source);
			} else if((sdNode = XmlAccessUtil.getChildTag("static", actionTypeNode)) != null) {
				a = new Action(name, actionTypeNode.getAttributes().getNamedItem("src").getNodeValue(), XmlAccessUtil.getTagValue(sdNode));
			} else {
				// A class tag with neither dynamic nor static becomes a generic class action with
				// no configuration.
				a = new Action(name, Element.GENERIC_CLASS, actionTypeNode.getAttributes().getNamedItem("src").getNodeValue());
			}
		}else{
			actionTypeNode = XmlAccessUtil.getChildTag("uri", aAction);
			a = new Action(name, ElementConfiguration.URI, actionTypeNode.getAttributes().getNamedItem("src").getNodeValue());
		}
		
		a.addExitStates(exitIter);
		
		this.actions.put(name, a);
		this.entities.put(name, a);
	}
	
	/**
	 * Adds a flag element
	 *
	 * @param name		The name of the flag element
	 * @param exitIter	Iterator over exit states of the decision element
	 * @throws TransformerException
	 * @throws SubstitutionException
	 * @throws XPathExpressionException 
	 */
	private void addFlag(String name, Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {
		// Flags go into actions and entities, so getType reports ACTION for them.
		Action a = new Action(name);

		a.addExitStates(exitIter);
		
		this.actions.put(name, a);
		this.entities.put(name, a);
	}

	/**
	 * Parses the given hotlink.
	 *
	 * @param aHotlink	The XML object of the hotlink
	 * @throws TransformerException
	 * @throws LanrenorException
	 * @throws XPathExpressionException 
	 */
	private void parseHotlink(Node aHotlink) throws TransformerException, LanrenorException, XPathExpressionException {
		Hotlink hotlink = null;
		XPath xpath = XPathFactory.newInstance().newXPath();
		String name = xpath.evaluate("@name", aHotlink);
		
		// Make sure hotlink contains something for speech or keypad.
		String speech = xpath.evaluate("speech", aHotlink);
		String keypad = xpath.evaluate("keypad", aHotlink);
		// An absent tag and an empty tag both give "", so a hotlink needs non-empty text in
		// speech, keypad or both.
		if("".equals(speech) && "".equals(keypad)) {
			throw new LanrenorException("Hotlink '" + name + MISSING_HOTLINK_SPEECH_OR_KEYPAD_ERROR);
		}
		
		String nextElement = xpath.evaluate("next_element", aHotlink);
		if("".equals(nextElement)) nextElement = null;
		// throw_event is kept as the hotlink's event. An empty value becomes null, which makes
		// doesHotlinkThrowEvent return false.
		String throwElement = xpath.evaluate("throw_event", aHotlink);
		if("".equals(throwElement)) throwElement = null;
		
		Node nextApplication = (Node)xpath.evaluate("next_application", aHotlink, XPathConstants.NODE);
		NextApp nextApp = null;
		if(nextApplication != null) {
			nextApp = new NextApp(nextApplication);
		}
		hotlink = new Hotlink(nextElement,nextApp,throwElement);
		
		// Get speech and keypad information.
		String speechExternalGrammar = xpath.evaluate("speech/external", aHotlink);
		if(!"".equals(speechExternalGrammar)) {
			hotlink.setSpeechExternalGrammar(speechExternalGrammar);
		}
		String keypadExternalGrammar = xpath.evaluate("keypad/external", aHotlink);
		if(!"".equals(keypadExternalGrammar)) {
			hotlink.setKeypadExternalGrammar(keypadExternalGrammar);
		}
		
		NodeList speechInlineNodes = (NodeList)xpath.evaluate("speech/inline_component", aHotlink, XPathConstants.NODESET);
		if(speechInlineNodes != null) {
			int sizeSpeech = speechInlineNodes.getLength();
			for(int indexSpeech = 0; indexSpeech < sizeSpeech; indexSpeech++) {
				Node anInlineNode = speechInlineNodes.item(indexSpeech);
				String grammar = xpath.evaluate(".",anInlineNode);
				hotlink.addSpeechInlineComponent(grammar);
			}
		}
		
		NodeList keypadInlineNodes = (NodeList)xpath.evaluate("keypad/inline_component", aHotlink, XPathConstants.NODESET);
		if(keypadInlineNodes != null) {
			int sizeKeyPad = keypadInlineNodes.getLength();
			for(int indexKeyPad = 0; indexKeyPad < sizeKeyPad; indexKeyPad++) {
				Node anInlineNode = keypadInlineNodes.item(indexKeyPad);
				String grammar = xpath.evaluate(".",anInlineNode);
				hotlink.addKeypadInlineComponent(grammar);
			}
		}
		
		// Add hotlink to map.
		this.hotlinks.put(name, hotlink);
	}
	
	/**
	 * Parses the given hotevent.
	 *
	 * @param aHotevent	The XML object of the hotevent
	 * @throws TransformerException
	 * @throws LanrenorException
	 * @throws XPathExpressionException 
	 */
	private void parseHotevent(Node aHotevent) throws TransformerException, LanrenorException, XPathExpressionException {
		Hotevent hotevent = null;
		XPath xpath = XPathFactory.newInstance().newXPath();
		String name = xpath.evaluate("@name", aHotevent);
		
		// Get event information
		Node aEvent = (Node)xpath.evaluate("event", aHotevent, XPathConstants.NODE);
		// The event text must be non-empty, or the hotevent is rejected.
		String event = xpath.evaluate(".", aEvent);
		if("".equals(event)) {
			throw new LanrenorException("Hotevent '" + name + MISSING_HOTEVENT_EVENT_ERROR);
		}
		// Make sure event is valid
		if("telephone.disconnect".equals(event) || "connection.disconnect".equals(event) || event.startsWith("com.lanrenor")) {
			throw new LanrenorException("The Hotevent '" + name + INVALID_HOTEVENT_EVENT_ERROR);
		} else {
			
			String className = xpath.evaluate("@class", aEvent);
			if("".equals(className)) className = null;
			// Boolean.parseBoolean gives true only for "true" in any case. A missing link
			// attribute reads as "" and gives false.
			boolean link = Boolean.parseBoolean(xpath.evaluate("@link", aEvent));
			String nextElement = xpath.evaluate("next_element",aHotevent);
			if("".equals(nextElement)) nextElement = null;
			Node nextApplication = (Node)xpath.evaluate("next_application", aHotevent, XPathConstants.NODE);
			if(nextApplication == null) {
				// A hotevent without next_application keeps only nextElement, which may be null.
				hotevent = new Hotevent(nextElement, null);
			} else {			
				hotevent = new Hotevent(nextElement, new NextApp(nextApplication));
			}
			hotevent.setEvent(event);
			hotevent.setClassName(className);
			hotevent.setLink(link);
			
			// Add hotevent to map.
			this.hotevents.put(name, hotevent);
		}
	}
	
	/*****************************/
	/* "ATTRIBUTE GET" FUNCTIONS */
	/*****************************/
	
	/**
	 * Gets all voice element names
	 *         
	 * @return		ArrayList of all voice element names
	 */
	public ArrayList<String> getAllVoiceElementNames() {
		// HashMap order, so names come back in no fixed order.
		ArrayList<String> voiceElementNames = new ArrayList<String>();
		Iterator<String> iter = this.voiceElements.keySet().iterator();
		
		while(iter.hasNext()) {
			String name = iter.next();
			voiceElementNames.add(name);
		}
		
		return voiceElementNames;
	}

	/**
	 * Gets all the prebuilt voice element class names used in the application
	 *         
	 * @return		HashSet of all prebuilt voice element class names
	 */
	public HashSet<String> getAllFoundationVoiceElementClasses(){
		HashSet<String> prebuiltClasses = new HashSet<String>();
		Iterator<VoiceElement> iter = this.voiceElements.values().iterator();
		while(iter.hasNext()) {
			VoiceElement voiceElement = iter.next();
			// Sources are taken unevaluated, so a source with substitutions adds its raw content,
			// not a resolved class name.
			prebuiltClasses.add(voiceElement.getSource());
		}
		return prebuiltClasses;
	}
	
	/**
	 * Get all the elements that are defined as instances of the given prebuilt class
	 *         
     * @param className The name of the class
     * @return          All of the element names that are instances of that prebuilt class
	 */
	public ArrayList<String> getInstancesOfElement(String className) {
		ArrayList<String> instances = new ArrayList<String>();
		
		Iterator<VoiceElement> iter = this.voiceElements.values().iterator();
		while(iter.hasNext()) {
			VoiceElement ve = iter.next();
			if(ve.getType() == VoiceElement.PREBUILT && className.equals(ve.getSource())) {
				instances.add(ve.name);
			}
		}
		
		Iterator<Action> iter2 = this.actions.values().iterator();
		while(iter2.hasNext()) {
			Action a = iter2.next();
			// The FLAG test comes first so that getSource() is never reached for flag actions,
			// which have no source. Voice elements, decisions and webservices are matched only on
			// source. A name is added once per map it appears in.
			if(a.getType() != Action.FLAG && className.equals(a.getSource())) {
				instances.add(a.name);
			}
		}
		
		Iterator<Decision> iter3 = this.decisions.values().iterator();
		while(iter3.hasNext()) {
			Decision d = iter3.next();
			if(className.equals(d.getSource())) {
				instances.add(d.name);
			}
		}
		
		Iterator<Webservices> iter4 = this.webservices.values().iterator();
		while(iter4.hasNext()) {
			Webservices w = iter4.next();
			if(className.equals(w.getSource())) {
				instances.add(w.name);
			}
		}
		
		return instances;
	}
	
	/**
	 * Gets all static configuration files at once. Some voice elements
	 * have no configuration file, so those will be excluded from the map.
	 * All others are mapped to the name of the voice element.
	 *
	 * @param 	definitionClass		The definition class (a voice element class)
	 * @return 	HashMap				Mapping of voice element names to configuration files
	 */
	public HashMap<String, ElementConfiguration> getVoiceElementConfigs(String definitionClass) {
		HashMap<String, ElementConfiguration> files = new HashMap<String, ElementConfiguration>();
		
		// go through all voice elements
		Iterator<VoiceElement> iter = this.voiceElements.values().iterator();
		while(iter.hasNext()) {
			VoiceElement voiceElement = iter.next();
			// Both voice element constructors set config, so every PREBUILT voice element with a
			// matching source is included, even when its static file name is null.
			if(voiceElement.getType() == Element.PREBUILT && voiceElement.getSource().equals(definitionClass)) {
				ElementConfiguration config = voiceElement.config;
				if(config != null) {
					files.put(voiceElement.name, config);
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Gets all static configuration files at once. Some action
	 * elements have no configuration file, so those will be
	 * excluded from the map. All others are mapped to the name
	 * of the action element.
	 *
	 * @param 	definitionClass		The definition class
	 * @return 	HashMap				Mapping of action element names to configuration files
	 */
	public HashMap<String, ElementConfiguration> getActionElementConfigs(String definitionClass) {
		HashMap<String, ElementConfiguration> files = new HashMap<String, ElementConfiguration>();
		
		// go through all action elements
		Iterator<Action> iter = this.actions.values().iterator();
		while(iter.hasNext()) {
			Action actionElement = iter.next();
			if(actionElement.getType() == Element.PREBUILT && actionElement.getSource().equals(definitionClass)) {
				ElementConfiguration config = actionElement.config;
				if(config != null) {
					files.put(actionElement.name, config);
				}
			}
		}
		
		return files;
	}

	/**
	 * Gets all static configuration files at once. Some decision
	 * elements have no configuration file, so those will be excluded
	 * from the map. All others are mapped to the name of the decision
	 * element.
	 *
	 * @param 	definitionClass		The definition class
	 * @return 	HashMap				Mapping of decision element names to configuration files
	 */
	public HashMap<String, ElementConfiguration> getDecisionElementConfigs(String definitionClass) {
		HashMap<String, ElementConfiguration> files = new HashMap<String, ElementConfiguration>();
		
		// go through all decision elements
		Iterator<Decision> iter = this.decisions.values().iterator();
		while(iter.hasNext()) {
			Decision decisionElement = iter.next();
			// Decisions built with the (name, int, source) constructor have no config and are
			// never PREBUILT, so only class decisions with a static or dynamic tag can appear.
			if(decisionElement.getType() == Element.PREBUILT && decisionElement.getSource().equals(definitionClass)) {
				ElementConfiguration config = decisionElement.getConfiguration();
				if(config != null) {
					files.put(decisionElement.name, config);
				}
			}
		}
		
		return files;
	}

	/**
	 * Gets all static configuration files at once. Some webservices
	 * elements have no configuration file, so those will be excluded
	 * from the map. All others are mapped to the name of the webservices
	 * element.
	 *
	 * @param 	definitionClass		The definition class
	 * @return 	HashMap				Mapping of webservices element names to configuration files
	 */
	public HashMap<String, ElementConfiguration> getWebservicesElementConfigs(String definitionClass) {
		HashMap<String, ElementConfiguration> files = new HashMap<String, ElementConfiguration>(16);
		
		// go through all webservices elements
		Iterator<Webservices> iter = this.webservices.values().iterator();
		while(iter.hasNext()) {
			Webservices webservicesElement = iter.next();
			if(webservicesElement.getType() == Element.PREBUILT && webservicesElement.getSource().equals(definitionClass)) {
				ElementConfiguration config = webservicesElement.getConfiguration();
				if(config != null) {
					files.put(webservicesElement.name, config);
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Returns the names of all XML decisions
	 *
	 * @return 	ArrayList	The names of all XML decisions
	 */
	public ArrayList<String> getXMLDecisionNames() {
		ArrayList<String> toReturn = new ArrayList<String>();
		Iterator<String> iter = this.decisions.keySet().iterator();
		
		Decision decisionElement = null;
		String name = null;
		while(iter.hasNext()) {
			name = iter.next();
			decisionElement = this.decisions.get(name);
			
			// If it is a decision and it is of the XMLDecision type,
			// then the name should be added to the list.
			if(decisionElement.getType() == Element.GENERIC_CLASS && Decision.NEW_DECISION_CLASS_NAME.equals(decisionElement.getSource())) {
				toReturn.add(name);
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Returns the names of all XML webservices
	 *
	 * @return 	ArrayList	The names of all XML webservices
	 */
	public ArrayList<String> getWebServicesNames(){
		ArrayList<String> toReturn = new ArrayList<String>(16);
		Iterator<String> iter = this.webservices.keySet().iterator();
		
		Webservices wsElement = null;
		String name = null;
		while(iter.hasNext()) {
			name = iter.next();
			wsElement = this.webservices.get(name);
			
			// If it is a WebservicesElement type,
			if(wsElement.getType() == Element.GENERIC_CLASS && Webservices.WEBSERVICES_ELEMENT_CLASS_NAME.equals(wsElement.getSource())) {
				toReturn.add(name);
			}
		}
		
		return toReturn;
	}

	/**
	 * Returns the type (voice element, VoiceXML, decision) of a given element.
	 *
	 * @param  	elementName	The name of the element
	 * @return 	int				The type of the element
	 * @throws 	LanrenorException
	 */
	public int getType(String elementName) throws LanrenorException {
		// Maps are checked in a fixed order: voice, vxml, decision, webservices, action. A name
		// defined under two kinds reports the first kind found. Hotlinks and hotevents are not
		// checked and throw here.
		Object obj = this.voiceElements.get(elementName);
		if(obj != null) {
			return VOICE_ELEMENT;
		}
		
		obj = this.vxmls.get(elementName);
		if(obj != null) {
			return VXML;
		}
		
		obj = this.decisions.get(elementName);
		if(obj != null) {
			return DECISION;
		}
		
		obj = this.webservices.get(elementName);
		if(obj != null) {
			return WEBSERVICES;
		}
		
		obj = this.actions.get(elementName);
		if(obj != null) {
			return ACTION;
		}
		
		throw new LanrenorException("'" + elementName + INVALID_ELEMENT_ERROR);
	}
	
	/**
	 * Gets the name of the first element in the callflow
	 *
	 * @return	The name of the first element in the callflow
	 */
	public String getFirstElement() {
		return this.firstElement;
	}
	
	/**
	 * Gets the name of the error element in the callflow
	 *
	 * @return	The name of the error element in the callflow
	 */
	public String getErrorElement() {
		return this.errorElement;
	}
	
	/**
	 * Returns whether or not an element (of any type) is contained within the callflow.
	 *
	 * @param  	name	The name of the element
	 * @return 	boolean	True if the element is in the callflow, false otherwise
	 */
	public boolean isValidElement(String name) {
		// Hotlinks and hotevents are kept apart from entities, so they are checked separately
		// here. isValidCallFlowBranch sees only entities.
		return (this.entities.containsKey(name) || this.hotlinks.containsKey(name) || this.hotevents.containsKey(name));
	}

	/**
	 * Returns whether or not a call flow branch exists.
	 *
	 * @param  	elementName		The name of the element
	 * @param  	exitStateName	The exit state name
	 * @return 	boolean			True if the the callflow branch exists, false otherwise
	 */
	public boolean isValidCallFlowBranch(String elementName, String exitStateName) {
		// Get call flow branch.
		Element elementObj = this.entities.get(elementName);
		
		if(elementObj == null) {
			return false;
		}
		
		return elementObj.exitStates.containsKey(exitStateName);
	}
	
	/**
	 * Gets the next element name for the call flow branch based on element name
	 *
	 * @param  	elementName		The name of the element
	 * @param  	exitStateName	The exit state name
	 * @return 	String			The name of the next element
	 */
	public String getNextElement(String elementName, String exitStateName) {
		// Get call flow branch.
		Element elementObj = this.entities.get(elementName);
		// Both the element and the exit state must exist, or this throws NullPointerException.
		// isValidCallFlowBranch checks both.
		Element.ExitState exitStateObj = elementObj.exitStates.get(exitStateName);
		
		return exitStateObj.nextElement;
	}
	
	/**
	 * Gets the NextApp object for the call flow branch based on element name
	 *
	 * @param  	elementName		The name of the element
	 * @param  	exitStateName	The exit state name
	 * @return 	NextApp			The object that holds the next application information
	 */
	public NextApp getNextApplication(String elementName, String exitStateName) {
		// Get call flow branch.
		Element elementObj = this.entities.get(elementName);
		// Same precondition as getNextElement: the element and the exit state must both exist.
		Element.ExitState exitStateObj = elementObj.exitStates.get(exitStateName);

		return exitStateObj.nextApplication;
	}
	
	/**
	 * Gets the next element name for the call flow branch based on hot link or hot event
	 *
	 * @param  	elementName		The hot link or hot event name
	 * @param	elementType		Type of element (hotlink or hotevent)
	 * @return 	String			The name of the next element
	 */
	public String getNextElement(String elementName, int elementType) {
		// Get call flow branch.
		if(elementType == CallFlow.HOTLINK) {
			Hotlink hotlinkObj = this.hotlinks.get(elementName);
			return hotlinkObj.nextElement;
		} else {
			Hotevent hoteventObj = this.hotevents.get(elementName);
			return hoteventObj.nextElement;
		}
	}
	
	/**
	 * Gets the NextApp object for the call flow branch based on hot link or hot event
	 *
	 * @param  	elementName		The hot link or hot event name
	 * @param	elementType		Type of element (hotlink or hotevent)
	 * @return 	NextApp			The object that holds the next application information
	 */
	public NextApp getNextApplication(String elementName, int elementType) {
		// Get call flow branch.
		if(elementType == CallFlow.HOTLINK) {
			Hotlink hotlinkObj = this.hotlinks.get(elementName);
			return hotlinkObj.nextApplication;
		} else {
			Hotevent hoteventObj = this.hotevents.get(elementName);
			return hoteventObj.nextApplication;
		}
	}
	
	/**
	 * Returns the source as written in the xml, without evaluating substitutions.
	 */
	public String getVoiceElementClass(String voiceElementName) throws LanrenorException {
		VoiceElement obj = this.voiceElements.get(voiceElementName);
		if(obj != null) {
			return obj.getSource();
		}else{
			throw new LanrenorException("'" + voiceElementName + INVALID_VOICE_ELEMENT_ERROR);
		}
	}
	
	/**
	 * The source is evaluated with substitutions against componentAPI on each call.
	 */
	public String getDecisionSource(String decisionName, APIBase componentAPI) throws LanrenorException {
		Decision obj = this.decisions.get(decisionName);
		if(obj != null){
			return obj.getSource(componentAPI);
		}
		throw new LanrenorException("'" + decisionName + INVALID_DECISION_ERROR);
	}
	
	public int getDecisionType(String decisionName) throws LanrenorException {
		Decision obj = this.decisions.get(decisionName);
		if(obj == null) {
			throw new LanrenorException("'" + decisionName + INVALID_DECISION_ERROR);
		}
		
		return obj.getType();
	}

	public String getWebservicesSource(String webservicesName, APIBase componentAPI) throws LanrenorException {
		Webservices obj = this.webservices.get(webservicesName);
		if(obj != null){
			return obj.getSource(componentAPI);
		}
		throw new LanrenorException("'" + webservicesName + INVALID_WEBSERVICES_ERROR);
	}
	
	public int getWebservicesType(String webservicesName) throws LanrenorException {
		Webservices obj = this.webservices.get(webservicesName);
		if(obj == null){
			throw new LanrenorException("'" + webservicesName + INVALID_WEBSERVICES_ERROR);
		}
		
		return obj.getType();
	}

	public String getActionSource(String actionName, APIBase componentAPI) throws LanrenorException {
		Action obj = this.actions.get(actionName);
		if(obj != null){
			return obj.getSource(componentAPI);
		}
		throw new LanrenorException("'" + actionName + INVALID_ACTION_ERROR);
	}
	
	public int getActionType(String actionName) throws LanrenorException {
		Action obj = this.actions.get(actionName);
		if(obj == null) {
			throw new LanrenorException("'" + actionName + INVALID_ACTION_ERROR);
		}
		
		return obj.getType();
	}

	public String getVxmlSrc(String vxmlName, APIBase componentAPI) throws LanrenorException {
		VxmlInsert obj = this.vxmls.get(vxmlName);
		if(obj != null){
			String toReturn = obj.getSource(componentAPI);
			// A source that evaluates to "" is rejected, so the quoted URI in the message is
			// empty.
			if(toReturn.equals("")) {
				throw new LanrenorException(INVALID_VXML_URI_ERROR_PART1 + vxmlName + INVALID_VXML_URI_ERROR_PART2 + toReturn + "'.");
			}
			return toReturn;
		}
		throw new LanrenorException("'" + vxmlName + INVALID_VXML_ERROR);
	}
	
	public VxmlInsert getVxmlInsert(String vxmlName) throws LanrenorException {
		Object obj = this.vxmls.get(vxmlName);
		if(obj != null){
			return (VxmlInsert)obj;
		}
		throw new LanrenorException("'" + vxmlName + INVALID_VXML_ERROR);
	}
	
	public String[] getAllHotlinkNames() {
		// The array is sized from the map, so it is filled exactly. Order follows the HashMap and
		// is not the document order.
		String[] hotlinkArray = new String[this.hotlinks.size()];
		Iterator<String> iter = this.hotlinks.keySet().iterator();
		
		int i = 0;
		while(iter.hasNext()) {
			hotlinkArray[i++] = iter.next();
		}
		
		return hotlinkArray;
	}
	
	public String[] getAllHoteventNames() {
		String[] hoteventArray = new String[this.hotevents.size()];
		Iterator<String> iter = this.hotevents.keySet().iterator();
		
		int i = 0;
		while(iter.hasNext()) {
			hoteventArray[i++] = iter.next();
		}
		
		return hoteventArray;
	}
	
	public String getHotlinkEvent(Object hotlinkName) throws LanrenorException {
		Object obj = this.hotlinks.get(hotlinkName);
		
		if(obj != null) {
			return this.hotlinks.get(hotlinkName).event;
		}
		
		throw new LanrenorException("'" + hotlinkName + INVALID_HOTLINK_ERROR);
	}
	
	public boolean doesHotlinkThrowEvent(Object hotlinkName) throws LanrenorException {
		Object obj = this.hotlinks.get(hotlinkName);
		
		if(obj != null) {
			return this.hotlinks.get(hotlinkName).event != null;
		}
		
		throw new LanrenorException("'" + hotlinkName + INVALID_HOTLINK_ERROR);
	}
	
	public String getSpeechExternalGrammar(Object hotlinkName) throws LanrenorException {
		Object obj = this.hotlinks.get(hotlinkName);
		
		if(obj != null) {
			return this.hotlinks.get(hotlinkName).speechExternalGrammar;
		}
		
		throw new LanrenorException("'" + hotlinkName + INVALID_HOTLINK_ERROR);
	}
	
	public String getKeypadExternalGrammar(Object hotlinkName) throws LanrenorException {
		Object obj = this.hotlinks.get(hotlinkName);
		
		if(obj != null) {
			return this.hotlinks.get(hotlinkName).keypadExternalGrammar;
		}
		
		throw new LanrenorException("'" + hotlinkName + INVALID_HOTLINK_ERROR);
	}
	
	public String[] getSpeechInlineGrammar(Object hotlinkName) throws LanrenorException {
		Object obj = this.hotlinks.get(hotlinkName);
		
		if(obj != null) {
			// Copies the components in document order; a hotlink with none gives an empty array.
			ArrayList<String> componentsArray = this.hotlinks.get(hotlinkName).speechInlineComponents;
			int numComponents = componentsArray.size();
			String[] componentsStrArray = new String[numComponents];
			
			for(int i=0; i<numComponents; i++) {
				componentsStrArray[i] = componentsArray.get(i);			
			}
			
			return componentsStrArray;
		}
		
		throw new LanrenorException("'" + hotlinkName + INVALID_HOTLINK_ERROR);
	}
	
	public String[] getKeypadInlineGrammar(Object hotlinkName) throws LanrenorException {
		Object obj = this.hotlinks.get(hotlinkName);
		
		if(obj != null) {
			// Copies the components in document order; a hotlink with none gives an empty array.
			ArrayList<String> componentsArray = this.hotlinks.get(hotlinkName).keypadInlineComponents;
			int numComponents = componentsArray.size();
			String[] componentsStrArray = new String[numComponents];
			
			for(int i=0; i<numComponents; i++) {
				componentsStrArray[i] = componentsArray.get(i);			
			}
			
			return componentsStrArray;
		}
		
		throw new LanrenorException("'" + hotlinkName + INVALID_HOTLINK_ERROR);
	}
	
	public String getHoteventEvent(Object hoteventName) throws LanrenorException {
		Object obj = this.hotevents.get(hoteventName);
		
		if(obj != null) {
			return this.hotevents.get(hoteventName).event;
		}
		
		throw new LanrenorException("'" + hoteventName + INVALID_HOTEVENT_ERROR);
	}

	public String getHoteventClassName(Object hoteventName) throws LanrenorException {
		Object obj = this.hotevents.get(hoteventName);
		
		if(obj != null) {
			return this.hotevents.get(hoteventName).className;
		}
		
		throw new LanrenorException("'" + hoteventName + INVALID_HOTEVENT_ERROR);
	}

	public boolean isHoteventLink(Object hoteventName) throws LanrenorException {
		Object obj = this.hotevents.get(hoteventName);
		
		if(obj != null) {
			return this.hotevents.get(hoteventName).link;
		}
		
		throw new LanrenorException("'" + hoteventName +INVALID_HOTEVENT_ERROR);
	}
	
	/**
	 * Inner (non-static) class: its constructors and getDynamicConfigSource use the enclosing
	 * CallFlow's substitute. Type is STATIC (1), CLASS (2) or URI (3).
	 */
	public class ElementConfiguration implements Serializable {
		private int type = 0;
		public static final int STATIC = 1;
		public static final int CLASS = 2;
		public static final int URI = 3;
		
		private String staticConfigFile = null;
		private SubstitutionContent dynamicConfigSource = null;
		
		ElementConfiguration(String staticConfigFile) throws SubstitutionException {
			type = STATIC;
			this.staticConfigFile = staticConfigFile;
		}
		
		ElementConfiguration(String staticConfigFile, int type, String dynamicConfigSource) throws SubstitutionException {
			this.staticConfigFile = staticConfigFile;
			this.type = type;
			// The dynamic source is parsed for substitutions once, here. It is evaluated against a
			// componentAPI on each getDynamicConfigSource call.
			this.dynamicConfigSource = substitute.parseSubstitution(dynamicConfigSource);
		}
		
		public String getStaticConfigFile() {
			return this.staticConfigFile;
		}
		
		public int getType() {
			return type;
		}
		
		public String getDynamicConfigSource(APIBase componentAPI) throws SubstitutionException {
			if(dynamicConfigSource == null) {
				return null;
			} else {
				return substitute.evaluateSubstitution(dynamicConfigSource, componentAPI).toString();
			}
		}
	}

	/**
	 * Base for all callflow entities. Its methods use the enclosing CallFlow's substitute. The
	 * type is one of PREBUILT, GENERIC_CLASS, GENERIC_URI or VXML_INSERT, or Action.FLAG or
	 * ElementConfiguration.URI in subclasses.
	 */
	private class Element implements Serializable {
		protected int type = 0;
		public static final int PREBUILT = 1;
		public static final int GENERIC_CLASS = 2;
		public static final int GENERIC_URI = 3;
		public static final int VXML_INSERT = 4;

		protected String name = null;
		protected SubstitutionContent source = null;
		protected ElementConfiguration config = null;
		
		protected HashMap<String,ExitState> exitStates = new HashMap<String, ExitState>();

		/**
		 * Inner class: nextElement is null when the exit state names none or an empty one.
		 */
		class ExitState implements Serializable {
			String nextElement = null;
			NextApp nextApplication = null;
			
			ExitState(String nextElement, NextApp nextApplication) {
				this.nextElement = nextElement;
				this.nextApplication = nextApplication;
			}
		}
		

		/**
		 * Adds exit states to the element
		 *
		 * @param exitIter  The exit states to add
		 * @throws TransformerException
		 * @throws SubstitutionException 
		 * @throws XPathExpressionException 
		 */
		void addExitStates(Iterator<Node> exitIter) throws TransformerException, SubstitutionException, XPathExpressionException {			
			Node exitNode = null;
			String name = null;
			String nextElement = null;
			Node nextApplication = null;

			// Each exit_state needs a name attribute. A repeated exit state name replaces the
			// earlier entry. nextElement and nextApplication are reset for every exit state, so
			// values never carry over from the previous one.
			while(exitIter.hasNext()) {
				exitNode = exitIter.next();
				
				name = exitNode.getAttributes().getNamedItem("name").getNodeValue();
				NodeList nl3 = exitNode.getChildNodes();
				nextElement = null;
				nextApplication = null;
				
				for(int i = 0; i < nl3.getLength(); i++) {
					Node nextNode = nl3.item(i);
					String tempNext = nextNode.getNodeName();
					
					// If more than one next_element or next_application child is present, the last
					// one wins.
					if(tempNext.equals("next_element"))
						nextElement = nextNode.getFirstChild().getNodeValue();
					else if(tempNext.equals("next_application")) {
						nextApplication = nextNode;
					}
				}
				
				// An empty next_element is stored as null, so callers can test for null alone.
				if("".equals(nextElement)) nextElement = null;
				if(nextApplication == null) {
					this.exitStates.put(name, new ExitState(nextElement, null));
				} else {
					this.exitStates.put(name, new ExitState(nextElement, new NextApp(nextApplication)));
				}
			}
		}

		public String getSource(APIBase componentAPI) throws SubstitutionException {
	    	if(this.source == null){
	    		return null;
	    	} else {
	    		return substitute.evaluateSubstitution(this.source, componentAPI).toString();
	    	}
	    }
		
		/**
		 * Returns the source as stored in the xml, without evaluating
		 * substitutions, so no SubstitutionException is thrown.
		 */
		public String getSource() {
			// data type 1 is a simple string
	    	if(this.source.dataType == 1){
	    		return this.source.wholeValue;
	    	} else {
	    		if(this.source.rawContent != null) {
		    		return this.source.rawContent.toString(); 
	    		} else {
	    			return null;
	    		}
	    	}
	    }

	    public int getType() {
			return this.type;
		}

	    public ElementConfiguration getConfiguration() {
			return this.config;
	    }
	}

	private class VoiceElement extends Element implements Serializable {
		VoiceElement(String name, String source, String staticConfigFile) throws SubstitutionException {
			type = PREBUILT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.config = new ElementConfiguration(staticConfigFile);
		}
		
		VoiceElement(String name, String source, String staticConfigFile, int dynamicType, String dynamicConfigSource) throws SubstitutionException {
			type = PREBUILT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.config = new ElementConfiguration(staticConfigFile, dynamicType, dynamicConfigSource);
		}
	}

	public class Decision extends Element implements Serializable{
		public static final String OLD_DECISION_CLASS_NAME = "com.lanrenor.server.rulesengine.mandarax.MandaraxDecision";
		public static final String NEW_DECISION_CLASS_NAME = "com.lanrenor.server.rules.XMLDecision";

		/**
		 * An element that names the old decision class is stored under the new class name. Because
		 * of this, getXMLDecisionNames also lists decisions whose xml still names the old class.
		 */
		Decision(String name, int type, String source) throws SubstitutionException {
			super();
			if(OLD_DECISION_CLASS_NAME.equals(source)) {
				source = NEW_DECISION_CLASS_NAME;
			}
			this.type = type;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
		}
		
		Decision(String name, String source, String staticConfigFile) throws SubstitutionException {
			super();
			type = PREBUILT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.config = new ElementConfiguration(staticConfigFile);
		}
		
		Decision(String name, String source, String staticConfigFile, int dynamicType, String dynamicConfigSource) throws SubstitutionException {
			super();

			type = PREBUILT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.config = new ElementConfiguration(staticConfigFile, dynamicType, dynamicConfigSource);
		}
	}

	public class Webservices extends Element implements Serializable{
		private static final long serialVersionUID = -6631700674293122600L;
		public static final String WEBSERVICES_ELEMENT_CLASS_NAME = "com.lanrenor.server.webservices.WebservicesElement";

		Webservices(String name, int type, String source) throws SubstitutionException {
			super();
			
			// The source argument is always replaced, so every Webservices element has
			// WEBSERVICES_ELEMENT_CLASS_NAME as its source. parseWebservices also always gives it
			// type GENERIC_CLASS, so getWebServicesNames lists every parsed webservices element.
			source = WEBSERVICES_ELEMENT_CLASS_NAME;
			this.type = type;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
		}
		
	}

	public class Action extends Element implements Serializable{
		public static final int FLAG = 5;
		
		/**
		 * A flag has no source and no config, so getSource() must not be called on it.
		 */
		Action(String name) {
			super();
			this.type = FLAG;
			this.name = name;
		}
		
		Action(String name, int type, String source) throws SubstitutionException {
			super();
			this.type = type;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
		}
		
		Action(String name, String source, String staticConfigFile) throws SubstitutionException {
			super();
			type = PREBUILT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.config = new ElementConfiguration(staticConfigFile);
		}
		
		Action(String name, String source, String staticConfigFile, int dynamicType, String dynamicConfigSource) throws SubstitutionException {
			super();
			type = PREBUILT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.config = new ElementConfiguration(staticConfigFile, dynamicType, dynamicConfigSource);
		}
	}
	
	public class VxmlInsert extends Element implements Serializable{
		/**
		 * These defaults of true apply to inserts built with the short constructor, which is used
		 * for callflows older than version 1.1.
		 */
		private boolean allData = true;
		private boolean includeTelephony = true;
		private boolean includeCallInfo = true;
		private boolean includeHistory = true;
		private boolean includeUserInfo = true;
		private HashMap<String,HashSet<String>> elementData = new HashMap<String,HashSet<String>>();
		private HashSet<String> sessionData = new HashSet<String>();
		
		VxmlInsert(String name, String source) throws SubstitutionException {
			super();
			type = VXML_INSERT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
		}
		
		VxmlInsert(String name, String source, boolean allData, boolean includeTelephony, boolean includeCallInfo, boolean includeHistory, boolean includeUserInfo, HashMap<String,HashSet<String>> elementData, HashSet<String> sessionData) throws TransformerException, SubstitutionException {
			super();
			type = VXML_INSERT;
			this.name = name;
			this.source = substitute.parseSubstitution(source);
			this.allData = allData;
			this.includeTelephony = includeTelephony;
			this.includeCallInfo = includeCallInfo;
			this.includeHistory = includeHistory;
			this.includeUserInfo = includeUserInfo;
			this.elementData = elementData;
			this.sessionData = sessionData;
		}
		
		public boolean includesAllData() {
			return this.allData;
		}
		
		public boolean includesTelephony() {
			return this.includeTelephony;
		}
		
		public boolean includesCallInfo() {
			return this.includeCallInfo;
		}
		
		public boolean includesHistory() {
			return this.includeHistory;
		}
		
		public boolean includesUserInfo() {
			return this.includeUserInfo;
		}
		
		public HashMap<String,HashSet<String>> getElementData() {
			return this.elementData;
		}
		
		public HashSet<String> getSessionData() {
			return this.sessionData;
		}
	}
	
	private class Hotlink implements Serializable {
		String name = null;
		String speechExternalGrammar = null;
		ArrayList<String> speechInlineComponents = new ArrayList<String>();
		String keypadExternalGrammar = null;
		ArrayList<String> keypadInlineComponents = new ArrayList<String>();
		String nextElement = null;
		NextApp nextApplication = null;
		String event = null;
		
		Hotlink(String nextElement, NextApp nextApplication,String event) {
			this.nextElement = nextElement;
			this.nextApplication = nextApplication;
			this.event = event;
		}
		
		void setSpeechExternalGrammar(String speechExternalGrammar) {
			this.speechExternalGrammar = speechExternalGrammar;
		}
		
		void setKeypadExternalGrammar(String keypadExternalGrammar) {
			this.keypadExternalGrammar = keypadExternalGrammar;
		}
		
		void addSpeechInlineComponent(String speechInlineComponent) {
			this.speechInlineComponents.add(speechInlineComponent);
		}

		void addKeypadInlineComponent(String keypadInlineComponent) {
			this.keypadInlineComponents.add(keypadInlineComponent);
		}
	}

	private class Hotevent implements Serializable {
		String name = null;
		String event = null;
		String className = null;
		boolean link = false;
		String nextElement = null;
		NextApp nextApplication = null;
		
		Hotevent(String nextElement,NextApp nextApplication) {
			this.nextElement = nextElement;
			this.nextApplication = nextApplication;
		}
		
		void setEvent(String event) {
			this.event = event;
		}
		
		void setClassName(String className) {
			this.className = className;
		}
		
		void setLink(boolean link) {
			this.link = link;
		}
	}

	public class NextApp implements Serializable {
		private SubstitutionContent appName = null;
		private HashMap<String,HashSet<String>> elementData = new HashMap<String,HashSet<String>>();
		private HashSet<String> sessionData = new HashSet<String>();

		NextApp(Node nextAppNode) throws TransformerException, SubstitutionException, XPathExpressionException {
			XPath xpath = XPathFactory.newInstance().newXPath();
			// A missing name attribute evaluates to "" and is still parsed. getAppName returns
			// null only when parseSubstitution produced null.
			appName = substitute.parseSubstitution(xpath.evaluate("@name", nextAppNode));
			NodeList elementDataNodes = (NodeList)xpath.evaluate("from_element", nextAppNode, XPathConstants.NODESET);
			if(elementDataNodes != null) {
				int sizeEDN = elementDataNodes.getLength();
				for(int indexEDN = 0; indexEDN < sizeEDN; indexEDN++) {
					Node anElementDataNode = elementDataNodes.item(indexEDN);
					String elementName = xpath.evaluate("@name", anElementDataNode);
					String elementDataName = xpath.evaluate("@var_name", anElementDataNode);
					// Variables are grouped per element name in the same way as in parseVxml, with
					// repeats collapsing into one set.
					HashSet<String> vars = elementData.get(elementName);
					if(null == vars) {
						vars = new HashSet<String>();	
					}
					vars.add(elementDataName);
					elementData.put(elementName,vars);
				}
			}
			NodeList sessionDataNodes = (NodeList) xpath.evaluate("from_session", nextAppNode, XPathConstants.NODESET);
			if(sessionDataNodes != null) {
				int sizeSDN = sessionDataNodes.getLength();
				for(int indexSDN = 0; indexSDN < sizeSDN; indexSDN++) {
					Node aSessionDataNode = sessionDataNodes.item(indexSDN);
					sessionData.add(xpath.evaluate("@var_name", aSessionDataNode));
				}
			}
		}
		
		public String getAppName(APIBase componentAPI) throws SubstitutionException {
			if(this.appName == null){
				return null;
			}
			return substitute.evaluateSubstitution(appName, componentAPI).toString();
		}
		
		public HashMap<String,HashSet<String>> getElementData() {
			return this.elementData;
		}
		
		public HashSet<String> getSessionData() {
			return this.sessionData;
		}
	}
}
