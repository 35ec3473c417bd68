package com.jaltatia.vsp.webconsole.util;

public class Base64
{
	public static String encode(String str)
	{
		// Uses the platform default charset; decode() turns its argument into bytes the same way.
		byte[] bytes = str.getBytes();
		return encode(bytes);
	}

	/**
	 * Encode byte array into a base 64 encoded String.
	 * 
	 * @param byteData
	 *            - byte array data to encode
	 * @return itsBase64 encoded String
	 */
	public static String encode(byte[] byteData)
	{
		// Single-argument encodeBase64 gives the standard alphabet with no line breaks.
		byte[] result = org.apache.commons.codec.binary.Base64.encodeBase64(byteData);
		// Encoded bytes are ASCII only.
		return new String(result);
	}

	/**
	 * Decode Base 64 encoded string into a byte array.
	 * 
	 * @param base64String
	 *            - string to decode
	 * @return decoded data as byte array
	 */
	public static byte[] decode(String base64String)
	{
		byte[] bytes = base64String.getBytes();
		return org.apache.commons.codec.binary.Base64.decodeBase64(bytes);
	}

}
