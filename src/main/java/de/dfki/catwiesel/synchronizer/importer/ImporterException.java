package de.dfki.catwiesel.synchronizer.importer;

/**
 * Checked exception for an import that fails but leaves the store usable. Kept separate from
 * FatalImporterException, which callers catch beside it.
 */
public class ImporterException extends Exception {

	/**
	 * Version UID for serialization later
	 */
	private static final long serialVersionUID = -1958830211384427406L;

	/**
	 * Detailed constructor, including some human understandable information
	 * about the log event to come
	 * 
	 * @param message
	 *            A human readable string describing the problem
	 */
	public ImporterException(String message) {
		super(message);
	}

	/**
	 * Detailed constructor, asking for a throwable causing this exception
	 * 
	 * @param t
	 *            A throwable object, that lead to this exception
	 */
	public ImporterException(Throwable t) {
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
	public ImporterException(String message, Throwable t) {
		super(message, t);
	}

}
