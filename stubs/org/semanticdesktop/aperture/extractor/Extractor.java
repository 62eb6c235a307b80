/*
 * Replacement for Aperture's Extractor, as Aperture is served by no registry: takes the text and
 * metadata out of an object's content.
 */
package org.semanticdesktop.aperture.extractor;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * Extracts text (NIE.plainTextContent) and metadata from content.
 */
public interface Extractor {

	/**
	 * @param id the object
	 * @param stream its content
	 * @param charset its character set, or null if it is not known
	 * @param mimeType its MIME type
	 * @param result receives the text and metadata
	 * @throws ExtractorException if the content cannot be read
	 */
	void extract(URI id, InputStream stream, Charset charset, String mimeType, RDFContainer result) throws ExtractorException;
}
