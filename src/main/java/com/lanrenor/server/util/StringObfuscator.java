package com.lanrenor.server.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible obfuscation of short strings such as the password of a web service 
 * element configuration, so that it is not stored as plain text. The text is XORed 
 * with a fixed key and Base64 encoded behind the prefix "OBF:". This only hides the 
 * text from a casual reader; it is not encryption.
 */
public class StringObfuscator
{
	//prefix marking an obfuscated string
	private static final String PREFIX = "OBF:";
	//fixed key the UTF-8 bytes are XORed with
	private static final byte[] KEY = "lanrenor-voice-server".getBytes(StandardCharsets.UTF_8);

	private StringObfuscator()
	{
	}

	/**
	 * Obfuscate a string.
	 * 
	 * @param text - the plain text, may be null
	 * @return "OBF:" followed by the Base64 of the XORed UTF-8 bytes, or null for null
	 */
	public static String obfuscate(String text)
	{
		if (text == null)
		{
			return null;
		}
		byte[] bytes = xor(text.getBytes(StandardCharsets.UTF_8));
		return PREFIX + Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Reverse {@link #obfuscate(String)}. Text that does not start with "OBF:" 
	 * (or null) is returned unchanged.
	 * 
	 * @param text - the obfuscated text
	 * @return the plain text
	 * @throws IllegalArgumentException if the text after the prefix is not valid Base64
	 */
	public static String unobfuscate(String text)
	{
		if (text == null || !text.startsWith(PREFIX))
		{
			return text;
		}
		byte[] bytes = Base64.getDecoder().decode(text.substring(PREFIX.length()));
		return new String(xor(bytes), StandardCharsets.UTF_8);
	}

	/*
	 * XOR the bytes with the key (in place) and return them.
	 */
	private static byte[] xor(byte[] bytes)
	{
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)(bytes[i] ^ KEY[i % KEY.length]);
		}
		return bytes;
	}
}
