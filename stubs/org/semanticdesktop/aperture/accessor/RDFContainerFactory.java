/*
 * Replacement for Aperture's RDFContainerFactory, as Aperture is served by no registry: what a
 * crawler asks its handler for to hold the metadata of an object.
 */
package org.semanticdesktop.aperture.accessor;

import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * Creates the container for the metadata of one object.
 */
public interface RDFContainerFactory {

	/**
	 * @param uri the object that the container describes
	 * @return a new container
	 */
	RDFContainer getRDFContainer(URI uri);
}
