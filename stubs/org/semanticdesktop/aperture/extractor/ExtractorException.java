/*
 * Replacement for Aperture's ExtractorException, as Aperture is served by no registry.
 */
package org.semanticdesktop.aperture.extractor;

/**
 * Content that an extractor cannot read.
 */
public class ExtractorException extends Exception {

	private static final long serialVersionUID = -5307125722153842915L;

	/**
	 * @param message what went wrong
	 * @param cause the underlying error
	 */
	public ExtractorException(String message, Throwable cause) {
		super(message, cause);
	}
}
