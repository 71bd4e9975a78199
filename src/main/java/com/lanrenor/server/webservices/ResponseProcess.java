package com.lanrenor.server.webservices;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.WebservicesElementData;
import com.lanrenor.server.webservices.soapenv.SOAPMessageUtils;
import com.lanrenor.server.webservices.soapenv.WSDLBindingStyle;
import com.lanrenor.server.xml.WebservicesElementConfig;

import javax.wsdl.BindingOperation;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ResponseProcess stores the values of a web service response that the output 
 * parameters of the element configuration name:
 * <pre>
 * &lt;output_parameter_configs store_response_xml="true"&gt;
 *   &lt;parameter name="result" element_data="sum"/&gt;      (or session_data="...")
 * &lt;/output_parameter_configs&gt;
 * </pre>
 * The value of a parameter is the text of the first element of that local name in the 
 * response body, whatever the binding style. A parameter the response lacks stores nothing.
 */
class ResponseProcess
{
	//the response message
	private SOAPMessage resp = null;
	//output parameter configuration node
	private Node outputParamsNode = null;
	//setting on whether to store response XML
	private boolean storeResponseXml = false;
	//the webservices element data of the current call
	private WebservicesElementData webservicesData = null;

	/**
	 * Constructor which saves values for members.
	 * 
	 * @param style - the binding style (the values are found by name in either style)
	 * @param bindingOperation - the binding operation called
	 * @param resp - the response message
	 * @param outputParamsNode - the output_parameter_configs node of the configuration, may be null
	 * @param storeResponseXml - whether to store the whole response XML too
	 * @param elementConfig - the element configuration
	 * @param webservicesData - the element data of the current call
	 */
	ResponseProcess(WSDLBindingStyle style, BindingOperation bindingOperation, SOAPMessage resp, 
			Node outputParamsNode, boolean storeResponseXml, WebservicesElementConfig elementConfig, 
			WebservicesElementData webservicesData)
	{
		this.resp = resp;
		this.outputParamsNode = outputParamsNode;
		this.storeResponseXml = storeResponseXml;
		this.webservicesData = webservicesData;
	}

	/**
	 * Store each configured output parameter as element data and/or session data, 
	 * and the response XML if configured.
	 * 
	 * @throws LanrenorException if a value cannot be stored
	 * @throws SOAPException if the response body cannot be read
	 */
	void storeOutputData() throws LanrenorException, SOAPException
	{
		ControllerData cd = ControllerData.get(webservicesData);
		if (outputParamsNode != null)
		{
			Element body = resp.getSOAPBody();
			for (Node n = outputParamsNode.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() != Node.ELEMENT_NODE || !"parameter".equals(n.getNodeName()))
				{
					continue;
				}
				Element param = (Element)n;
				NodeList found = body.getElementsByTagNameNS("*", param.getAttribute("name"));
				if (found.getLength() == 0)
				{
					continue;
				}
				String value = found.item(0).getTextContent();
				if (param.hasAttribute("element_data"))
				{
					cd.setElementData(param.getAttribute("element_data"), value);
				}
				if (param.hasAttribute("session_data"))
				{
					cd.setSessionData(param.getAttribute("session_data"), value);
				}
			}
		}
		if (storeResponseXml)
		{
			SOAPMessageUtils.storeResponseXml(resp, webservicesData);
		}
	}
}
