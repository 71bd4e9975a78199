package com.lanrenor.server.webservices.soapenv;

import com.lanrenor.server.LanrenorException;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

/**
 * WSDLBindingStyle reads the SOAP binding style (document or rpc) of the configured 
 * operation: the style attribute of the soap:binding (or soap12:binding) of the port's 
 * binding, overridden by the style attribute of the operation's soap:operation. 
 * Without either the style is document, the WSDL 1.1 default.
 */
public class WSDLBindingStyle
{
	/** The document binding style */
	public static final int DOCUMENT = 0;
	/** The rpc binding style */
	public static final int RPC = 1;

	//the binding style of the operation, DOCUMENT or RPC
	private int bindingStyle = DOCUMENT;

	/**
	 * Find the binding of the port and read the style of the operation.
	 * 
	 * @param definition - the WSDL definition
	 * @param wsdlFileLoc - the location of the WSDL file (for the error messages)
	 * @param serviceName - the service name
	 * @param serviceNS - the service namespace
	 * @param portName - the port name
	 * @param operationName - the operation name
	 * @throws LanrenorException if the service, port, binding or operation is not in the WSDL
	 */
	public WSDLBindingStyle(Definition definition, String wsdlFileLoc, String serviceName, 
			String serviceNS, String portName, String operationName) throws LanrenorException
	{
		Binding binding = findBinding(definition, wsdlFileLoc, serviceName, serviceNS, portName);
		BindingOperation bindingOperation = findBindingOperation(binding, wsdlFileLoc, operationName);

		String style = null;
		Iterator it = binding.getExtensibilityElements().iterator();
		while (it.hasNext())
		{
			Object ee = it.next();
			if (ee instanceof SOAPBinding)
			{
				style = ((SOAPBinding)ee).getStyle();
			}
			else if (ee instanceof SOAP12Binding)
			{
				style = ((SOAP12Binding)ee).getStyle();
			}
		}

		it = bindingOperation.getExtensibilityElements().iterator();
		while (it.hasNext())
		{
			Object ee = it.next();
			String operationStyle = null;
			if (ee instanceof SOAPOperation)
			{
				operationStyle = ((SOAPOperation)ee).getStyle();
			}
			else if (ee instanceof SOAP12Operation)
			{
				operationStyle = ((SOAP12Operation)ee).getStyle();
			}
			if (operationStyle != null)
			{
				style = operationStyle;
			}
		}

		if ("rpc".equalsIgnoreCase(style))
		{
			bindingStyle = RPC;
		}
	}

	/**
	 * Getter for the binding style.
	 * 
	 * @return DOCUMENT or RPC
	 */
	public int getBindingStyle()
	{
		return bindingStyle;
	}

	/**
	 * Find the binding of a port of a service.
	 * 
	 * @return the binding
	 * @throws LanrenorException if the service, the port or its binding is not defined
	 */
	static Binding findBinding(Definition definition, String wsdlFileLoc, String serviceName, 
			String serviceNS, String portName) throws LanrenorException
	{
		Service service = definition.getService(new QName(serviceNS, serviceName));
		if (service == null)
		{
			throw new LanrenorException("The service " + new QName(serviceNS, serviceName) 
					+ " is not defined in the WSDL file " + wsdlFileLoc + ".");
		}
		Port port = service.getPort(portName);
		if (port == null)
		{
			throw new LanrenorException("The port " + portName + " of the service " + serviceName 
					+ " is not defined in the WSDL file " + wsdlFileLoc + ".");
		}
		Binding binding = port.getBinding();
		if (binding == null || binding.isUndefined())
		{
			throw new LanrenorException("The binding of the port " + portName 
					+ " is not defined in the WSDL file " + wsdlFileLoc + ".");
		}
		return binding;
	}

	/**
	 * Find the operation of a binding by name (the last one of that name, as 
	 * ServicesConfiguration does).
	 * 
	 * @return the binding operation
	 * @throws LanrenorException if the binding has no operation of that name
	 */
	static BindingOperation findBindingOperation(Binding binding, String wsdlFileLoc, 
			String operationName) throws LanrenorException
	{
		BindingOperation found = null;
		List operations = binding.getBindingOperations();
		Iterator it = operations.iterator();
		while (it.hasNext())
		{
			BindingOperation bo = (BindingOperation)it.next();
			if (bo.getOperation() != null && bo.getOperation().getName().equals(operationName))
			{
				found = bo;
			}
		}
		if (found == null)
		{
			throw new LanrenorException("The operation " + operationName + " is not defined in the binding " 
					+ binding.getQName() + " of the WSDL file " + wsdlFileLoc + ".");
		}
		return found;
	}
}
