package com.obdaro.android.mln.web;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A URL template whose query values can be filled in (placeholder tokens such as _RUN_ID_) and
 * added to.
 * <p>
 * Values are stored as given. toString escapes only the characters that cannot stand in a query
 * value (space, &amp;, =, #, non-ASCII, a '%' that starts no escape, ...), so values that callers
 * already URL-encoded come out unchanged and raw text still gives a valid URL.
 */
public class ModifiableURL {

	private static final String HEX = "0123456789ABCDEF";
	private static final String SAFE = "-._~!$'()*,;:@/?+";

	private final String mBase;
	private final String mFragment;
	// each entry is {name, value}; a null value means the parameter had no '='
	private final List<String[]> mParams = new ArrayList<String[]>();

	private ModifiableURL(String url) {
		int hash = url.indexOf('#');
		mFragment = hash < 0 ? "" : url.substring(hash);
		String rest = hash < 0 ? url : url.substring(0, hash);
		int question = rest.indexOf('?');
		mBase = question < 0 ? rest : rest.substring(0, question);
		if (question >= 0) {
			for (String param : rest.substring(question + 1).split("&")) {
				if (param.length() > 0) {
					int eq = param.indexOf('=');
					mParams.add(eq < 0 ? new String[] { param, null }
							: new String[] { param.substring(0, eq), param.substring(eq + 1) });
				}
			}
		}
	}

	/**
	 * @throws MalformedURLException if the template is null or not a URL
	 */
	public static ModifiableURL parse(String url) throws MalformedURLException {
		if (url == null) {
			throw new MalformedURLException("No URL given");
		}
		new URL(url);
		return new ModifiableURL(url);
	}

	/**
	 * Appends a query parameter; a null value gives "name=".
	 */
	public void addParam(String name, String value) {
		mParams.add(new String[] { name, value == null ? "" : value });
	}

	/**
	 * Sets the value of the first query parameter whose whole value equals token. A null value
	 * leaves the parameter empty. Nothing happens when no parameter matches.
	 */
	public void replaceFirstMatchingValue(String token, String value) {
		for (String[] param : mParams) {
			if (token.equals(param[1])) {
				param[1] = value == null ? "" : value;
				return;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mBase);
		for (int i = 0; i < mParams.size(); i++) {
			String[] param = mParams.get(i);
			sb.append(i == 0 ? '?' : '&').append(escape(param[0]));
			if (param[1] != null) {
				sb.append('=').append(escape(param[1]));
			}
		}
		return sb.append(mFragment).toString();
	}

	private static String escape(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		StringBuilder sb = new StringBuilder(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			boolean keptEscape = b == '%' && i + 2 < bytes.length
					&& HEX.indexOf(Character.toUpperCase((char) bytes[i + 1])) >= 0
					&& HEX.indexOf(Character.toUpperCase((char) bytes[i + 2])) >= 0;
			if (keptEscape || (b < 0x80 && (Character.isLetterOrDigit(b) || SAFE.indexOf(b) >= 0))) {
				sb.append((char) b);
			} else {
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
			}
		}
		return sb.toString();
	}
}
