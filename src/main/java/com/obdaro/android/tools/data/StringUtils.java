/*
 * String constants and helpers: MD5 and SHA-1 digests of text as lowercase hex, byte-to-hex
 * conversion, and a check that reads "1" as true.
 */
package com.obdaro.android.tools.data;

import java.security.MessageDigest;

public class StringUtils {

	public static final String MD5 = "MD5";
	public static final String SHA1 = "SHA-1";
	public static final String TEXT_PLAIN_MIME = "text/plain";
	public static final String CAT_ID_KEY = "catId";
	public static final String SUBCAT_ID_KEY = "subCatId";
	public static final String GZIP = "gzip";
	public static final String EMPTY_VALUE = "";
	public static final String FAKE_VALUE = "FAKE_VALUE";
	public static final String FAKE_KEY = "FAKE_KEY";
	public static final String FALSE_VALUE = "0";
	public static final String TRUE_VALUE = "1";

	public static String md5(String value) {
		return hash(value, MD5);
	}

	public static String sha1(String value) {
		return hash(value, SHA1);
	}

	/**
	 * Returns null for null input, or when any exception is raised during hashing, such as an
	 * unknown algorithm name.
	 */
	private static String hash(String value, String digestMethod) {
		String result = null;
		if (value == null) {
			result = null;
		} else {
			try {
				MessageDigest digest = MessageDigest.getInstance(digestMethod);
				digest.reset();
				// getBytes uses the platform default charset, so the digest of non-ASCII text
				// depends on that charset.
				digest.update(value.getBytes());
				byte[] bytes = digest.digest();
				result = byteArrayToHexString(bytes);
			} catch (Exception e) {
				// NO OP
			}
		}
		return result;
	}

	public static String byteArrayToHexString(byte[] b) throws Exception {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair:
			// byte 0x0A gives 10a, then 0a.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	public static boolean testIntegerTruth(String value) {
		// Only exactly "1" is true; null, "true" and "01" all give false.
		return TRUE_VALUE.equals(value);
	}

}
