/*
 * Replacement for Aperture's ExtractorFactory, as Aperture is served by no registry.
 */
package org.semanticdesktop.aperture.extractor;

/**
 * Gives extractors for the MIME types it serves.
 */
public interface ExtractorFactory {

	/**
	 * @return an extractor
	 */
	Extractor get();
}
