/*
 * Replacement for the Aperture vocabulary class NFO, as Aperture is served by no registry: the
 * properties that the document store reads and writes, named by the NEPOMUK file namespace.
 */
package org.semanticdesktop.aperture.vocabulary;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * Properties of the NEPOMUK file vocabulary.
 */
public class NFO {

	/** the namespace of the vocabulary */
	public static final String NS_NFO = "http://www.semanticdesktop.org/ontologies/2007/03/22/nfo#";

	/** fileName */
	public static final URI fileName = new URIImpl(NS_NFO + "fileName");

	/** belongsToContainer */
	public static final URI belongsToContainer = new URIImpl(NS_NFO + "belongsToContainer");

	/** fileCreated */
	public static final URI fileCreated = new URIImpl(NS_NFO + "fileCreated");

	/** fileLastModified */
	public static final URI fileLastModified = new URIImpl(NS_NFO + "fileLastModified");

	/** pageCount */
	public static final URI pageCount = new URIImpl(NS_NFO + "pageCount");
}
