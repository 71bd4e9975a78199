package com.lanrenor.server.webservices.soapenv;

import com.lanrenor.server.LanrenorException;
import com.lanrenor.server.session.ControllerData;
import com.lanrenor.server.session.WebservicesElementData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Helpers for SOAP messages: printing a message and storing a response 
 * in the element data.
 */
public class SOAPMessageUtils
{
	/** Name of the element data holding the whole response XML */
	private static final String RESPONSE_XML = "response_xml";

	private SOAPMessageUtils()
	{
	}

	/**
	 * Store the whole response XML as the element data "response_xml" of the current element.
	 * Nothing is stored for a null message.
	 * 
	 * @param resp - the response message, may be null
	 * @param webservicesData - the element data of the current call
	 * @throws LanrenorException if the message cannot be written or the data not stored
	 */
	public static void storeResponseXml(SOAPMessage resp, WebservicesElementData webservicesData) throws LanrenorException
	{
		if (resp == null)
		{
			return;
		}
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
		ControllerData.get(webservicesData).setElementData(RESPONSE_XML, xml);
	}

	/**
	 * Print a SOAP message as it is sent on the wire.
	 * 
	 * @param message - the message, may be null
	 * @return the message text, "" for a null message
	 * @throws SOAPException, IOException if the message cannot be written
	 */
	public static String soapMessageToString(SOAPMessage message) throws SOAPException, IOException
	{
		if (message == null)
		{
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		Object encoding = message.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
		return out.toString(encoding == null ? "UTF-8" : encoding.toString());
	}
}
