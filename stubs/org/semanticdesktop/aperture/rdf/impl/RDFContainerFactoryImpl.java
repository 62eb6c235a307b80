/*
 * Replacement for Aperture's RDFContainerFactoryImpl, as Aperture is served by no registry:
 * creates containers over new in-memory rdf2go models.
 */
package org.semanticdesktop.aperture.rdf.impl;

import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * Creates RDF containers, each over a model of its own.
 */
public class RDFContainerFactoryImpl {

	/**
	 * @param uri the resource that the new container describes
	 * @return a container over a new, open model
	 */
	public RDFContainer newInstance(String uri) {
		Model model = RDF2Go.getModelFactory().createModel();
		model.open();
		return new RDFContainerImpl(model, new URIImpl(uri));
	}
}
