package com.obdaro.android.mln.web;

import java.net.URLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils {

	/**
	 * Will check url for a match to any of a number of targets that need to be
	 * handled either by an external application, or by the default OS handler.
	 * 
	 * @param url
	 * @return true If the url handler is not in this application, false if the
	 *         url handler is this application
	 */
	public static boolean shouldExternallyOpenUrl(String url) {
		// url must not be null. All checks are case-sensitive, and any single match makes the
		// result true.
		boolean ret = false;

		// Google Play
		ret = url.startsWith("market://")
				|| url.startsWith("http://market.android.com")
				|| url.startsWith("https://market.android.com");

		ret = ret || url.contains("nfchack");

		// geo, tel, mailto:
		ret = ret || url.startsWith("mailto:") || url.startsWith("geo")
				|| url.startsWith("tel:");

		ret = ret || url.endsWith("mp3");

		return ret;
	}

	/**
	 * Will guess the mime type of the supplied url
	 * 
	 * @param url
	 * @return String of mime type if found else null
	 */
	public static String guessExternalDataType(String url) {
		// Judged only from the file extension in the string, with no network access. Returns null
		// when the extension is not recognised.
		return URLConnection.guessContentTypeFromName(url);
	}

	/**
	 * Will replace tokens throughout the string in the format _TOKEN_NAME_ (as
	 * in WebServiceTokens) with the corresponding value in the map, using the
	 * whole token (including the surrounding underscores) as the key. Tokens
	 * without a value are left as they are.
	 * 
	 * @param text
	 * @param replacements
	 *            <Map<String, String>> where the key value will be tokenized
	 *            and looked for in the subject string
	 * @return String of delimited text without tokens
	 */
	public static String replaceTokens(String text, Map<String, String> replacements) {
		// A token is upper-case words joined by single underscores, so "_A_B__C_" yields "_A_B_"
		// and "_C_" rather than one long match.
		Pattern pattern = Pattern.compile("(_[A-Z]+(?:_[A-Z]+)*_)");
		Matcher matcher = pattern.matcher(text);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			// The lookup key includes the surrounding underscores. Unmatched tokens are copied
			// through later by appendReplacement or appendTail.
			String replacement = replacements.get(matcher.group(1));
			if (replacement != null) {
				// appended directly so '$' and '\' in the value are kept literally
				matcher.appendReplacement(buffer, "");
				buffer.append(replacement);
			}
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

}
