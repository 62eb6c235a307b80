package de.dfki.catwiesel.util;

import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.logging.Logger;

/**
 * Static helpers for reading and adjusting configurations.
 */
public class ConfigurationManager {

	private static Logger m_logger = Logger.getLogger(ConfigurationManager.class.getName());

	/**
	 * Lets system properties override configured string values. A value is overridden by the
	 * system property named after its path of keys joined by '.', for example
	 * <code>de.dfki.catwiesel.categorymanager.hsqldb.HSQLDBCategoryManager.db_path</code> for the
	 * key <code>db_path</code> in the section of HSQLDBCategoryManager; the property's value then
	 * replaces all values of that key.
	 * 
	 * @param configuration the configuration to adjust
	 */
	public static void overwriteWithSystemProperties(MultiValueConfiguration configuration) {
		overwriteWithSystemProperties(configuration, "");
	}

	private static void overwriteWithSystemProperties(MultiValueConfiguration configuration, String prefix) {
		for (String key : configuration.keySet()) {
			for (ConfigurationValue value : configuration.get(key)) {
				if (value.isConfigurationValue()) {
					overwriteWithSystemProperties(value.getValueAsConfiguration(), prefix + key + ".");
				}
			}
			String propertyValue = System.getProperty(prefix + key);
			if (propertyValue != null && configuration.getFirst(key).isStringValue()) {
				m_logger.info("Configuration value " + prefix + key + " is overridden by system property: " + propertyValue);
				configuration.set(key, propertyValue);
			}
		}
	}

	/**
	 * @param configuration the configuration to read, may be null
	 * @param key the key to look up
	 * @return the first value of the key, or null if the configuration or the key is missing
	 * @throws ConfigurationException if the value is not a string
	 */
	public static String getAsStringIfExists(MultiValueConfiguration configuration, String key) throws ConfigurationException {
		if (configuration == null) {
			return null;
		}
		return configuration.getFirstAsString(key);
	}
}
