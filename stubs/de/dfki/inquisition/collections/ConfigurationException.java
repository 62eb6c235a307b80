/*
 * Replacement for the configuration library de.dfki.inquisition.collections, which no registry
 * serves: only the members that the document store calls. Thrown when a configuration value is
 * missing, not unique or of the wrong kind, and when a configuration file cannot be parsed.
 */
package de.dfki.inquisition.collections;

/**
 * Unchecked exception for configuration errors.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 4169217493850266245L;

	/**
	 * @param message what is wrong with the configuration
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message what is wrong with the configuration
	 * @param cause the underlying error
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
