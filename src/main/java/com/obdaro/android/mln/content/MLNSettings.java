/*
 * Keeps app-wide settings in the shared preferences returned by
 * MobileLocalNews.getSharedPreferences, and fills them from a JSON settings file. A caller passes
 * a new checksum to shouldUpdate, which compares it with the one read by getChecksum. When they
 * differ, the caller calls update to parse the file and write every value plus the checksum in one
 * commit. Only a weak reference to the Context is held, so getChecksum and update first check that
 * it is still alive and throw IllegalArgumentException once it has been collected.
 */
package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.StringUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;

public class MLNSettings implements Serializable {
	private static final long serialVersionUID = -488712800771288626L;

	private static final String APP_TAG = "DoAppApp";
	private static final String SETTINGS_TAG = "DoAppAppSettingValue";
	private static final String SETTING_ID_TAG = "do_app_app_setting_id";
	private static final String SETTING_VALUE_TAG = "value";

	/**
	 * Keys read from the APP_TAG object; update stores each value as a string under the same name.
	 */
	public static final String APP_ID_KEY = "id", APP_NAME_KEY = "name",
			LINK_ID_KEY = "linkid", AD_FILL_OPTION_KEY = "ad_option_id";
	private static final String TAG = MLNSettings.class.getSimpleName();
	public static final String ALREADY_OPENED_TO_CAT = TAG
			+ "ALREADY_OPENED_TO_CAT ";
	/**
	 * Numeric setting ids matched against each element's setting id field; update stores each
	 * value under its id, so these strings are also the preference keys.
	 */
	public static final String DEFAULT_LATITUDE_KEY = "100000";
	public static final String DEFAULT_LONGITUDE_KEY = "100001";
	/**
	 * Stored for the latitude and longitude keys when their value does not parse as a float.
	 */
	public static final Float INVALID_LAT_LNG = -999f;
	public static final String DEFAULT_ZIPCODE_KEY = "100002";
	public static final String DEBUG_KEY = "100003";
	public static final String SPLASH_IMAGE_KEY = "100004";
	public static final String APP_LOGO_KEY = "100011";
	public static final String ABOUT_IMAGE_KEY = "100013";
	public static final String ANDROID_VIDEO_ENABLED_KEY = "100014";
	public static final String HIDE_WEATHER_WIDGET_KEY = "100015";
	public static final String SETTINGS_FILE_PATH_KEY = "100018";
	public static final String AD_WHIRL_ID_KEY = "100017";
	public static final String APP_LOGO_HIRES_KEY = "100020";
	public static final String CONTENT_FEEDS_INDEX_URL_KEY = "100041";
	public static final String IMAGE_INDEX_URL_KEY = "100042";
	public static final String IMG_SERVICE_THUMBNAIL_URL = "100043";
	public static final String IMG_SERVICE_RESIZE_URL = "100044";
	public static final String IMG_SERVICE_CROP_URL = "100045";
	public static final String IMG_SERVICE_ASPECTFILL_URL = "100046";
	public static final String MLN_ADAGOGO_URL_KEY = "100062";
	public static final String MLN_AD_REMINDER_URL_KEY = "100056";
	public static final String MLN_SHORT_URL_KEY = "100051";
	public static final String APP_UPDATE_URL_KEY = "100049";
	public static final String TABLET_LOGO_KEY = "100027";
	public static final String ICON_114_BY_114_KEY = "100028";
	public static final String ICON_512_BY_512_KEY = "100029";
	public static final String UGC_ENABLED = "100040";
	public static final String UGC_WEBSERVICE_URL_KEY = "100023";
	public static final String SPLASH_IMAGE_HIRES_KEY = "100021";
	public static final String WEATHER_SERVICE_KEY = "100022";
	public static final String WEATHER_RADAR_URL_KEY = "100055";
	public static final String OPEN_AT_TO_CAT_KEY = "100082";
	/**
	 * Not written by update; they share the same preferences, with the class's simple name as
	 * prefix.
	 */
	public static final String CONDITIONS_CURRENT_TEMP_KEY = TAG
			+ "CONDITIONS_CURRENT_TEMP";
	public static final String CONDITIONS_HIGH_TEMPERATURE_KEY = TAG
			+ "CONDITIONS_HIGH_TEMPERATURE_KEY";
	public static final String CONDITIONS_LOW_TEMPERATURE_KEY = TAG
			+ "CONDITIONS_LOW_TEMPERATURE_KEY";
	public static final String CONDITIONS_LOCATION_NAME_KEY = TAG
			+ "CONDITIONS_LOCATION_NAME_KEY";
	public static final String CONDITIONS_IMAGE_KEY = TAG
			+ "CONDITIONS_IMAGE_KEY";
	public static final String CONDITIONS_IMAGE_URL_KEY = TAG
			+ "CONDITIONS_IMAGE_URL_KEY";
	public static final String CONDITIONS_TEMPERATURE_FORMAT_KEY = TAG
			+ "CONDITIONS_TEMPERATURE_FORMAT_KEY";
	public static final String REQUESTED_APP_REVIEW = TAG
			+ "REQUESTED_APP_REVIEW";
	public static final String WEATHER_URL_KEY = "100054";
	public static final String WEATHER_WIDGET_URL_KEY = "100053";
	public static final String RN_METRICS_WEBSERVICE_URL_KEY = "100065";
	public static final String MLN_METRICS_WEBSERVICE_URL_KEY = "100067";
	public static final String AD_METRICS_WEBSERVICE_URL_KEY = "100066";
	public static final String MLN_IMAGE_CACHE_IN_MINUTES_KEY = "100075";
	public static final String MLN_AD_IMPRESSION_SERVICE_KEY = "100063";
	public static final String UGC_TILE_IMAGE_KEY = "100070";
	public static final String UGC_TILE_TITLE_KEY = "100074";
	public static final String MLN_YOU_TUBE_LANDING = "100076";
	public static final String MLN_PRIVACY_POLICY_URL_KEY = "100073";
	public static final String MLN_TERMS_URL_KEY = "100072";
	public static final String CTA_MAP_URL_KEY = "100071";
	public static final String MLN_TRAFFIC_URL_KEY = "100069";
	/**
	 * Holds the checksum of the last file that update committed; getChecksum reads it back.
	 */
	private static final String SETTINGS_CHECKSUM_KEY = TAG
			+ ".SETTINGS_CHECKSUM_KEY";

	private static final String EMPTY_VALUE = "";

	/**
	 * Weak, so the Context can be collected while this object still exists.
	 */
	private WeakReference<Context> wContext = null;

	public MLNSettings(Context context) {

		Preconditions.checkNotNull(context);
		wContext = new WeakReference<Context>(context);
	}

	/**
	 * Returns absent until an update has committed, otherwise the stored checksum string.
	 */
	public Optional<String> getChecksum() {
		Preconditions.checkNotNull(wContext);
		Preconditions.checkArgument(wContext.get() != null,
				"Context has been gc'd from MLNSetting, cannot recover");

		Context context = wContext.get();

		SharedPreferences prefs = MobileLocalNews
				.getSharedPreferences(context);
		String chxSum = prefs.getString(SETTINGS_CHECKSUM_KEY, null);
		return Optional.fromNullable(chxSum);
	}

	/**
	 * True when nothing is stored yet or the stored checksum differs: stored abc with new abd
	 * gives true, and stored abc with new abc gives false. A null checksum throws
	 * NullPointerException.
	 */
	public boolean shouldUpdate(String checksum) {
		Preconditions.checkNotNull(checksum);
		Optional<String> existingChecksum = getChecksum();
		return !existingChecksum.isPresent()
				|| !Objects.equal(checksum, existingChecksum.get());
	}

	/**
	 * Streams the file through a Jackson parser and queues every recognised value in one editor,
	 * committing only after the whole object has been read, so a parse error throws IOException
	 * before anything is stored. Returns true once committed, and false only if the factory gives
	 * no parser.
	 */
	public boolean update(File file, String newChecksum) throws IOException {
		boolean updated = false;
		Preconditions.checkNotNull(wContext);
		Preconditions.checkNotNull(file);
		Preconditions.checkNotNull(newChecksum);

		Preconditions.checkArgument(file.exists(),
				"Cannot update settings from non-existant file");

		Preconditions.checkArgument(wContext.get() != null,
				"Context has been gc'd from MLNSetting, cannot recover");

		JsonFactory jsonFactory = DataUtils.getJsonFactory();
		JsonParser jp = jsonFactory.createJsonParser(new FileInputStream(file));

		if (jp != null) {

			Context context = wContext.get();
			SharedPreferences prefs = MobileLocalNews
					.getSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			// The file must be a single JSON object; anything else is rejected before a value is
			// queued.
			if (jp.nextToken() != JsonToken.START_OBJECT) {
				throw new IOException(
						"JSON parser expected mln settings to start with an opening {");
			}
			// Each pass reads one top-level field name; the next call moves onto its value, so
			// each branch below starts on that value.
			while (jp.nextToken() != JsonToken.END_OBJECT) {

				String fieldName = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

				// Copies only the four known app fields as text; any other field, nested or not,
				// is skipped whole by skipChildren.
				if (fieldName.equals(APP_TAG)) {
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						fieldName = jp.getCurrentName();
						jp.nextToken(); // move to value

						if (fieldName.equals(APP_ID_KEY)) {
							editor.putString(APP_ID_KEY, jp.getText());
						} else if (fieldName.equals(APP_NAME_KEY)) {
							editor.putString(APP_NAME_KEY, jp.getText());
						} else if (fieldName.equals(LINK_ID_KEY)) {
							editor.putString(LINK_ID_KEY, jp.getText());
						} else if (fieldName.equals(AD_FILL_OPTION_KEY)) {
							editor.putString(AD_FILL_OPTION_KEY, jp.getText());
						} else {
							jp.skipChildren();
						}
					}
				} else if (fieldName.equals(SETTINGS_TAG)) {
					// The settings field must be an array of objects, each holding a setting id
					// and a value.
					if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
						throw new IOException(
								"JSON parser expected mln settings values to start with an opening [");
					}
					// value starts empty, so an element with no value field is stored as an empty
					// string.
					String key = null, value = EMPTY_VALUE;
					// The outer loop steps onto each element's START_OBJECT, and the inner loop
					// reads its fields up to END_OBJECT.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {

							fieldName = jp.getCurrentName();
							jp.nextToken(); // move to value

							if (fieldName.equals(SETTING_ID_TAG)) {
								key = jp.getText();
							} else if (fieldName.equals(SETTING_VALUE_TAG)) {
								value = jp.getText();
							} else {
								jp.skipChildren();
							}
						}

						// Three ids are stored as booleans through StringUtils.testIntegerTruth,
						// the two coordinate ids as floats, and every other id as the raw string.
						if (key.equals(DEBUG_KEY)
								|| key.equals(HIDE_WEATHER_WIDGET_KEY)
								|| key.equals(ANDROID_VIDEO_ENABLED_KEY)) {
							editor.putBoolean(key,
									StringUtils.testIntegerTruth(value));
						} else if (key.equals(DEFAULT_LONGITUDE_KEY)
								|| key.equals(DEFAULT_LATITUDE_KEY)) {
							// A value that fails to parse leaves flt null: an empty value, for
							// example, is stored as INVALID_LAT_LNG (-999) and the update goes on.
							Float flt = null;
							try {
								flt = Float.parseFloat(value);
							} catch (Exception ex) {
							}

							if (flt == null) {
								flt = INVALID_LAT_LNG;
							}
							editor.putFloat(key, flt);
						} else {
							editor.putString(key, value);
						}
						// Reset so that one element's id and value do not carry into the next
						// element.
						key = EMPTY_VALUE;
						value = EMPTY_VALUE;
					}
				} else {
					// Unknown top-level fields are skipped along with all their children.
					jp.skipChildren();
				}
			}
			jp.close();

			// The checksum goes into the same commit, so it is stored only together with the
			// values it describes.
			editor.putString(SETTINGS_CHECKSUM_KEY, newChecksum);
			editor.commit();
			updated = true;
		}
		return updated;
	}
}
