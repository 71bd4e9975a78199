package com.lanrenor.server.webservices;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.logger.EventFactory;
import com.lanrenor.server.session.WebservicesElementData;
import com.lanrenor.server.util.StringObfuscator;
import com.lanrenor.server.webservices.soapenv.RequestEnvelope;
import com.lanrenor.server.webservices.soapenv.SOAPMessageUtils;
import com.lanrenor.server.webservices.soapenv.WSDLBindingStyle;
import com.lanrenor.server.webservices.soapenv.WSDLSoapNamespace;
import com.lanrenor.server.xml.SubstitutionException;
import com.lanrenor.server.xml.WebservicesElementConfig;

import java.io.IOException;
import java.util.Map;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Node;

/**
 * Dispatches the configured web service operation and processes 
 * its response into the element data.
 */
public class ServicesDispatcher
{
	/*line.separator is platform dependent*/
	private static final String NEWLINE = System.getProperty("line.separator");
	//WSDL definition retrieve from WSDL file specified in the configuration file
	private Definition definition = null;
	//WebservicesElementConfig for the configuration file
	private WebservicesElementConfig elementConfig = null;
	//input parameter configuration node
	private Node inputParamsNode = null;
	//output parameter configuration node
	private Node outputParamsNode = null;
	//setting on whether to store response XML
	private boolean storeResponseXml = false;
	//BindingOperation specified in WSDL
	private BindingOperation bindingOperation = null;	
	//binding style of Document or RPC
	private WSDLBindingStyle style = null;	
	//web service namespace to be used in SOAP envelop
	private WSDLSoapNamespace wsns = null;	
	//the SOAP message dispatcher
	private Dispatch<SOAPMessage> dispatch = null;	
	//Request envelope 
	private RequestEnvelope requestEnvelope = null;
	//the webservices element data for dynamic changes such as substitution
	private WebservicesElementData webservicesData = null;

	/**
	 * Constructor which saves values for members
	 * 
	 * @param definition - definition for the service
	 * @param wsns - WSDLSoapNamespace object
	 * @param service - the service to call
	 * @param portQName - the port QName
	 * @param style - the binding style for the service
	 * @param bindingOperation - the binding Operation
	 * @param inputParamsNode - the configuration Node for the input parameter
	 * @param outputParamsNode - the configuration Node for the output parameter
	 * @param storeResponseXml - whether to store response XML in session
	 * @param elementConfig - the WebservicesElementConfig object for the service
	 * 
	 * @exception LanrenorException
	 */	
	public ServicesDispatcher( Definition definition, WSDLSoapNamespace wsns, javax.xml.ws.Service service,
			QName portQName, WSDLBindingStyle style, BindingOperation bindingOperation, 
			Node inputParamsNode, Node outputParamsNode, boolean storeResponseXml, 
			WebservicesElementConfig elementConfig) throws LanrenorException
			{
		this.definition = definition;
		this.wsns = wsns;
		this.style = style;
		this.bindingOperation = bindingOperation;
		this.inputParamsNode = inputParamsNode;
		this.outputParamsNode = outputParamsNode;
		this.storeResponseXml = storeResponseXml;
		this.elementConfig = elementConfig;

		dispatch = service.createDispatch(portQName, SOAPMessage.class, Service.Mode.MESSAGE);
			}

	/**
	 * Set endpoint address, timeout value, authentication, and Action URI
	 * 
	 * @param connectTimeout - time out value
	 * @param requireAuth - whether authentication is required
	 * @param uname - the username
	 * @param useSubstitutionForPassword - whether to check substitution for the password
	 * @param pword - the password
	 * @param inputActionURI - the URI of the service
	 * @param endpointAddr - the address of the service 
	 * 
	 * @exception SubstitutionException
	 */
	public void setRuntime(Integer connectTimeout, boolean requireAuth, String uname, 
			boolean useSubstitutionForPassword, String pword, String inputActionURI, String endpointAddr) throws SubstitutionException
			{
		Map<String, Object> rc = dispatch.getRequestContext();

		if (endpointAddr != null)
		{
			//set the address of endpoint for system
			rc.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddr);				
		}

		if(inputActionURI != null)
		{
			rc.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
			rc.put(BindingProvider.SOAPACTION_URI_PROPERTY, inputActionURI);
		}


		rc.put("com.sun.xml.ws.request.timeout", connectTimeout);     

		if(requireAuth)
		{	
			rc.put(BindingProvider.USERNAME_PROPERTY, elementConfig.evaluateSubstitution(uname, webservicesData));

			if(useSubstitutionForPassword)
			{
				rc.put(BindingProvider.PASSWORD_PROPERTY, elementConfig.evaluateSubstitution(pword, webservicesData));
			}
			else
			{
				rc.put(BindingProvider.PASSWORD_PROPERTY, StringObfuscator.unobfuscate(pword));
			}
		}
			}		

	/**
	 * Setter for WebservicesElementData
	 * 
	 * @param webservicesData
	 */
	public void setElementData(WebservicesElementData webservicesData)
	{
		this.webservicesData = webservicesData;
	}

	/**
	 * Invoke the SOAP service
	 * 
	 * @return the exit state "done" if the service finishes successfully;
	 * 		"error" if an exception happens;
	 * 		"fault" if the service throws a known fault. 
	 * 
	 * @throws LanrenorException 
	 */
	public String invoke() throws LanrenorException		
	{
		SOAPMessage req = null;
		SOAPMessage resp = null;
		ResponseProcess respProcess = null;
		//possible return state: fault, error, and done
		String exitState = null;

		try 
		{

			int bindingStyle = style.getBindingStyle(); 

			//create envelope
			requestEnvelope = new RequestEnvelope(bindingStyle, wsns, definition, bindingOperation, inputParamsNode, elementConfig, webservicesData);

			//get Request envelope
			req = requestEnvelope.getRequestMessage();

			resp = dispatch.invoke(req);

			//check the response SOAPFault first
			if (resp.getSOAPBody().hasFault())
			{
				//if the service has possible faults defined, consider it as a fault case
				if(!bindingOperation.getBindingFaults().isEmpty())
				{
					//store the response XML
					if (storeResponseXml)
					{
						SOAPMessageUtils.storeResponseXml(resp, webservicesData);
					} 
					return "fault";
				}
				exitState = WebservicesElement.EXIT_ERROR;
				logEnvelopes(req, resp, new Exception("An unexpected fault message has been returned by a web service."));
				return exitState;
			}

			//construct ResponseProcess object
			respProcess = new ResponseProcess(style, bindingOperation, resp, outputParamsNode, storeResponseXml, elementConfig, webservicesData);

			//store the response data into session
			respProcess.storeOutputData();

			exitState = WebservicesElement.EXIT_DONE;

		} 
		catch (WebServiceException se) 
		{
			if(se instanceof SOAPFaultException) 
			{
				if(!bindingOperation.getBindingFaults().isEmpty())
				{
					//store the response XML
					if (storeResponseXml)
					{
						SOAPMessageUtils.storeResponseXml(resp, webservicesData);
					}
					exitState = WebservicesElement.EXIT_FAULT;
				}
				else
				{
					exitState = WebservicesElement.EXIT_ERROR;
				}
			}
			else
			{
				exitState = WebservicesElement.EXIT_ERROR;
			}
			logEnvelopes(req, resp, se);
		}		
		catch (Exception e)
		{
			exitState = WebservicesElement.EXIT_ERROR;
			logEnvelopes(req, resp, e);
		}

		return exitState;

	}


	/**
	 * Logging the request and response message when a map fault or general exceptions happen
	 * @param req - request soap messge
	 * @param resp - response soap message
	 * @param e - catched exception
	 * @throws LanrenorException
	 */
	private void logEnvelopes(SOAPMessage req, SOAPMessage resp, Exception e) throws LanrenorException
	{
		 StringBuffer message = new StringBuffer(NEWLINE);
		 try 
		 {
		   message.append(SOAPMessageUtils.soapMessageToString(req));
		   message.append(SOAPMessageUtils.soapMessageToString(resp));
		 } 
		 catch (SOAPException se) 
		 {
			throw new LanrenorException(se.getMessage());
		 } 
		 catch (IOException ioe) 
		 {
			throw new LanrenorException(ioe.getMessage());
		 }
		 
		 //document the exception with message and all related envelopes
		 LanrenorException ae = new LanrenorException(message.toString(), e);
		 //document the error at element level
		 EventFactory.handleJavaAPIError(webservicesData, 4, webservicesData.getCurrentElement(), "The error was: " + e.getMessage(), ae);

	}


	/**
	 * Getter for the request envelope
	 * 
	 * @return Request Envelop
	 */
	public RequestEnvelope getRequestEnvelope()
	{
		return requestEnvelope;
	}

	/**
	 * Getter for the definition
	 * 
	 * @return Definition for the WSDL document
	 */
	public Definition getDefinition()
	{
		return definition;
	}

	/**
	 * Getter for the web service namespace
	 * 
	 * @return WSDLSoapNamespace object
	 */
	public WSDLSoapNamespace getWSDLSoapNamespace()
	{
		return wsns;
	}

	/**
	 * Getter for the binding style
	 * 
	 * @return WSDLBindingStyle object
	 */
	public WSDLBindingStyle getBindingStyle()
	{
		return style;

	}

	/**
	 * Getter of binding operation
	 * 
	 * @return Binding Operation
	 */
	public BindingOperation getBindingOperation()
	{
		return bindingOperation;
	}

	/**
	 * Getter for the configuration node for the input parameters
	 * 
	 * @return configuration node for the input parameters
	 */
	public Node getInputParamsNode()
	{
		return inputParamsNode;
	}

	/**
	 * Getter for the configuration node for the output parameters
	 * 
	 * @return configuration node for the output parameters
	 */
	public Node getOutputParamsNode()
	{
		return outputParamsNode;
	}

}
