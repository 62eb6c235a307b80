package de.dfki.catwiesel.synchronizer.importer;

/**
 * Kept separate from ImporterException. DefaultSynchronizationManager catches the two separately
 * but wraps both in a SynchronizerException.
 */
public class FatalImporterException extends Exception {

	/**
	 * Version UID for serialization later
	 */
	private static final long serialVersionUID = 4498287508769278807L;

	/**
	 * Default constructor
	 */
	public FatalImporterException() {
		super();
	}

	/**
	 * Detailed constructor, including some human understandable information
	 * about the log event to come
	 * 
	 * @param message
	 *            A human readable string describing the problem
	 */
	public FatalImporterException(String message) {
		super(message);
	}

	/**
	 * Detailed constructor, asking for a throwable causing this exception
	 * 
	 * @param t
	 *            A throwable object, that lead to this exception
	 */
	public FatalImporterException(Throwable t) {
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
	public FatalImporterException(String message, Throwable t) {
		super(message, t);
	}

}
