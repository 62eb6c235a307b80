/*
 * Unchecked exception for index failures, so callers need no throws clause.
 */
package de.dfki.catwiesel.index;

public class IndexManagerException extends RuntimeException {

	private static final long serialVersionUID = 4118344073224807906L;

	public IndexManagerException() {
		super();
	}

	public IndexManagerException(final String message) {
		super(message);
	}

	/**
	 * The detail message becomes the cause's toString, or null without a cause.
	 */
	public IndexManagerException(final Throwable cause) {
		super(cause);
	}

	public IndexManagerException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
