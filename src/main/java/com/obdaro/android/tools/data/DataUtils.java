package com.obdaro.android.tools.data;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtils {

	/**
	 * One mapper shared across the app, built on the shared factory below.
	 */
	public static ObjectMapper getObjectMapper() {
		return SingletonHolder.OM_INSTANCE;
	}

	public static JsonFactory getJsonFactory() {
		return SingletonHolder.JSON_FACTORY_INSTANCE;
	}
	
	/**
	 * A new instance is made on each call because SimpleDateFormat keeps state while parsing and
	 * must not be shared between threads.
	 */
	public static SimpleDateFormat getSimpleDateFormat(){
		return new SimpleDateFormat(SingletonHolder.DATE_FORMAT);
	}

	public static String readValue(JsonParser jp) throws JsonParseException,
			IOException {
		String result = null;
		// A JSON null becomes Java null. Any other token, numbers included, is returned as its
		// text.
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			result = jp.getText();
		}
		return result;
	}
	
	public static Date readDate(JsonParser jp) throws JsonParseException, IOException{
		String date = DataUtils.readValue(jp);
		Date d;
		try{
			// A JSON null, or text that does not match "yyyy-MM-dd HH:mm:ss", falls back to the
			// current time instead of failing.
			d = date != null ? DataUtils.getSimpleDateFormat().parse(date) : new Date();
		} catch (ParseException e){
			d = new Date();
		}
		return d;
	}

	public static Integer readInteger(JsonParser jp)
			throws JsonParseException, IOException {
		Integer result = null;
		try {
			String tVal = DataUtils.readValue(jp);
			// Empty text, JSON null and any parse failure all give null.
			if (tVal != null && !"".equals(tVal)) {
				result = Integer.parseInt(tVal);
			}
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Will parse an Integer from a string without throwing Exceptions. This
	 * should be preferred only when default values can be provided. If a
	 * String.valueOf(value) needs to be printed, the default value should be
	 * zero, using Integer will disambiguate that in the case that a null is
	 * returned by replacing it with a zero.
	 * 
	 * @param value
	 *            The string with the numeric value that you wish to convert to
	 *            an Integer
	 * @return an Integer representation from the String if parse succeeded, or
	 *         null otherwise
	 */
	public static Integer quietlyParseInteger(String value) {
		Integer i = null;
		try {
			i = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Will parse an Float from a string without throwing Exceptions. This
	 * should be preferred only when default values can be provided. If a
	 * String.valueOf(value) needs to be printed, the default value should be
	 * zero, using Float will disambiguate that in the case that a null is
	 * returned by replacing it with a zero.
	 * 
	 * @param value
	 *            The string with the numeric value that you wish to convert to
	 *            an Float
	 * @return an Float representation from the String if parse succeeded, or
	 *         null otherwise
	 */
	public static Float quietlyParseFloat(String value) {
		Float f = null;
		try {
			f = Float.parseFloat(value);
		} catch (Exception e) {
		}
		return f;
	}

	/**
	 * Holder idiom: the factory and mapper are created on first access, and class initialisation
	 * makes that thread-safe.
	 */
	private static class SingletonHolder {

		@SuppressWarnings("unused")
		private static final String JSON_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
		private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		public static final JsonFactory JSON_FACTORY_INSTANCE = new MappingJsonFactory();
		public static final ObjectMapper OM_INSTANCE = new ObjectMapper(
				JSON_FACTORY_INSTANCE);
	}	  
	
}
