package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the framework's persistence start-up: reads confDir/persistence.conf and sets up
 * RelationalAPI with it.
 */
public class PersistenceInitializer {

	private static Properties configuration = new Properties();

	public static void initializeRelationalAPI(String confDir) throws Exception {
		configuration = FileUtils.readPropertyFile(new File(confDir, "persistence.conf"));
		RelationalAPI.initialize(configuration);
	}

	public static String getConfigurationValue(String key) {
		return configuration.getProperty(key);
	}

	/** The keys that begin with db + ".", without that prefix. */
	public static Properties getConfigurationProps(String db) {
		Properties props = new Properties();
		for (String key : configuration.stringPropertyNames()) {
			if (key.startsWith(db + ".")) {
				props.setProperty(key.substring(db.length() + 1), configuration.getProperty(key));
			}
		}
		return props;
	}
}
