package com.lanrenor.server.webservices.soapenv;

import com.lanrenor.server.LanrenorException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WSDLSoapNamespace finds out whether the binding of the configured port is a SOAP 1.1 
 * or a SOAP 1.2 binding, and which namespaces the request body uses:
 * <ul>
 * <li>rpc: the operation wrapper is in the namespace attribute of the input's soap:body, 
 * or the definition's target namespace when it has none; the part accessors are unqualified.</li>
 * <li>document: the body element is the element of the input message's part; its children 
 * are in the element's namespace, unless the schema declaring the element (found in the 
 * WSDL types) leaves elementFormDefault unqualified.</li>
 * </ul>
 */
public class WSDLSoapNamespace
{
	//namespace of the XML schema
	private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	//SOAPConstants.SOAP_1_1_PROTOCOL or SOAPConstants.SOAP_1_2_PROTOCOL
	private String soapProtocol = null;
	//namespace of the request's body element
	private String bodyNamespace = null;
	//namespace of the children of the request's body element ("" for unqualified)
	private String parameterNamespace = "";

	/**
	 * Read the SOAP version and the request namespaces of the operation.
	 * 
	 * @param style - WSDLBindingStyle.DOCUMENT or WSDLBindingStyle.RPC
	 * @param definition - the WSDL definition
	 * @param wsdlFileLoc - the location of the WSDL file (for the error messages)
	 * @param serviceName - the service name
	 * @param serviceNS - the service namespace
	 * @param portName - the port name
	 * @param operationName - the operation name
	 * @throws LanrenorException if the binding is not a SOAP binding, or is not found, or a 
	 * 		document style input part does not refer to an element
	 */
	public WSDLSoapNamespace(int style, Definition definition, String wsdlFileLoc, String serviceName, 
			String serviceNS, String portName, String operationName) throws LanrenorException
	{
		Binding binding = WSDLBindingStyle.findBinding(definition, wsdlFileLoc, serviceName, serviceNS, portName);
		BindingOperation bindingOperation = WSDLBindingStyle.findBindingOperation(binding, wsdlFileLoc, operationName);

		Iterator it = binding.getExtensibilityElements().iterator();
		while (it.hasNext())
		{
			Object ee = it.next();
			if (ee instanceof SOAPBinding)
			{
				soapProtocol = SOAPConstants.SOAP_1_1_PROTOCOL;
			}
			else if (ee instanceof SOAP12Binding)
			{
				soapProtocol = SOAPConstants.SOAP_1_2_PROTOCOL;
			}
		}
		if (soapProtocol == null)
		{
			throw new LanrenorException("The binding " + binding.getQName() + " of the WSDL file " 
					+ wsdlFileLoc + " is not a SOAP 1.1 or SOAP 1.2 binding.");
		}

		if (style == WSDLBindingStyle.RPC)
		{
			String ns = getInputBodyNamespace(bindingOperation);
			bodyNamespace = (ns == null || ns.length() == 0) ? definition.getTargetNamespace() : ns;
		}
		else
		{
			List parts = getInputBodyParts(bindingOperation);
			if (!parts.isEmpty())
			{
				Part part = (Part)parts.get(0);
				QName elementName = part.getElementName();
				if (elementName == null)
				{
					throw new LanrenorException("The part " + part.getName() + " of the input of the document style operation " 
							+ operationName + " in the WSDL file " + wsdlFileLoc + " does not refer to an element.");
				}
				bodyNamespace = elementName.getNamespaceURI();
				Boolean qualified = findElementForm(definition, elementName, new HashSet<Object>());
				parameterNamespace = (qualified == null || qualified.booleanValue()) ? bodyNamespace : "";
			}
		}
	}

	/**
	 * Getter for the SOAP protocol of the binding, for MessageFactory.newInstance(String).
	 * 
	 * @return SOAPConstants.SOAP_1_1_PROTOCOL or SOAPConstants.SOAP_1_2_PROTOCOL
	 */
	public String getSoapProtocol()
	{
		return soapProtocol;
	}

	/**
	 * Getter for the namespace of the request's body element: the rpc operation wrapper's 
	 * namespace, or the namespace of the document part's element.
	 * 
	 * @return the namespace, or null for a document operation without an input part
	 */
	public String getBodyNamespace()
	{
		return bodyNamespace;
	}

	/**
	 * Getter for the namespace of the parameters, the children of the request's body element.
	 * 
	 * @return the namespace, "" when they are unqualified
	 */
	public String getParameterNamespace()
	{
		return parameterNamespace;
	}

	/**
	 * The parts of the operation's input message that go into the SOAP body: those named by 
	 * the parts attribute of the input's soap:body, or all of them, in the operation's 
	 * parameter order.
	 * 
	 * @param bindingOperation - the binding operation
	 * @return list of javax.wsdl.Part, empty if the operation has no input message
	 */
	static List getInputBodyParts(BindingOperation bindingOperation)
	{
		List<Object> result = new ArrayList<Object>();
		Input input = bindingOperation.getOperation().getInput();
		if (input == null || input.getMessage() == null)
		{
			return result;
		}
		Message message = input.getMessage();
		List bodyPartNames = null;
		BindingInput bindingInput = bindingOperation.getBindingInput();
		if (bindingInput != null)
		{
			Iterator it = bindingInput.getExtensibilityElements().iterator();
			while (it.hasNext())
			{
				Object ee = it.next();
				if (ee instanceof SOAPBody)
				{
					bodyPartNames = ((SOAPBody)ee).getParts();
				}
				else if (ee instanceof SOAP12Body)
				{
					bodyPartNames = ((SOAP12Body)ee).getParts();
				}
			}
		}
		List ordered = message.getOrderedParts(bindingOperation.getOperation().getParameterOrdering());
		Iterator it = ordered.iterator();
		while (it.hasNext())
		{
			Part part = (Part)it.next();
			if (bodyPartNames == null || bodyPartNames.contains(part.getName()))
			{
				result.add(part);
			}
		}
		return result;
	}

	/*
	 * The namespace attribute of the input's soap:body or soap12:body, or null.
	 */
	private static String getInputBodyNamespace(BindingOperation bindingOperation)
	{
		BindingInput bindingInput = bindingOperation.getBindingInput();
		if (bindingInput == null)
		{
			return null;
		}
		Iterator it = bindingInput.getExtensibilityElements().iterator();
		while (it.hasNext())
		{
			Object ee = it.next();
			if (ee instanceof SOAPBody)
			{
				return ((SOAPBody)ee).getNamespaceURI();
			}
			if (ee instanceof SOAP12Body)
			{
				return ((SOAP12Body)ee).getNamespaceURI();
			}
		}
		return null;
	}

	/*
	 * Whether the schema declaring the global element uses elementFormDefault="qualified".
	 * Searches the schemas of the definition's types (with their imports and includes) and 
	 * of the imported definitions. Null if no schema declaring the element is found.
	 */
	private static Boolean findElementForm(Definition definition, QName element, Set<Object> visited)
	{
		if (definition == null || !visited.add(definition))
		{
			return null;
		}
		Types types = definition.getTypes();
		if (types != null)
		{
			Iterator it = types.getExtensibilityElements().iterator();
			while (it.hasNext())
			{
				Object ee = it.next();
				if (ee instanceof Schema)
				{
					Boolean form = findElementForm((Schema)ee, element, visited);
					if (form != null)
					{
						return form;
					}
				}
			}
		}
		Map imports = definition.getImports();
		if (imports != null)
		{
			Iterator lists = imports.values().iterator();
			while (lists.hasNext())
			{
				Iterator it = ((List)lists.next()).iterator();
				while (it.hasNext())
				{
					Boolean form = findElementForm(((Import)it.next()).getDefinition(), element, visited);
					if (form != null)
					{
						return form;
					}
				}
			}
		}
		return null;
	}

	/*
	 * Same search in a schema and the schemas it imports or includes.
	 */
	private static Boolean findElementForm(Schema schema, QName element, Set<Object> visited)
	{
		if (schema == null || !visited.add(schema))
		{
			return null;
		}
		Element root = schema.getElement();
		if (root != null && element.getNamespaceURI().equals(root.getAttribute("targetNamespace")))
		{
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() == Node.ELEMENT_NODE && XSD_NS.equals(n.getNamespaceURI()) 
						&& "element".equals(n.getLocalName()) 
						&& element.getLocalPart().equals(((Element)n).getAttribute("name")))
				{
					return Boolean.valueOf("qualified".equals(root.getAttribute("elementFormDefault")));
				}
			}
		}
		List<SchemaReference> references = new ArrayList<SchemaReference>();
		Map imports = schema.getImports();
		if (imports != null)
		{
			Iterator lists = imports.values().iterator();
			while (lists.hasNext())
			{
				references.addAll((List)lists.next());
			}
		}
		if (schema.getIncludes() != null)
		{
			references.addAll(schema.getIncludes());
		}
		for (SchemaReference reference : references)
		{
			Boolean form = findElementForm(reference.getReferencedSchema(), element, visited);
			if (form != null)
			{
				return form;
			}
		}
		return null;
	}
}
