package de.dfki.catwiesel.similarity;

/**
 * This exception is thrown, if a problem with an URI or its underlying data
 * occurs.
 * 
 * 
 */
public class SimilarityException extends Exception {

	/**
	 * Version UID for serialization later
	 */
	private static final long serialVersionUID = -5917172971250459288L;

	/**
	 * Default constructor
	 */
	public SimilarityException() {
		// Creates the exception with neither message nor cause, so getMessage() returns null.
		super();
	}

	/**
	 * Detailed constructor, including some human understandable information
	 * about the log event to come
	 * 
	 * @param message
	 *            A human readable string describing the problem
	 * @param cause
	 *            A throwable object, that lead to this exception
	 */
	public SimilarityException(String message, Throwable cause) {
		// Keeps the cause, so the original stack trace stays reachable through getCause().
		super(message, cause);
	}

	/**
	 * Detailed constructor, including some human understandable information
	 * about the log event to come
	 * 
	 * @param message
	 *            A human readable string describing the problem
	 */
	public SimilarityException(String message) {
		super(message);
	}

	/**
	 * Detailed constructor, asking for a throwable causing this exception
	 * 
	 * @param cause
	 *            A throwable object, that lead to this exception
	 */
	public SimilarityException(Throwable cause) {
		// With only a cause, the message is taken from the cause's toString(), or is null when the
		// cause is null.
		super(cause);
	}

}
