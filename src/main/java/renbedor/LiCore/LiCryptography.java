/*
 * Turns text into lowercase hex digests: a plain MD5 and an HMAC-SHA1 keyed with the app's key,
 * both computed over the text's UTF-8 bytes.
 */
package renbedor.LiCore;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes that sign the stored store rows and actions.
 */
public class LiCryptography {

	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		return toHex(digest.digest(text.getBytes("UTF-8")));
	}

	/**
	 * HMAC-SHA1 of the text, keyed with the app's key.
	 */
	public static String HashSHA1(String text) throws NoSuchAlgorithmException, InvalidKeyException,
			UnsupportedEncodingException, LiErrorHandler {
		String key = LiCoreManager.RENBEDOR_APPLICATION_KEY;
		// A null or empty key is rejected with INPUT_VALUES_ERROR before any MAC is computed.
		if (key == null || key.length() == 0)
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.INPUT_VALUES_ERROR, "Missing application key");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return toHex(mac.doFinal(text.getBytes("UTF-8")));
	}

	/**
	 * Writes two hex digits per byte, so MD5's 16 bytes give 32 characters and SHA-1's 20 give 40.
	 * %02x on a Byte prints a negative value as unsigned, for example -1 as "ff".
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes)
			builder.append(String.format("%02x", b));
		return builder.toString();
	}
}
