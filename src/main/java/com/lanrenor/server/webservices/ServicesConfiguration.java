package com.lanrenor.server.webservices;

import com.lanrenor.core.xml.XmlAccessUtil;
import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.WebservicesElementData;
import com.lanrenor.server.webservices.soapenv.WSDLBindingStyle;
import com.lanrenor.server.webservices.soapenv.WSDLSoapNamespace;
import com.lanrenor.server.xml.ElementConfigException;
import com.lanrenor.server.xml.WebservicesElementConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.http.HTTPOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ServicesConfiguration parses the element configuration files for the 
 * webservices element and package all the necessary information in ServicesDispatcher.
 */
public class ServicesConfiguration 
{
	//Message for WSDLException
	public static final String WSDL_EXCEPTION = "There has been an error creating WSDL definition. ";
	//Message for TransformerConfigurationException, TransformerException
	private static final String SET_OUTPUT_PARAMS_PROBLEM = "There is a problem getting output parameters for response envelope. ";
	//Message for MalformedURLException using wsdl file location
	private static final String WSDL_FILE_MALFORMAT = "There has been an error with WSDL file format. ";
	//Message for SAXException, IOException, ParserConfigurationException
	private static final String ERROR_CONFIG = "There has been an error parsing the webservices element configuration file. ";		
	//location of the WSDL file specified in the config file
	private String wsdlFileLoc = null;
	//targetNamespace retrieve from definition
	private String targetNS = null;
	//service name specified in the configuration file
	private String serviceName = null;
	//namespace of the service specified in the configuration file
	private String serviceNS = null;
	//port name specified in the configuration file
	private String portName = null;
	//binding namespace specified in the configuration file
	private String portTypeNS = null;
	//interface name (operation name in wsdl) specified in the configuration file
	private String operationName = null;
	//time out setting specified in the configuration file
	private Integer connectTimeout = null;
	//authentication setting specified in the configuration file
	private boolean requireAuth = false;
	//whether to use substitution for password setting specified in the configuration file
	private boolean useSubstitutionForPassword = false;
	//proxy setting specified in the configuration file
	private boolean useProxy = false;
	//username for HTTP authentication specified in the configuration file
	private String uname = null;
	//password for HTTP authentication specified in the configuration file
	private String pword = null;
	//proxy host name specified in the configuration file
	private String proxyHost = null;
	//proxy port specified in the configuration file
	private String proxyPort = null;
	//Document for the configuration file
	private Document configDoc = null;
	//WebservicesElementConfig for the configuration file
	private WebservicesElementConfig elementConfig = null;
	//the node for the web_service
	private Node web_serviceNode = null;
	//WSDL definition retrieve from WSDL file specified in the configuration file
	private Definition definition = null;
	//input parameter configuration node
	private Node inputParamsNode = null;
	//output parameter configuration node
	private Node outputParamsNode = null;
	//setting on whether to store response XML
	private boolean storeResponseXml = false;
	//QName for service
	private QName serviceQName = null;
	//QName for port
	private QName portQName = null;
	//BindingOperation specified in WSDL
	private BindingOperation bindingOperation = null;
	//binding style of Document or RPC
	private WSDLBindingStyle style = null;
	//web service namespace to be used in SOAP envelop
	private WSDLSoapNamespace wsns = null;
	//action URI for the service 
	private String inputActionURI = null;
	//endpoint address of the service
	private String endpointAddr = null;

	/**
	 * ServicesConfiguration parses the element configuration files for the 
	 * webservices element and package all the necessary information.
	 * 
	 * @param elementConfigPath - element configuration path
	 * @param elementName - element name
	 * @throws LanrenorException, ElementConfigException 
	 */
	public ServicesConfiguration(String elementConfigPath, String elementName) throws LanrenorException, ElementConfigException			
	{
		//parse element configuration file
		parseConfigFile(elementConfigPath, elementName);

		//create element configuration 
		elementConfig = new WebservicesElementConfig(configDoc, null);

		//init
		init();
	}


	/**
	 * Initialize SOAP binding style, operations, and namespaces. In addition, 
	 * extract endpoint address and service action URI from WSDL.
	 * 
	 * @exception LanrenorException
	 */
	private void init() throws LanrenorException
	{
		// The definition is already read in parseConfigFile, so the WSDL is only read again here
		// if it was left null.
		if (definition == null)
		{
			createWSDLDefinition();
		}

		serviceQName = new QName(this.serviceNS, this.serviceName); 

		portQName = new QName(this.portTypeNS, this.portName);

		// This must run before getInputActionURI, which reads bindingOperation.
		createBindingOperation();

		style =	new WSDLBindingStyle(definition, wsdlFileLoc, serviceName, serviceNS, portName, operationName);

		wsns = new WSDLSoapNamespace(style.getBindingStyle(), definition, wsdlFileLoc, serviceName, 
				serviceNS, portName, operationName);

		inputActionURI = getInputActionURI();

		endpointAddr = getEndpointAddress();

		//set proxy properties if needed
		if(useProxy)
		{
			// These are JVM-wide system properties, so the proxy applies to every HTTP connection
			// in the process, not just this service. They are never cleared.
			System.setProperty("proxySet", "true");
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	/**
	 * Create a BindingOperation instance for the operation name specified in
	 * the configuration file
	 */
	private void createBindingOperation()
	{
		Service service = definition.getService(serviceQName);
		// The port is looked up by local name only. portQName, built from the port type namespace,
		// is used only when creating the dispatcher.
		Port port = service.getPort(portName);
		Binding binding = port.getBinding();
		List operations = binding.getBindingOperations();
		Iterator it = operations.iterator();
		// The loop has no break, so if several binding operations share the configured name, the
		// last one wins. If none match, bindingOperation stays null and init then fails in
		// getInputActionURI.
		while (it.hasNext())
		{
			BindingOperation bo = (BindingOperation)it.next(); 
			if(bo.getOperation().getName().equals(this.operationName))
			{
				this.bindingOperation = bo;
			}
		}
	}


	/**
	 * Getter for the webservicesElementConfig object.
	 * 
	 * @return WebservicesElementConfig object
	 */
	public WebservicesElementConfig getElementConfig()
	{
		return elementConfig;
	}

	/**
	 * Parse the element configuration file of the webservices element, extract and
	 * set the member variables needed for the element. 
	 * 
	 * @param elementConfigPath - the element configuration path
	 * @param elementName - the element name
	 * @exception LanrenorException
	 */
	private void parseConfigFile(String elementConfigPath, String elementName) throws LanrenorException
	{
		// The path is built by plain concatenation, so elementConfigPath must end with a
		// separator. For example, "/cfg/" + "ws1" + ".xml" gives "/cfg/ws1.xml".
		String elmentConfigFile = elementConfigPath + elementName + ".xml";

		try
		{
			//get the document
			configDoc = getDocumentBuilderWithoutValidation().parse(new File(elmentConfigFile));

			web_serviceNode = configDoc.getDocumentElement();

			XPath xpath = XPathFactory.newInstance().newXPath();

			// The WSDL path is relative to a directory named after the element, next to its config
			// file. For example, "/cfg/" + "ws1" + "/" + "svc.wsdl" gives "/cfg/ws1/svc.wsdl".
			wsdlFileLoc = elementConfigPath + elementName + File.separatorChar + xpath.evaluate("config/wsdl_file_location",  web_serviceNode);

			// This reads wsdlFileLoc, so it must come after that field is set above. It also makes
			// definition non-null before init runs.
			createWSDLDefinition();
			//build the WSDL documentation
			Document wsdlDoc = getDocumentBuilderWithoutValidation().parse(new File(wsdlFileLoc));
			// The whole WSDL document's root element is stored as the definition's documentation
			// element.
			definition.setDocumentationElement(wsdlDoc.getDocumentElement());

			//set targetNS
			retrieveTargetNamespaces();

			//set service_name
			serviceName = xpath.evaluate("config/service_name",  web_serviceNode);

			//set service_namespace
			serviceNS = xpath.evaluate("config/service_namespace",  web_serviceNode);

			//set port_name
			portName = xpath.evaluate("config/port_name",  web_serviceNode);

			//set port_type_namespace
			portTypeNS = xpath.evaluate("config/port_type_namespace",  web_serviceNode);

			//set operation_name
			operationName = xpath.evaluate("config/operation_name",  web_serviceNode);		

			//set connect_timeout
			String timeout = xpath.evaluate("config/connect_timeout",  web_serviceNode);
			// The configured value is in seconds and is stored in milliseconds, so "30" becomes
			// 30000. A missing or non-numeric value throws NumberFormatException, which is
			// rethrown below as ERROR_CONFIG. The multiplication is int arithmetic, so values
			// above 2147483 wrap around.
			connectTimeout = Integer.parseInt(timeout) * 1000;

			//set requires_http_authentication
			String requireAuthNode = xpath.evaluate("config/requires_http_authentication",  web_serviceNode);
			// XPath.evaluate returns an empty string for a missing node, and parseBoolean is true
			// only for "true" in any case. Any other value leaves the flag false.
			if(requireAuthNode != null)
			{
				if(Boolean.parseBoolean(requireAuthNode))
				{
					requireAuth = true;
				}
			}

			//set username
			uname = xpath.evaluate("config/username",  web_serviceNode);

			//set password
			pword = xpath.evaluate("config/password",  web_serviceNode);

			//set use_substitution_for_password
			String useSubstitutionForPasswordNode = xpath.evaluate("config/use_substitution_for_password",  web_serviceNode);
			if(useSubstitutionForPasswordNode != null)
			{
				// Boolean.valueOf follows the same rule as parseBoolean and is auto-unboxed.
				if(Boolean.valueOf(useSubstitutionForPasswordNode))
				{
					useSubstitutionForPassword = true;
				}
			}
			//set proxy
			String useProxyNode = xpath.evaluate("config/use_proxy",  web_serviceNode);
			if(useProxyNode != null)
			{
				if(Boolean.parseBoolean(useProxyNode))
				{
					// The proxy host and port are read only when use_proxy is true, and otherwise
					// stay null.
					useProxy = true;
					//set proxy_host
					proxyHost = xpath.evaluate("config/proxy_host",  web_serviceNode);
					//set proxy_port
					proxyPort = xpath.evaluate("config/proxy_port",  web_serviceNode);
				}					
			}

			NodeList nl = XmlAccessUtil.getChildTag("config",  web_serviceNode).getChildNodes();
			int len = nl.getLength();

			// Only direct children of config are scanned. If either parameter element appears more
			// than once, the last one wins.
			for(int j = 0; j < len; j++)
			{
				String nodeName = nl.item(j).getNodeName();
				//input_parameter_configs
				if("input_parameter_configs".equals(nodeName))
				{
					// createDispatcher deep-clones this node, so config needs an
					// input_parameter_configs child.
					inputParamsNode = nl.item(j);
				} 
				else 
				//output_parameter_configs
					if("output_parameter_configs".equals(nodeName))
					{
						outputParamsNode =  nl.item(j);

						//set store_response_xml						
						String temp = xpath.evaluate("@store_response_xml",  outputParamsNode);						
						if(temp != null)
						{
							if(Boolean.parseBoolean(temp))
							{
								storeResponseXml = true;
							}
						}
					}
			}
		}
		catch (IOException io)
		{
			// All parsing failures, including a bad timeout, are reported with the same
			// ERROR_CONFIG message. WSDL read failures carry WSDL_EXCEPTION instead.
			throw new LanrenorException(ERROR_CONFIG, io);
		}
		catch (SAXException s)
		{
			throw new LanrenorException(ERROR_CONFIG, s);
		}
		catch (ParserConfigurationException p)
		{
			throw new LanrenorException(ERROR_CONFIG, p);
		}
		catch (XPathExpressionException e)
		{
			throw new LanrenorException(ERROR_CONFIG, e);
		}
		catch (NumberFormatException n)
		{
			throw new LanrenorException(ERROR_CONFIG, n);
		}
	}

	/**
	 * Create WSDL definition for the service.
	 * 
	 * @throws LanrenorException
	 */
	private void createWSDLDefinition() throws LanrenorException
	{
		try
		{
			WSDLFactory wsdlfactory = WSDLFactory.newInstance();
			WSDLReader wsdlreader = wsdlfactory.newWSDLReader();
			definition = wsdlreader.readWSDL(wsdlFileLoc);
		}
		catch (WSDLException we)
		{
			throw new LanrenorException(WSDL_EXCEPTION, we);
		}
	}


	/**
	 * Get the service action URI for locating the service. The user must provide this URI
	 * in order for the Dispatch to locate the service.
	 * 
	 * @return action URI of the service
	 */
	private String getInputActionURI()
	{
		List ees = bindingOperation.getExtensibilityElements();
		if (ees != null)
		{
			int len = ees.size();
			// Extensibility elements are checked in list order and the first match wins. SOAP 1.1
			// and SOAP 1.2 give the soapAction, and HTTP gives the operation location. The result
			// is null when none is present.
			for (int i = 0; i < len; i++)
			{
				ExtensibilityElement ee =(ExtensibilityElement)ees.get(i);
				if(ee instanceof SOAPOperation)
				{
					SOAPOperation so = (SOAPOperation)ee;   			
					return so.getSoapActionURI();

				}
				else
				{
					if(ee instanceof SOAP12Operation)
					{
						SOAP12Operation so = (SOAP12Operation)ee;   			
						return so.getSoapActionURI();

					}
					else
					{
						if(ee instanceof HTTPOperation)
						{
							HTTPOperation so = (HTTPOperation)ee;   			
							return so.getLocationURI();

						}
					}
				}
			} 
		}
		return null;
	}

	/**
	 *Get the endpoint address for locating the service. The user must provide this address 
	 *in order for the Dispatch to reference the system address of the service endpoint.
	 *
	 * @return endpoint address of the service
	 */
	private String getEndpointAddress()
	{
		List ees = definition.getService(serviceQName).getPort(portName).getExtensibilityElements();		
		if (ees != null)
		{
			int len = ees.size();
			// The first SOAP 1.1, SOAP 1.2 or HTTP address on the port wins. The result is null
			// when the port has none.
			for (int i = 0; i < len; i++)
			{
				ExtensibilityElement ee =(ExtensibilityElement)ees.get(i);
				if(ee instanceof SOAPAddress)
				{
					SOAPAddress so = (SOAPAddress)ee;   			
					return so.getLocationURI();
				}
				else
				{
					if(ee instanceof SOAP12Address)
					{
						SOAP12Address so = (SOAP12Address)ee;   			
						return so.getLocationURI();
					}
					else
					{
						if(ee instanceof HTTPAddress)
						{
							HTTPAddress so = (HTTPAddress)ee;   			
							return so.getLocationURI();

						}
					}
				}
			}
		}
		return null;
	}

	/* Retrieve target namespaces
	 */
	private void retrieveTargetNamespaces()
	{
		targetNS = definition.getTargetNamespace();
	}


	/**
	 * Create a dispatcher for the service indicated by the element configuration. Dispatcher is used
	 * to invoke the service.
	 * 
	 * @param webservicesData
	 * @return ServicesDispatcher 
	 * @throws LanrenorException
	 */
	public synchronized ServicesDispatcher createDispatcher(WebservicesElementData webservicesData) throws LanrenorException           
	{
		// Synchronized so that concurrent callers build dispatchers one at a time. Each call still
		// gets its own Service and its own copies of the parameter nodes.
		javax.xml.ws.Service service = null;
		DOMResult result;
		DocumentFragment rn = null;

		try
		{
			// JAX-WS needs a URL, so the local WSDL path is turned into a file: URL.
			service = javax.xml.ws.Service.create(new File(wsdlFileLoc).toURI().toURL(), this.serviceQName);
		}	
		catch (MalformedURLException me)
		{
			throw new LanrenorException(WSDL_FILE_MALFORMAT, me);
		}

		try
		{
			//transform the outputParamsNode Element to xml output node
			//for later use as xml output or response envelope to the output 
			DOMSource source = new DOMSource(outputParamsNode);
			rn = getDocumentBuilderWithoutValidation().newDocument().createDocumentFragment();
			result = new DOMResult(rn);

			// A transformer with no stylesheet copies its source unchanged. This puts a copy of
			// outputParamsNode into a new document, so the dispatcher does not share nodes with
			// configDoc.
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.transform(source, result);
		}
		catch (ParserConfigurationException p)
		{
			throw new LanrenorException(ERROR_CONFIG, p);
		}
		catch (TransformerConfigurationException tce)
		{
			throw new LanrenorException(SET_OUTPUT_PARAMS_PROBLEM, tce);
		}
		catch (TransformerException te)
		{
			throw new LanrenorException(SET_OUTPUT_PARAMS_PROBLEM, te);
		}

		// rn.getFirstChild() is the copied output_parameter_configs element. The input node is
		// deep-cloned for the same reason.
		ServicesDispatcher dispatcher = new ServicesDispatcher(definition, wsns, service, 
				this.portQName, style, bindingOperation, 
				inputParamsNode.cloneNode(true), rn.getFirstChild(), storeResponseXml, elementConfig);
		dispatcher.setElementData(webservicesData);
		// connectTimeout is passed in milliseconds, as converted in parseConfigFile.
		dispatcher.setRuntime(connectTimeout, requireAuth, uname, useSubstitutionForPassword, pword, inputActionURI, endpointAddr);

		return dispatcher;
	}


	/**
	 * Get a new DocumentBuilder without validation
	 * 
	 * @return a new DocumentBuilder without validation
	 * @throws FactoryConfigurationError, ParserConfigurationException  
	 */
	public static DocumentBuilder getDocumentBuilderWithoutValidation() throws
	FactoryConfigurationError,  ParserConfigurationException
	{
		DocumentBuilder db = null;
		DocumentBuilderFactory dbf = null;

		dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that WSDL and SOAP elements keep their namespace URIs.
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		//do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		db = dbf.newDocumentBuilder();
		return db;			
	}

	/**
	 * Getter for the target namespace
	 * 
	 * @return the target namespace used in the service
	 */
	public String getTargetNS()
	{
		return targetNS;
	}

	/**
	 * Getter for the service name.
	 * 
	 * @return the service name
	 */
	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * Getter for the service namespace.
	 * 
	 * @return the service namespace
	 */
	public String getServiceNS()
	{
		return serviceNS;
	}

	/**
	 * Getter for the port name.
	 * 
	 * @return the port name
	 */
	public String getPortName()
	{
		return portName;
	}

	/**
	 * Getter for the operation name which is called interface name in config file.
	 * 
	 * @return the operation name
	 */
	public String getOperationName()
	{
		return operationName;
	}

	/**
	 * Getter for the connection time out value.
	 * 
	 * @return the time out value
	 */
	public Integer getConnectTimeout()
	{
		// The value is in milliseconds, not the seconds given in the config file.
		return connectTimeout;
	}

	/**
	 * Getter for whether authentication is required
	 * 
	 * @return whether authentication is required
	 */
	public boolean isAuthenticationRequired()
	{
		return requireAuth;
	}

	/**
	 * Getter for the username
	 * 
	 * @return the username
	 */ 
	public String getUsername()
	{
		return uname;	
	}

	/**
	 * Getter for the password
	 * 
	 * @return the password
	 * 
	 */ 
	public String getPassword()
	{
		return pword;	
	}

	/**
	 * Getter for whether proxy is used
	 * 
	 * @return whether proxy is used
	 */
	public boolean isProxyUsed()
	{
		return useProxy;
	}

	/**
	 * Getter for the proxy host
	 * 
	 * @return the proxy host
	 */ 
	public String getProxyHost()
	{
		return proxyHost;
	}

	/**
	 * Getter for the proxy port
	 * 
	 * @return the proxy port
	 */
	public String getProxyPort()
	{
		return proxyPort;	
	}

}
