/*
 * Replacement for the Aperture vocabulary class NCO, as Aperture is served by no registry: the
 * properties that the document store reads and writes, named by the NEPOMUK contact namespace.
 */
package org.semanticdesktop.aperture.vocabulary;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * Properties of the NEPOMUK contact vocabulary.
 */
public class NCO {

	/** the namespace of the vocabulary */
	public static final String NS_NCO = "http://www.semanticdesktop.org/ontologies/2007/03/22/nco#";

	/** creator */
	public static final URI creator = new URIImpl(NS_NCO + "creator");

	/** fullname */
	public static final URI fullname = new URIImpl(NS_NCO + "fullname");

	/** hasEmailAddress */
	public static final URI hasEmailAddress = new URIImpl(NS_NCO + "hasEmailAddress");

	/** emailAddress */
	public static final URI emailAddress = new URIImpl(NS_NCO + "emailAddress");

	/** publisher */
	public static final URI publisher = new URIImpl(NS_NCO + "publisher");

	/** contributor */
	public static final URI contributor = new URIImpl(NS_NCO + "contributor");
}
