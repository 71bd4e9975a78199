package com.lanrenor.server.webservices.soapenv;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.WebservicesElementData;
import com.sun.xml.ws.api.WSService;
import com.sun.xml.ws.api.client.ServiceInterceptor;
import com.sun.xml.ws.api.client.ServiceInterceptorFactory;
import com.sun.xml.ws.developer.WSBindingProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Helpers for SOAP messages: printing a message and storing a response 
 * in the element data.
 * <p>
 * The JAX-WS runtime throws a SOAPFaultException when a service answers with a fault, 
 * so the invoker has no response message then. While {@link #keepResponses(boolean)} is 
 * on for a thread, every dispatch created in it keeps the message it receives, and a 
 * null response given to these helpers stands for that message.
 */
public class SOAPMessageUtils
{
	/** Name of the element data holding the whole response XML */
	private static final String RESPONSE_XML = "response_xml";

	//the message the dispatches of the thread received last
	private static final ThreadLocal<SOAPMessage> RECEIVED = new ThreadLocal<SOAPMessage>();

	//adds a ResponseKeeper to each dispatch created while it is registered for the thread
	private static final ServiceInterceptorFactory KEEPER_FACTORY = new ServiceInterceptorFactory()
	{
		public ServiceInterceptor create(WSService service)
		{
			return new ServiceInterceptor()
			{
				public void postCreateDispatch(WSBindingProvider bp)
				{
					List<Handler> chain = bp.getBinding().getHandlerChain();
					chain.add(new ResponseKeeper());
					bp.getBinding().setHandlerChain(chain);
				}
			};
		}
	};

	private SOAPMessageUtils()
	{
	}

	/**
	 * Start or stop keeping the responses of the dispatches created in the current thread. 
	 * Either way the message kept so far is dropped.
	 * 
	 * @param keep - true to start, false to stop
	 */
	public static void keepResponses(boolean keep)
	{
		RECEIVED.remove();
		if (keep)
		{
			ServiceInterceptorFactory.registerForThread(KEEPER_FACTORY);
		}
		else
		{
			ServiceInterceptorFactory.unregisterForThread(KEEPER_FACTORY);
		}
	}

	/**
	 * Store the whole response XML as the element data "response_xml" of the current element.
	 * Nothing is stored when there is no response.
	 * 
	 * @param resp - the response message, null for the one the thread's dispatch received
	 * @param webservicesData - the element data of the current call
	 * @throws LanrenorException if the message cannot be written or the data not stored
	 */
	public static void storeResponseXml(SOAPMessage resp, WebservicesElementData webservicesData) throws LanrenorException
	{
		String xml;
		try
		{
			xml = soapMessageToString(resp);
		}
		catch (SOAPException e)
		{
			throw new LanrenorException("There has been an error reading the response message. ", e);
		}
		catch (IOException e)
		{
			throw new LanrenorException("There has been an error reading the response message. ", e);
		}
		if (xml.length() > 0)
		{
			ControllerData.get(webservicesData).setElementData(RESPONSE_XML, xml);
		}
	}

	/**
	 * Print a SOAP message as it is sent on the wire.
	 * 
	 * @param message - the message, null for the one the thread's dispatch received
	 * @return the message text, "" when there is no message
	 * @throws SOAPException, IOException if the message cannot be written
	 */
	public static String soapMessageToString(SOAPMessage message) throws SOAPException, IOException
	{
		if (message == null)
		{
			message = RECEIVED.get();
		}
		if (message == null)
		{
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		Object encoding = message.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
		return out.toString(encoding == null ? "UTF-8" : encoding.toString());
	}

	/*
	 * Handler keeping the inbound message, a fault or not, for the thread.
	 */
	private static class ResponseKeeper implements SOAPHandler<SOAPMessageContext>
	{
		public boolean handleMessage(SOAPMessageContext context)
		{
			if (!Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)))
			{
				RECEIVED.set(context.getMessage());
			}
			return true;
		}

		public boolean handleFault(SOAPMessageContext context)
		{
			return handleMessage(context);
		}

		public void close(MessageContext context)
		{
		}

		public Set<QName> getHeaders()
		{
			return null;
		}
	}
}
