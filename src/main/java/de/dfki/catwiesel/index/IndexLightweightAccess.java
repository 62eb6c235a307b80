/*
 * Narrow lookup view that resolves a document URI from its checksum or source string and loads a
 * Document by URI.
 */
package de.dfki.catwiesel.index;

import de.dfki.catwiesel.document.Document;

import org.ontoware.rdf2go.model.node.URI;

/**
 * Reduced interface of the IndexSource
 */
public interface IndexLightweightAccess {
	URI getUriByChecksum(String checkSum);

	URI getUriBySource(String source);

	@Deprecated
	long getMaxURINumber();

	@Deprecated
	String getUniqueIdOfIndex();

	Document getDocument(URI uri) throws IndexManagerException;
}
