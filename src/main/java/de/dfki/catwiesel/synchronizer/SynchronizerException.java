package de.dfki.catwiesel.synchronizer;

/**
 * Checked exception for synchronization failures, such as an ambiguous source or a failed import.
 */
public class SynchronizerException extends Exception {

	/**
	 * Version UID for serialization later
	 */
	private static final long serialVersionUID = -1158356371141336492L;

	/**
	 * Default constructor
	 */
	public SynchronizerException() {
		super();
	}

	/**
	 * Detailed constructor, including some human understandable information
	 * about the log event to come
	 * 
	 * @param message
	 *            A human readable string describing the problem
	 */
	public SynchronizerException(String message) {
		super(message);
	}

	/**
	 * Detailed constructor, asking for a throwable causing this exception
	 * 
	 * @param t
	 *            A throwable object, that lead to this exception
	 */
	public SynchronizerException(Throwable t) {
		// With only a cause, the message is taken from the cause's toString(), or is null when the
		// cause is null.
		super(t);
	}

	/**
	 * Detailed constructor, including some human understandable information
	 * about the log event to come
	 * 
	 * @param message
	 *            A human readable string describing the problem
	 * @param t
	 *            A throwable object, that lead to this exception
	 */
	public SynchronizerException(String message, Throwable t) {
		super(message, t);
	}

}
