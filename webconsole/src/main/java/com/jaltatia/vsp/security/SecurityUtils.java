/*
 * Encrypts a string with AES under a caller-supplied text key and wraps the ciphertext in Base64,
 * and reverses both steps to recover the text. Both static methods check the key length, build the
 * key from the key's UTF-8 bytes and use the same algorithm name, so output from encodeString
 * comes back through decodeString only with the same key. Failures are logged and surfaced as
 * EncodingException.
 */
package com.jaltatia.vsp.security;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	private static String AES_ENCRYPTION = "AES";
	/**
	 * AES-128 key size, counted in UTF-8 bytes rather than characters: sixteen ASCII characters
	 * pass, while a sixteen-character key containing é encodes to 17 bytes and is rejected.
	 */
	private static int AES_ENCRYPTION_KEY_LENGTH = 16;
	
	private static transient Logger logger=LoggerHelper.getLogger(SecurityUtils.class);

	public static String encodeString(String secretKey, String textToEncode) throws EncodingException{
		String encodedString = null;

		try{
			if(secretKey.getBytes("utf-8").length != AES_ENCRYPTION_KEY_LENGTH){
				logger.error("The key for encodeString must have " + AES_ENCRYPTION_KEY_LENGTH + " bytes");
				throw new EncodingException("The key for encodeString must have " + AES_ENCRYPTION_KEY_LENGTH + " bytes");
			}
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("utf-8"), AES_ENCRYPTION);
			Cipher encoder = Cipher.getInstance(AES_ENCRYPTION);
			encoder.init(Cipher.ENCRYPT_MODE, keySpec);

			byte[] encodedBytes = encoder.doFinal(textToEncode.getBytes("utf-8"));
			encodedString = Base64.encode(encodedBytes);
		}catch(Exception e){
			logger.error("An error occurred while trying to encode a string:" + e.getMessage());
			throw new EncodingException(e);
		}
		return encodedString;
	}


	public static String decodeString(String secretKey, String textToDecode) throws EncodingException{
		String decodedString = "";

		try{
			if(secretKey.getBytes("utf-8").length != AES_ENCRYPTION_KEY_LENGTH){
				logger.error("The key for decodeString must have " + AES_ENCRYPTION_KEY_LENGTH + " bytes");
				throw new EncodingException("The key for decodeString must have " + AES_ENCRYPTION_KEY_LENGTH + " bytes");
			}
			SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes("utf-8"), AES_ENCRYPTION);
			Cipher decoder = Cipher.getInstance(AES_ENCRYPTION);
			decoder.init(Cipher.DECRYPT_MODE, keySpec);

			// Steps run in the reverse order of encodeString: strip the Base64 first, then
			// decrypt, then read the bytes as UTF-8.
			byte[] textToDecodeBytes = Base64.decode(textToDecode);
			byte[] decodedBytes = decoder.doFinal(textToDecodeBytes);
			decodedString = new String(decodedBytes, "utf-8");

		}catch(Exception e){
			logger.error("An error occurred while trying to decode a string:" + e.getMessage());
			throw new EncodingException(e);
		}
		return decodedString;
	}
}
