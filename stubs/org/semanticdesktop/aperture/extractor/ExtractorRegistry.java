/*
 * Replacement for Aperture's ExtractorRegistry, as Aperture is served by no registry.
 */
package org.semanticdesktop.aperture.extractor;

import java.util.Set;

/**
 * Finds the extractor factories for a MIME type.
 */
public interface ExtractorRegistry {

	/**
	 * @param mimeType the MIME type
	 * @return the factories for it, empty if there is none
	 */
	Set<ExtractorFactory> getExtractorFactories(String mimeType);
}
