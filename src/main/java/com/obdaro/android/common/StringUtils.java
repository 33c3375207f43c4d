package com.obdaro.android.common;

import java.security.MessageDigest;

/**
 * Contains common String constants and helper methods.
 */
public class StringUtils {
	
	/**
	 * Key value map for catId String.
	 */
	public static final String CAT_ID_KEY = "catId";
	
	/**
	 * Key value map for subCatId String.
	 */
	public static final String SUBCAT_ID_KEY = "subCatId";
	
	/**
	 * Default empty string value.
	 * <br><br>
	 * Empty string - "".
	 */
	public static final String EMPTY_VALUE = "";
	
	/**
	 * The number 1 as a String.
	 */
	public static final String TRUE_VALUE = "1";
	
	/**
	 * The number 0 as a String.
	 */
	public static final String FALSE_VALUE = "0";
	
	/**
	 * The common mime type for text.
	 */
	public static final String TEXT_PLAIN_MIME = "text/plain";
	
	/**
	 * The common string to specify you want to use GZIP compression.
	 */
	public static final String GZIP = "gzip";
	
	/**
	 * Represents the strings constant for the MD5 hashing algorithm
	 */
	public static final String MD5 = "MD5";
	
	/**
	 * Represents the strings constant for the SHA1 hashing algorithm
	 */
	public static final String SHA1 = "SHA-1";

	/**
	 * A test key that can be used across the code base.
	 */
	public static final String FAKE_KEY = "FAKE_KEY";
	
	/**
	 * A test value that can be used across the code base.
	 */
	public static final String FAKE_VALUE = "FAKE_VALUE";
	
	
	
	/**
	 * Computes the MD5 hash of the string representation provided
	 * 
	 * @param str the string representation of the data to hash
	 * @return the md5 hash of the data, in base 16 and all lowercase letters
	 */
	public static String md5(String str) {
		return hash(str, MD5);
	}
	
	/**
	 * Computes the SHA1 hash of the string representation provided
	 * 
	 * @param str the string representation of the data to hash
	 * @return the SHA1 hash of the data, in base 16 and all lowercase letters
	 */
	public static String sha1(String str) {
		return hash(str, SHA1);
	}
	
	
	/**
	 * Computes the hash of the string. The hash will be formatted in base 16 (hexadecimal form), using all lowercase letters.
	 * 
	 * @param str the string representation of the data to hash
	 * @param hashingAlgorithm the algoritm to use for hashing the data
	 * @return the hash of the data, in base 16 and all lowercase letters, or null on error.
	 */
	private static String hash(String str, String hashingAlgorithm) {
		String output = null;
		
		// A null input returns null without creating a digest.
		if(str == null) {
			output = null;
		}
		else {
			try{
				MessageDigest md = MessageDigest.getInstance(hashingAlgorithm);
				md.reset();
				// Hashes the bytes in the platform default charset, so non-ASCII text hashes
				// according to that default.
				md.update(str.getBytes());
				byte[] bytes = md.digest();
				output = byteArrayToHexString(bytes);
			}
			catch(Exception e){
				// Any failure, such as an unknown algorithm name, returns null instead of
				// throwing.
				output = null;
			}
		}
		
		return output;
	}
	
	/**
	 * Converts a byte stream to hexadecimal presentation of that stream.
	 * 
	 * @param b the byte stream to convert
	 * @return the hexadecimal representation
	 * @throws on error
	 */
	public static String byteArrayToHexString(byte[] b) throws Exception {
		String result = "";
		
		// An empty array returns "". Each byte always becomes exactly two lowercase hex digits.
		for (int i=0; i < b.length; i++) {
			// The & 0xff maps negative bytes to 0..255. Adding 0x100 forces three digits, and
			// substring(1) keeps a zero-padded pair. For example, 0x0a gives "10a", then "0a".
			result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		
		return result;
	}
	
	/**
	 * True only for exactly "1". Null, "0", "true" and " 1" all give false.
	 */
	public static boolean testIntegerTruth(String value) {
		return TRUE_VALUE.equals(value);
	}
}
