/*
 * Builds the request URL for an image resizing web service from a source image URL and a Config.
 * The Service value chooses a base URL, read from shared preferences with a built-in default.
 * Query parameters for the version and source URL are then appended, followed by optional size,
 * quality and bounding-box parameters, each value URL-encoded.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;

import java.net.URLEncoder;

public class ObdaRoImageService {
	private static final String PRODUCTION_BASE_URL = "http://imgresize.example/";
	
	public enum Service {
		THUMBNAIL("thumbnail.php"), RESIZE("resize.php"), CROP("crop.php"), ASPECTFILL("aspectfill.php");
		
		private String file;
		
		private Service(String file) {
			this.file = file;
		}
		
		public String getFile() {
			return file;
		}
	}
	
	public enum Gravity {
		CENTER, NORTHWEST, NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST
	}
	
	/**
	 * Options for one URL; width, height and quality stay out of the URL unless set above zero.
	 */
	public static class Config {
		public Service service = Service.THUMBNAIL;
		public boolean useProduction = true;
		public int version = 1;

		public int width = -1;
		public int height = -1;

		public int quality = -1;
        public boolean useBoundingBox = false;
	}
	
	public static String getImageServiceUrl(Context c, String url, Config uConfig) {
		StringBuilder urlBuilder = new StringBuilder();
		
		Config config;
		if (uConfig == null) {
			// A null Config falls back to the shared defaults: thumbnail service, version 1 and no
			// optional parameters.
			config = defaults;
		} else {
			config = uConfig;
		}
		
		// Determine the base URL
		String base_url = null;
		
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(c);
		switch (config.service) {
		
		case ASPECTFILL:
			base_url = prefs.getString(MLNSettings.IMG_SERVICE_ASPECTFILL_URL,
					PRODUCTION_BASE_URL + config.service.getFile());
			break;
		case CROP:
			base_url = prefs.getString(MLNSettings.IMG_SERVICE_CROP_URL,
					PRODUCTION_BASE_URL + config.service.getFile());
			break;
		case RESIZE:
			base_url = prefs.getString(MLNSettings.IMG_SERVICE_RESIZE_URL,
					PRODUCTION_BASE_URL + config.service.getFile());
			break;
		case THUMBNAIL:
			base_url = prefs.getString(MLNSettings.IMG_SERVICE_THUMBNAIL_URL,
					PRODUCTION_BASE_URL + config.service.getFile());
			break;
		}
		urlBuilder.append(base_url);
		
		// Start creating the actual URL
		appendParam(urlBuilder, "v", Integer.toString(config.version));
		appendParam(urlBuilder, "u", url);

		// Append optional args
		if (config.width > 0) {
			appendParam(urlBuilder, "w", Integer.toString(config.width));
		}
		if (config.height > 0) {
			appendParam(urlBuilder, "h", Integer.toString(config.height));
		}
		if (config.quality > 0) {
            appendParam(urlBuilder, "q", Integer.toString(config.quality));
        }
        if (config.useBoundingBox) {
            appendParam(urlBuilder, "bb", "1");
        }

		return urlBuilder.toString();
	}
	
	private static void appendParam(StringBuilder builder, String key, String value) {
		// Uses '?' for the first parameter and '&' afterwards, so a base URL from preferences that
		// already holds a query string gets '&' from the start.
		builder.append((builder.indexOf("?") == -1) ? '?' : '&');
		builder.append(key);
		builder.append('=');
		builder.append(URLEncoder.encode(value));
	}
	
	private static Config defaults = new Config();
}
