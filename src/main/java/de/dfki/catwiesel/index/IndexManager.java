package de.dfki.catwiesel.index;

import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.search.query.ANDQuery;
import de.dfki.catwiesel.search.query.ORQuery;
import de.dfki.catwiesel.search.query.Query;
import de.dfki.catwiesel.search.query.SimilarityQuery;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.search.query.StringSimilarityQuery;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.util.RankedItem;

import java.util.List;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * The IndexManager is responsible to manage all attributes and values of all
 * documents and categories. The implementation is done in subclasses.
 * 
 * 
 */
public interface IndexManager {

	/**
	 * Insert an AllTypesMultiValueMap (short map) into the index. The short map
	 * represents the attributes and the attributes' values for a document or a
	 * category. A document or category can either be inserted the first time or
	 * it exists in the index and will be overwritten.
	 * 
	 * If there is something wrong with the short map or the index, false is
	 * returned.
	 * 
	 * @param map
	 * @return
	 */
	boolean insert(final MultiValueMap map);

	/**
	 * Add a certain value to the attribute of the URI.
	 * 
	 * @param uri
	 * @param attribute
	 * @param value
	 * @return
	 */
	boolean addAttribute(URI uri, URI attribute, Object value);

	/**
	 * Remove a certain value from the attribute of the URI.
	 * 
	 * @param uri
	 * @param attribute
	 * @param value
	 * @return
	 */
	boolean removeAttributeValue(URI uri, URI attribute, Object value);

	/**
	 * Remove an attribute from the URI.
	 * 
	 * @param uri
	 * @param attribute
	 * @return
	 */
	boolean removeAttribute(URI uri, URI attribute);

	/**
	 * The method is declared void, so a caller gets no result from this call itself.
	 */
	void search(final Query query);

	Set<Document> getDocuments(URI attribute, Object value);

	Set<Object> getValues(URI uri, URI attribute);

	Set<URI> getAttributes(URI uri);

	void delete(URI uri);

	/**
	 * There is one parse overload per query type, chosen by the argument's static type. A variable
	 * typed only as Query matches none of them and does not compile.
	 */
	Object parse(ANDQuery query);

	Object parse(ORQuery query);

	Object parse(StringQuery query);

	Object parse(SimilarityQuery query);

	Object parse(StringSimilarityQuery query);

	/**
	 * The index type is passed as a URI here, while AllTypesMultiValueMap keys its index types by
	 * String.
	 */
	List<RankedItem> getTypicalItems(URI uri, URI indexType);

	void close();

	/**
	 * Returns an IdentificationString for this IndexManager implementation
	 * 
	 * @return
	 */
	String getIdentificationString();

	/**
	 * Delete the index and reintialize it.
	 * 
	 */
	void deleteAllDocumentsAndReinitialize();

	/**
	 * Get all loaded SimilarityMeasure instances that this IndexManager uses
	 * directly, for query processing, etc.
	 * 
	 * @return all loaded SimilarityMeasure instances.
	 */
	Set<SimilarityMeasure> getSimilarityMeasures();

	void setWriteonlyMode(boolean writeonlyMode);

}
