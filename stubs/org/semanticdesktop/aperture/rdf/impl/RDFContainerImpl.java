/*
 * Replacement for Aperture's RDFContainerImpl, as Aperture is served by no registry: an
 * RDFContainer over an rdf2go model.
 */
package org.semanticdesktop.aperture.rdf.impl;

import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.node.Literal;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.Variable;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * The metadata of one resource in an open rdf2go model.
 */
public class RDFContainerImpl implements RDFContainer {

	private Model m_model;

	private URI m_describedUri;

	/**
	 * @param model an open model
	 * @param describedUri the resource that the container describes
	 */
	public RDFContainerImpl(Model model, URI describedUri) {
		m_model = model;
		m_describedUri = describedUri;
	}

	@Override
	public Model getModel() {
		return m_model;
	}

	@Override
	public URI getDescribedUri() {
		return m_describedUri;
	}

	@Override
	public String getString(URI property) {
		ClosableIterator<Statement> statements = m_model.findStatements(m_describedUri, property, Variable.ANY);
		try {
			if (!statements.hasNext()) {
				return null;
			}
			Statement statement = statements.next();
			return statement.getObject() instanceof Literal ? ((Literal) statement.getObject()).getValue() : statement.getObject().toString();
		} finally {
			statements.close();
		}
	}

	@Override
	public void add(URI property, String value) {
		m_model.addStatement(m_describedUri, property, value);
	}

	@Override
	public void dispose() {
		if (m_model.isOpen()) {
			m_model.close();
		}
	}
}
