/*
 * Part of the replacement of Aperture, which no registry serves: the data sources in stubs/ keep
 * their settings in their configuration container, so that two sources sharing one container
 * share their settings.
 */
package org.semanticdesktop.aperture.datasource;

import java.util.ArrayList;
import java.util.List;

import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.datasource.config.DomainBoundaries;
import org.semanticdesktop.aperture.datasource.config.RegExpPattern;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * A data source whose settings live in an RDF container.
 */
public class DataSourceBase {

	private static final String SETTING_NAMESPACE = "urn:catwiesel:datasource#";

	private static final String EXCLUDE_PATTERN = "excludePattern";

	private static final String INCLUDE_PATTERN = "includePattern";

	private RDFContainer m_configuration;

	/**
	 * @param configuration the container that holds the settings
	 */
	public void setConfiguration(RDFContainer configuration) {
		m_configuration = configuration;
	}

	/**
	 * Releases the configuration container.
	 */
	public void dispose() {
		m_configuration.dispose();
	}

	/**
	 * @return the patterns that bound the source
	 */
	public DomainBoundaries getDomainBoundaries() {
		DomainBoundaries boundaries = new DomainBoundaries();
		for (String pattern : getValues(EXCLUDE_PATTERN)) {
			boundaries.addExcludePattern(new RegExpPattern(pattern));
		}
		for (String pattern : getValues(INCLUDE_PATTERN)) {
			boundaries.addIncludePattern(new RegExpPattern(pattern));
		}
		return boundaries;
	}

	/**
	 * @param boundaries the patterns that bound the source from now on
	 */
	public void setDomainBoundaries(DomainBoundaries boundaries) {
		m_configuration.getModel().removeStatements(m_configuration.getDescribedUri(), new URIImpl(SETTING_NAMESPACE + EXCLUDE_PATTERN), Variable.ANY);
		m_configuration.getModel().removeStatements(m_configuration.getDescribedUri(), new URIImpl(SETTING_NAMESPACE + INCLUDE_PATTERN), Variable.ANY);
		for (RegExpPattern pattern : boundaries.getExcludePatterns()) {
			m_configuration.add(new URIImpl(SETTING_NAMESPACE + EXCLUDE_PATTERN), pattern.getPattern());
		}
		for (RegExpPattern pattern : boundaries.getIncludePatterns()) {
			m_configuration.add(new URIImpl(SETTING_NAMESPACE + INCLUDE_PATTERN), pattern.getPattern());
		}
	}

	/**
	 * @param name the setting
	 * @param value its new value
	 */
	protected void setValue(String name, String value) {
		m_configuration.getModel().removeStatements(m_configuration.getDescribedUri(), new URIImpl(SETTING_NAMESPACE + name), Variable.ANY);
		m_configuration.add(new URIImpl(SETTING_NAMESPACE + name), value);
	}

	/**
	 * @param name the setting
	 * @return its value, or null if it is not set
	 */
	protected String getValue(String name) {
		return m_configuration.getString(new URIImpl(SETTING_NAMESPACE + name));
	}

	private List<String> getValues(String name) {
		List<String> values = new ArrayList<String>();
		ClosableIterator<Statement> statements = m_configuration.getModel().findStatements(m_configuration.getDescribedUri(), new URIImpl(SETTING_NAMESPACE + name), Variable.ANY);
		while (statements.hasNext()) {
			values.add(statements.next().getObject().asLiteral().getValue());
		}
		statements.close();
		return values;
	}
}
