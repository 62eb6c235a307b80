/*
 * Replacement for the configuration library de.dfki.inquisition.collections, which no registry
 * serves: only the members that the document store calls. One value of a MultiValueConfiguration:
 * a string or a nested configuration, a string optionally with a description.
 */
package de.dfki.inquisition.collections;

import java.io.Serializable;

/**
 * A string or a nested configuration; a string value may carry a description, which is itself a
 * configuration (for example an index manager class with its index types).
 */
public class ConfigurationValue implements Serializable {

	private static final long serialVersionUID = -3120938475523478751L;

	private String m_stringValue;

	private MultiValueConfiguration m_configurationValue;

	private MultiValueConfiguration m_description;

	ConfigurationValue(String stringValue, MultiValueConfiguration description) {
		m_stringValue = stringValue;
		m_description = description;
	}

	ConfigurationValue(MultiValueConfiguration configurationValue) {
		m_configurationValue = configurationValue;
	}

	/**
	 * @return true if this value is a string
	 */
	public boolean isStringValue() {
		return m_configurationValue == null;
	}

	/**
	 * @return true if this value is a nested configuration
	 */
	public boolean isConfigurationValue() {
		return m_configurationValue != null;
	}

	/**
	 * @return true if this string value carries a description
	 */
	public boolean hasDescription() {
		return m_description != null;
	}

	/**
	 * @return the description of this string value, or null
	 */
	public MultiValueConfiguration getDescription() {
		return m_description;
	}

	/**
	 * @return the string value
	 * @throws ConfigurationException if this value is a nested configuration
	 */
	public String getValueAsString() {
		if (!isStringValue()) {
			throw new ConfigurationException("Configuration value is not a string");
		}
		return m_stringValue;
	}

	/**
	 * @return the nested configuration itself (changes to it change this value)
	 * @throws ConfigurationException if this value is a string
	 */
	public MultiValueConfiguration getValueAsConfiguration() {
		if (!isConfigurationValue()) {
			throw new ConfigurationException("Configuration value '" + m_stringValue + "' is not a configuration");
		}
		return m_configurationValue;
	}

	@Override
	public String toString() {
		return isStringValue() ? String.valueOf(m_stringValue) : m_configurationValue.toString();
	}
}
