/*
 * Replacement for Aperture's RDFContainer, as Aperture is served by no registry: the members that
 * the document store calls. It holds the metadata of one described resource in an RDF model.
 */
package org.semanticdesktop.aperture.rdf;

import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.URI;

/**
 * The metadata of one resource, kept as statements in an RDF model.
 */
public interface RDFContainer {

	/**
	 * @return the model holding the statements
	 */
	Model getModel();

	/**
	 * @return the resource that this container describes
	 */
	URI getDescribedUri();

	/**
	 * @param property the property to read
	 * @return the first value of the property of the described resource, or null if it has none
	 */
	String getString(URI property);

	/**
	 * Adds a literal value of a property to the described resource.
	 *
	 * @param property the property
	 * @param value the value
	 */
	void add(URI property, String value);

	/**
	 * Releases the model; further calls do nothing.
	 */
	void dispose();
}
