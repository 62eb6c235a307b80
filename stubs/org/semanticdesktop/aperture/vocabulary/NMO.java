/*
 * Replacement for the Aperture vocabulary class NMO, as Aperture is served by no registry: the
 * properties that the document store reads and writes, named by the NEPOMUK message namespace.
 */
package org.semanticdesktop.aperture.vocabulary;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * Properties of the NEPOMUK message vocabulary.
 */
public class NMO {

	/** the namespace of the vocabulary */
	public static final String NS_NMO = "http://www.semanticdesktop.org/ontologies/2007/03/22/nmo#";

	/** messageSubject */
	public static final URI messageSubject = new URIImpl(NS_NMO + "messageSubject");

	/** from */
	public static final URI from = new URIImpl(NS_NMO + "from");

	/** to */
	public static final URI to = new URIImpl(NS_NMO + "to");

	/** cc */
	public static final URI cc = new URIImpl(NS_NMO + "cc");

	/** bcc */
	public static final URI bcc = new URIImpl(NS_NMO + "bcc");

	/** sentDate */
	public static final URI sentDate = new URIImpl(NS_NMO + "sentDate");

	/** contentMimeType */
	public static final URI contentMimeType = new URIImpl(NS_NMO + "contentMimeType");
}
