/*
 * Replacement for Aperture's DataObject, as Aperture is served by no registry: an object that a
 * crawler found, with its metadata.
 */
package org.semanticdesktop.aperture.accessor;

import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * A crawled object: its identifier and its metadata.
 */
public interface DataObject {

	/**
	 * @return the identifier (URL) of the object
	 */
	URI getID();

	/**
	 * @return the metadata of the object
	 */
	RDFContainer getMetadata();

	/**
	 * Releases the object's resources; calling it again does nothing.
	 */
	void dispose();
}
