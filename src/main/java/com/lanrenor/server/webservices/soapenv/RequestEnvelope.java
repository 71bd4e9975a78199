package com.lanrenor.server.webservices.soapenv;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.WebservicesElementData;
import com.lanrenor.server.xml.WebservicesElementConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * RequestEnvelope builds the SOAP request of the configured operation from the 
 * input parameters of the element configuration:
 * <pre>
 * &lt;input_parameter_configs&gt;
 *   &lt;parameter name="a"&gt;2&lt;/parameter&gt;
 * &lt;/input_parameter_configs&gt;
 * </pre>
 * Document style: the body holds the element of the input message's part (WS-I: one body 
 * part) with one child element per configured parameter, in the configured order. 
 * Rpc style: the body holds the operation wrapper with one unqualified child per input 
 * part that has a configured parameter, in the part order. A parameter value may use 
 * substitutions; it is evaluated with the element configuration for the current call.
 */
public class RequestEnvelope
{
	//prefix of the body element's namespace
	private static final String BODY_PREFIX = "ns1";

	//the binding style, WSDLBindingStyle.DOCUMENT or WSDLBindingStyle.RPC
	private int style;
	//SOAP version and namespaces of the request
	private WSDLSoapNamespace wsns = null;
	//BindingOperation specified in WSDL
	private BindingOperation bindingOperation = null;
	//input parameter configuration node
	private Node inputParamsNode = null;
	//WebservicesElementConfig evaluating the substitutions
	private WebservicesElementConfig elementConfig = null;
	//the webservices element data of the current call
	private WebservicesElementData webservicesData = null;

	/**
	 * Constructor which saves values for members.
	 * 
	 * @param style - WSDLBindingStyle.DOCUMENT or WSDLBindingStyle.RPC
	 * @param wsns - the SOAP version and namespaces of the binding
	 * @param definition - the WSDL definition (the messages are reached through the binding operation)
	 * @param bindingOperation - the binding operation to call
	 * @param inputParamsNode - the input_parameter_configs node of the configuration, may be null
	 * @param elementConfig - the element configuration, for the substitutions
	 * @param webservicesData - the element data of the current call
	 */
	public RequestEnvelope(int style, WSDLSoapNamespace wsns, Definition definition, 
			BindingOperation bindingOperation, Node inputParamsNode, 
			WebservicesElementConfig elementConfig, WebservicesElementData webservicesData)
	{
		this.style = style;
		this.wsns = wsns;
		this.bindingOperation = bindingOperation;
		this.inputParamsNode = inputParamsNode;
		this.elementConfig = elementConfig;
		this.webservicesData = webservicesData;
	}

	/**
	 * Build the request message.
	 * 
	 * @return the SOAP 1.1 or SOAP 1.2 request
	 * @throws LanrenorException if a substitution fails or the message cannot be built
	 */
	public SOAPMessage getRequestMessage() throws LanrenorException
	{
		Map<String, String> params = evaluateParameters();
		try
		{
			SOAPMessage message = MessageFactory.newInstance(wsns.getSoapProtocol()).createMessage();
			SOAPBody body = message.getSOAPBody();
			List parts = WSDLSoapNamespace.getInputBodyParts(bindingOperation);

			if (style == WSDLBindingStyle.RPC)
			{
				String operationName = bindingOperation.getOperation().getName();
				SOAPElement wrapper = body.addBodyElement(new QName(wsns.getBodyNamespace(), operationName, BODY_PREFIX));
				Iterator it = parts.iterator();
				while (it.hasNext())
				{
					String partName = ((Part)it.next()).getName();
					if (params.containsKey(partName))
					{
						wrapper.addChildElement(new QName("", partName)).addTextNode(params.get(partName));
					}
				}
			}
			else if (!parts.isEmpty())
			{
				String localName = ((Part)parts.get(0)).getElementName().getLocalPart();
				SOAPElement element = body.addBodyElement(new QName(wsns.getBodyNamespace(), localName, BODY_PREFIX));
				for (Map.Entry<String, String> param : params.entrySet())
				{
					element.addChildElement(new QName(wsns.getParameterNamespace(), param.getKey()))
					.addTextNode(param.getValue());
				}
			}

			message.saveChanges();
			return message;
		}
		catch (SOAPException e)
		{
			throw new LanrenorException("There has been an error creating the SOAP request for the operation " 
					+ bindingOperation.getName() + ". ", e);
		}
	}

	/*
	 * The configured parameters in order, names to evaluated values.
	 */
	private Map<String, String> evaluateParameters() throws LanrenorException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (inputParamsNode == null)
		{
			return params;
		}
		for (Node n = inputParamsNode.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && "parameter".equals(n.getNodeName()))
			{
				Object value = elementConfig.evaluateSubstitution(n.getTextContent(), webservicesData);
				params.put(((Element)n).getAttribute("name"), value == null ? "" : value.toString());
			}
		}
		return params;
	}
}
