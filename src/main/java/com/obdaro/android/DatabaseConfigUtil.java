/*
 * Standalone program that makes ORMLite write its table configuration file, ormlite_config.txt.
 */
package com.obdaro.android;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
	public static void main(String[] args) throws Exception {		
		writeConfigFile("ormlite_config.txt");
	}
}
