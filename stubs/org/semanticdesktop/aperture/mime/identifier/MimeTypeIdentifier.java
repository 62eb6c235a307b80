/*
 * Replacement for Aperture's MimeTypeIdentifier, as Aperture is served by no registry: the members
 * that the document store calls.
 */
package org.semanticdesktop.aperture.mime.identifier;

import org.ontoware.rdf2go.model.node.URI;

/**
 * Identifies the MIME type of a resource from its first bytes and its name.
 */
public interface MimeTypeIdentifier {

	/**
	 * @return how many leading bytes identify() wants to see
	 */
	int getMinArrayLength();

	/**
	 * @param firstBytes the first bytes of the resource
	 * @param fileName the name of the resource, or null to take it from the URI
	 * @param uri the URI of the resource
	 * @return the MIME type, or null if it is unknown
	 */
	String identify(byte[] firstBytes, String fileName, URI uri);
}
