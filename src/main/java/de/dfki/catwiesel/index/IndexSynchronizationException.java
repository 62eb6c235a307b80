/*
 * Checked exception signalling that an index must be synchronized; each of its four constructors
 * just passes the given message and cause to Exception.
 */
package de.dfki.catwiesel.index;

/**
 * Thrown to signal that an index needs a synchronization.
 */
public class IndexSynchronizationException extends Exception {

	/**
	 * A fixed serialization version keeps serialized instances readable after recompiling this
	 * class.
	 */
	private static final long serialVersionUID = 5020187418172371054L;



	public IndexSynchronizationException() {
		super();
	}

	public IndexSynchronizationException(String message) {
		super(message);
	}

	public IndexSynchronizationException(String message, Throwable cause) {
		super(message, cause);
	}

	public IndexSynchronizationException(Throwable cause) {
		super(cause);
	}

}
