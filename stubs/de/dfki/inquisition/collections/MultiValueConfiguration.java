/*
 * Replacement for the configuration library de.dfki.inquisition.collections, which no registry
 * serves: only the members that the document store calls, and a plain text file format that the
 * README documents.
 */
package de.dfki.inquisition.collections;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * An ordered map from a key to an ordered list of values; each value is a string (optionally with
 * a description) or a nested configuration.
 * <p>
 * File format, one entry a line, split at the first '=':
 * <pre>
 * # comment
 * key = value
 * key = value {      (a string value with a description, up to the closing brace)
 *     descriptionKey = descriptionValue
 * }
 * key = {            (a nested configuration, up to the closing brace)
 *     nestedKey = nestedValue
 * }
 * </pre>
 * A key that appears again adds a further value; the values keep their order.
 */
public class MultiValueConfiguration implements Serializable {

	private static final long serialVersionUID = 8302175946201347755L;

	private static final String OPENING_BRACE = "{";
	private static final String CLOSING_BRACE = "}";

	private LinkedHashMap<String, List<ConfigurationValue>> m_values = new LinkedHashMap<String, List<ConfigurationValue>>();

	/**
	 * Creates an empty configuration.
	 */
	public MultiValueConfiguration() {
	}

	/**
	 * Adds the entries of the given file (UTF-8, format see class comment) to this configuration.
	 *
	 * @param fileName the file to read
	 * @throws IOException if the file cannot be read
	 * @throws ConfigurationException if the file does not follow the format
	 */
	public void loadFromFile(String fileName) throws IOException, ConfigurationException {
		Deque<MultiValueConfiguration> open = new ArrayDeque<MultiValueConfiguration>();
		open.push(this);
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.equals(CLOSING_BRACE)) {
					if (open.size() == 1) {
						throw new ConfigurationException(fileName + ":" + lineNumber + ": '}' without '{'");
					}
					open.pop();
					continue;
				}
				int separator = line.indexOf('=');
				if (separator <= 0) {
					throw new ConfigurationException(fileName + ":" + lineNumber + ": expected 'key = value'");
				}
				String key = line.substring(0, separator).trim();
				String value = line.substring(separator + 1).trim();
				MultiValueConfiguration nested = new MultiValueConfiguration();
				if (value.equals(OPENING_BRACE)) {
					open.peek().addValue(key, new ConfigurationValue(nested));
					open.push(nested);
				} else if (value.endsWith(" " + OPENING_BRACE)) {
					value = value.substring(0, value.length() - 1).trim();
					open.peek().addValue(key, new ConfigurationValue(value, nested));
					open.push(nested);
				} else {
					open.peek().add(key, value);
				}
			}
		}
		if (open.size() > 1) {
			throw new ConfigurationException(fileName + ": " + (open.size() - 1) + " '{' not closed");
		}
	}

	/**
	 * @param key the key
	 * @return the first value of the key, or null if there is none
	 */
	public ConfigurationValue getFirst(String key) {
		List<ConfigurationValue> values = m_values.get(key);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	/**
	 * @param key the key
	 * @return the first value of the key as string, or null if there is none
	 * @throws ConfigurationException if the first value is not a string
	 */
	public String getFirstAsString(String key) throws ConfigurationException {
		ConfigurationValue value = getFirst(key);
		return value == null ? null : value.getValueAsString();
	}

	/**
	 * @param key the key
	 * @return the first value of the key as configuration, or null if there is none
	 * @throws ConfigurationException if the first value is not a configuration
	 */
	public MultiValueConfiguration getFirstAsConfiguration(String key) throws ConfigurationException {
		ConfigurationValue value = getFirst(key);
		return value == null ? null : value.getValueAsConfiguration();
	}

	/**
	 * @param key the key
	 * @return the only value of the key as string
	 * @throws ConfigurationException if the key has not exactly one value, or it is no string
	 */
	public String getUniqueAsString(String key) throws ConfigurationException {
		return getUnique(key).getValueAsString();
	}

	/**
	 * @param key the key
	 * @return the only value of the key as configuration
	 * @throws ConfigurationException if the key has not exactly one value, or it is no configuration
	 */
	public MultiValueConfiguration getUniqueAsConfiguration(String key) throws ConfigurationException {
		return getUnique(key).getValueAsConfiguration();
	}

	private ConfigurationValue getUnique(String key) throws ConfigurationException {
		int size = valueSize(key);
		if (size != 1) {
			throw new ConfigurationException("Expected exactly one value for '" + key + "', found " + size);
		}
		return getFirst(key);
	}

	/**
	 * @param key the key
	 * @return all values of the key in order, an empty collection if there are none
	 */
	public Collection<ConfigurationValue> get(String key) {
		List<ConfigurationValue> values = m_values.get(key);
		return values == null ? Collections.<ConfigurationValue>emptyList() : Collections.unmodifiableList(values);
	}

	/**
	 * @param key the key
	 * @return all values of the key as configurations, an empty collection if there are none
	 * @throws ConfigurationException if a value is not a configuration
	 */
	public Collection<MultiValueConfiguration> getAllAsConfiguration(String key) throws ConfigurationException {
		List<MultiValueConfiguration> toReturn = new ArrayList<MultiValueConfiguration>();
		for (ConfigurationValue value : get(key)) {
			toReturn.add(value.getValueAsConfiguration());
		}
		return toReturn;
	}

	/**
	 * @return the keys in the order they were first added
	 */
	public Set<String> keySet() {
		return m_values.keySet();
	}

	/**
	 * @param key the key
	 * @return true if the key has at least one value
	 */
	public boolean containsKey(String key) {
		return valueSize(key) > 0;
	}

	/**
	 * @param key the key
	 * @return the number of values of the key
	 */
	public int valueSize(String key) {
		List<ConfigurationValue> values = m_values.get(key);
		return values == null ? 0 : values.size();
	}

	/**
	 * Appends a string value to the values of the key.
	 *
	 * @param key the key
	 * @param value the value (may be null)
	 */
	public void add(String key, String value) {
		addValue(key, new ConfigurationValue(value, null));
	}

	/**
	 * Replaces all values of the key by one string value; the key keeps its place.
	 *
	 * @param key the key
	 * @param value the new value
	 */
	public void set(String key, String value) {
		List<ConfigurationValue> values = m_values.get(key);
		if (values != null) {
			values.clear();
		}
		add(key, value);
	}

	private void addValue(String key, ConfigurationValue value) {
		m_values.computeIfAbsent(key, k -> new ArrayList<ConfigurationValue>()).add(value);
	}

	@Override
	public String toString() {
		return m_values.toString();
	}
}
