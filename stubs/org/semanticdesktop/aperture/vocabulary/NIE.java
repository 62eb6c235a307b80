/*
 * Replacement for the Aperture vocabulary class NIE, as Aperture is served by no registry: the
 * properties that the document store reads and writes, named by the NEPOMUK information element namespace.
 */
package org.semanticdesktop.aperture.vocabulary;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * Properties of the NEPOMUK information element vocabulary.
 */
public class NIE {

	/** the namespace of the vocabulary */
	public static final String NS_NIE = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#";

	/** plainTextContent */
	public static final URI plainTextContent = new URIImpl(NS_NIE + "plainTextContent");

	/** dataSource */
	public static final URI dataSource = new URIImpl(NS_NIE + "dataSource");

	/** title */
	public static final URI title = new URIImpl(NS_NIE + "title");

	/** subject */
	public static final URI subject = new URIImpl(NS_NIE + "subject");

	/** description */
	public static final URI description = new URIImpl(NS_NIE + "description");

	/** language */
	public static final URI language = new URIImpl(NS_NIE + "language");

	/** mimeType */
	public static final URI mimeType = new URIImpl(NS_NIE + "mimeType");

	/** characterSet */
	public static final URI characterSet = new URIImpl(NS_NIE + "characterSet");

	/** isPartOf */
	public static final URI isPartOf = new URIImpl(NS_NIE + "isPartOf");

	/** contentCreated */
	public static final URI contentCreated = new URIImpl(NS_NIE + "contentCreated");
}
