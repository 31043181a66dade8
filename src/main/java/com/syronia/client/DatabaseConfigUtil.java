/*
 * Writes the ORMLite table config file ormlite_config.txt when run as a standalone program.
 */
package com.syronia.client;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}
}
