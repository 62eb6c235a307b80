package de.dfki.catwiesel.index;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.index.datafilter.DataFilterChain;
import de.dfki.catwiesel.search.query.CategoryRestriction;
import de.dfki.catwiesel.search.query.ComplexQuery;
import de.dfki.catwiesel.search.query.Query;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.util.CatwieselResultList;
import de.dfki.catwiesel.util.RankedItem;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * This class collects different {@link IndexManager}s accessed by the index type.
 * It restricts all queries to the allowed categories and forwards them to the corresponding
 * IndexManager.<br>
 * The index type of a query is determined by {@link Query#getIndexType()}.
 * @see IndexManager
 */
public class IndexManagerQueue {

	protected static Logger m_logger = Logger.getLogger(IndexManagerQueue.class.getName());

	/**
	 * One IndexManager per index type; the same manager may be registered under several types.
	 */
	private Map<String, IndexManager> m_indexManagers = new HashMap<String, IndexManager>();

	private CategoryManager m_categoryManager;

	/** A list of {@link URI}s containing all forbidden attributes. */
	private List<URI> m_forbiddenAttributes;

	private DataFilterChain m_dataFilterChain;

	/**
	 * Created lazily by getInstance; destroy clears it, so a later getInstance builds a new queue
	 * with no managers, no category manager and no filter chain.
	 */
	private static IndexManagerQueue instance;


	/**
	 * Only the forbidden attributes are set here; setCategoryManager and setDataFilterChain must
	 * run before insert, search or delete, which dereference both.
	 */
	private IndexManagerQueue(){
		setForbiddenAttributes();
	}

	public static synchronized IndexManagerQueue getInstance(){
		if(instance == null){
			instance = new IndexManagerQueue();
		}
		return instance;
	}

	/**
	 * Sets some technical attributes, which should not be modified from outside.
	 */
	private void setForbiddenAttributes(){
		// Checked by addAttribute, removeAttributeValue and removeAttribute only; insert passes
		// these attributes through unchecked.
		m_forbiddenAttributes = new LinkedList<URI>();
		m_forbiddenAttributes.add(AttributeURIs.MY_URI);
		m_forbiddenAttributes.add(AttributeURIs.ENTRY_TYPE);
		m_forbiddenAttributes.add(AttributeURIs.CHECKSUM);
		m_forbiddenAttributes.add(AttributeURIs.CONTENT);
	}

	/**
	 * Adds a {@link IndexManager} to this queue.<br>
	 * All documents which will be added later and whose index type is <code>indexType</code>
	 * will be forwarded to that IndexManager.
	 * @param indexType that index type
	 * @param indexManager that IndexManager
	 */
	public void addIndexManager(String indexType, IndexManager indexManager){
		getLogger().finest("adding IndexManager " + indexManager.getClass() + " for index type " + indexType);
		// A second call with the same index type replaces the earlier manager.
		m_indexManagers.put(indexType, indexManager);
	}


	/**
	 * Filters the passed {@link AllTypesMultiValueMap} using the {@link DataFilterChain}
	 * and forwards the results to all {@link IndexManager}s and the {@link CategoryManager}.
	 * @param data data, where the documents to add are pulled out
	 */
	public void insert(AllTypesMultiValueMap data){
		getLogger().finer("forwarding data " + data + " to the DataFilterChain");
		// The chain may turn one input into several maps; each is inserted on its own.
		List<AllTypesMultiValueMap> filteredData = m_dataFilterChain.apply(data);

		getLogger().finer("forwarding data " + filteredData + " to the IndexManagers");
		for(AllTypesMultiValueMap atmvMap: filteredData){
			//send the data to all index managers...
			for(String indexType: m_indexManagers.keySet()){
				IndexManager manager = m_indexManagers.get(indexType);
				// A new MultiValueMap is built for every index type, each getting its own MY_URI
				// and index label.
				MultiValueMap map = new MultiValueMap(indexType, atmvMap);
				if(getLogger().isLoggable(Level.FINER)){
					getLogger().finer("Will insert MultiValueMap: " + map);
				}
				// Every inserted map carries the category manager's unique index id.
				map.add(AttributeURIs.UNIQUE_INDEX_LABEL, m_categoryManager.getUniqueIdOfIndex());
				manager.insert(map);
			}

			//tell categoryManager that there's a new document
			m_categoryManager.notifyNewDocument(atmvMap.getURI(), (String) atmvMap.get("text", AttributeURIs.ENTRY_TYPE).iterator().next());

			//... and add structure information
			MultiValueMap map = new MultiValueMap("structure", atmvMap);
			// Structure data goes to the category manager, never to an IndexManager.
			m_categoryManager.insert(map);
		}
	}

	/**
	 * Adds a <code>value</code> to an attribute of a document, using the IndexManager of the given index type.
	 * @return false if the attribute must not be modified, else the IndexManager's result
	 */
	public boolean addAttribute(URI entryUri, URI attributeUri, Object value, String indexType){
		// The forbidden check comes before the manager lookup, so a forbidden attribute returns
		// false even for an unknown index type.
		if(!m_forbiddenAttributes.contains(attributeUri)){
			getLogger().finest("adding value " + value + " to attribute " + attributeUri + "in document " + entryUri);
			IndexManager manager = m_indexManagers.get(indexType);
			if(manager != null){
				return manager.addAttribute(entryUri, attributeUri, value);
			}else{
				getLogger().warning("No IndexManager found for index type '" + indexType + "'");
				// An unknown index type throws instead of returning false, so false only means
				// forbidden or the manager's own result.
				throw new IndexManagerException("No IndexManager found for index type '" + indexType + "'");
			}
		}else{
			getLogger().warning("setting value of attribute " + attributeUri + " is not allowed");
			return false;
		}
	}

	public boolean removeAttributeValue(URI entryUri, URI attributeUri, Object value, String indexType){
		if(!m_forbiddenAttributes.contains(attributeUri)){
			getLogger().finest("removing value " + value + " from attribute " + attributeUri + " in document " + entryUri);
			IndexManager manager = m_indexManagers.get(indexType);
			if(manager != null){
				return manager.removeAttributeValue(entryUri, attributeUri, value);
			}else{
				getLogger().warning("No IndexManager found for index type '" + indexType + "'");
				throw new IndexManagerException("No IndexManager found for index type '" + indexType + "'");
			}
		}else{
			getLogger().warning("removing value of attribute " + attributeUri + " is not allowed");
			return false;
		}
	}

	public boolean removeAttribute(URI entryUri, URI attributeUri, String indexType){
		if(!m_forbiddenAttributes.contains(attributeUri)){
			getLogger().finest("removing attribute " + attributeUri + " from document " + entryUri);
			IndexManager manager = m_indexManagers.get(indexType);
			if(manager != null){
				return manager.removeAttribute(entryUri, attributeUri);
			}else{
				getLogger().warning("No IndexManager found for index type '" + indexType + "'");
				throw new IndexManagerException("No IndexManager found for index type '" + indexType + "'");
			}
		}else{
			getLogger().warning("removing attribute " + attributeUri + " is not allowed");
			return false;
		}
	}



	/**
	 * Searches the {@link IndexManager}s by delegation.<br>
	 * The results can be get with {@link Query#getResults()}.
	 * @param query the query to execute
	 * @return the results
	 */
	public ResultList search(Query query){
		//restrict query to allowed categories
		Query convertedQuery = CategoryRestriction.getRestrictedQueryOf(query, m_categoryManager);
		//search
		handleQuery(convertedQuery);
		// Results come from the restricted copy, not from the query passed in.
		return convertedQuery.getResults();
	}

	/**
	 * Searches all IndexManagers for documents having the given value in the given attribute.
	 */
	public Set<Document> simpleSearch(URI attributeUri, Object value){
		getLogger().finest("doing simple search: getting documents with value " + value + " in attribute " + attributeUri);
		Set<Document> documents = new LinkedHashSet<Document>();
		// Results are merged; LinkedHashSet drops duplicate documents and keeps first-seen order.
		for(IndexManager manager: m_indexManagers.values()){
			Set<Document> toAdd = manager.getDocuments(attributeUri, value);
			documents.addAll(toAdd);
		}
		return documents;
	}

	/**
	 * Returns the values of an attribute of a document, collected from all IndexManagers.
	 */
	public Set<Object> getValues(URI entryUri, URI attributeUri){
		getLogger().finest("returning values of attribute " + attributeUri + " in document " +  entryUri);
		Set<Object> values = new LinkedHashSet<Object>();
		// Copying into a HashSet queries a manager registered under several types only once.
		Set<IndexManager> managers = new HashSet<IndexManager>(m_indexManagers.values());
		for(IndexManager manager: managers){
			Set<Object> toAdd = manager.getValues(entryUri, attributeUri);
			// A null answer from a manager counts as no values; getAttributes and simpleSearch do
			// not allow null.
			if(toAdd != null){
				values.addAll(toAdd);
			}
		}
		return values;
	}

	/**
	 * Returns the attributes of a document, collected from all IndexManagers.
	 */
	public Set<URI> getAttributes(URI uri){
		getLogger().finest("returning all attributes of document + " + uri);
		Set<URI> attributes = new LinkedHashSet<URI>();
		for(IndexManager manager: m_indexManagers.values()){
			Set<URI> toAdd = manager.getAttributes(uri);
			attributes.addAll(toAdd);
		}
		return attributes;
	}


	public void delete(URI uri) {
		getLogger().finest("deleting document " + uri + " from all indices");
		for(IndexManager manager: m_indexManagers.values()){
			manager.delete(uri);
		}
		// The category manager is told last, after every index has deleted the document.
		m_categoryManager.delete(uri);
	}


	/**
	 * Switches all index managers into or out of writeonly mode.
	 */
	public void setWriteonlyMode(boolean inWriteonlyMode){
		getLogger().finest("switching all index managers to writeonly mode");
		for(IndexManager manager: m_indexManagers.values()){
			manager.setWriteonlyMode(inWriteonlyMode);
		}
	}


	/**
	 * Handles the query delegation.<br>
	 * All {@link Query}s, which are {@link Query#isUniform() not uniform} are divided and sent
	 * to individual indices.
	 */
	private void handleQuery(Query query){
		getLogger().finest("handling query " + query);

		if(!query.isUniform()){
			getLogger().finest("query is not uniform, deviding query");
			// A non-uniform query must be a ComplexQuery or this cast throws; each child is
			// handled and gets its results separately.
			ComplexQuery complexQuery = (ComplexQuery) query;
			for(Query child: complexQuery.getSubQueries()){
				handleQuery(child);
			}
		}else{
			//special case: empty ComplexQuery (return empty ResultList)
			if(query instanceof ComplexQuery){
				ComplexQuery complexQuery = (ComplexQuery) query;
				if(complexQuery.getSubQueries().isEmpty()){
					query.setResults(new CatwieselResultList());
					return;
				}
			}
			forward(query);
		}
	}


	/**
	 * forwards a query to the IndexManager of its index type.
	 */
	private void forward(Query query){
		String indexType = query.getIndexType();
		IndexManager manager = m_indexManagers.get(indexType);

		if(manager != null){
			getLogger().finest("forwarding query " + query + " to IndexManager " + manager.getClass());
			manager.search(query);
		}else{
			getLogger().warning("No IndexManager found for index type '" + indexType + "'");
			throw new IndexManagerException("No IndexManager found for index type '" + indexType + "'");
		}
	}

	/**
	 * returns the typical values of an attribute, together with their occurence.
	 */
	public List<RankedItem> getTypicalItems(URI documentUri, URI attributeUri){
		getLogger().finest("getting typical items from attribute " + attributeUri + " of document " + documentUri);
		List<RankedItem> typicalItems = new LinkedList<RankedItem>();
		// Copying into a HashSet queries a manager registered under several types only once.
		Set<IndexManager> managers = new HashSet<IndexManager>(m_indexManagers.values());
		for(IndexManager manager: managers){
			typicalItems.addAll(manager.getTypicalItems(documentUri, attributeUri));
		}
		// With one manager its order is kept; with several, items are sorted and reversed, giving
		// descending RankedItem order.
		if(managers.size() > 1){
			//sort for best results
			Collections.sort(typicalItems);
			Collections.reverse(typicalItems);
		}
		return typicalItems;
	}

	/**
	 * Closes all IndexManagers and discards the instance. It should be called if the application shuts down.
	 */
	public static void destroy(){
		getLogger().fine("closing all IndexManagers");
		// Does nothing if no instance exists.
		if(instance != null){
			for(IndexManager manager: instance.m_indexManagers.values()){
				manager.close();
			}
			instance = null;
		}
	}

	public static Logger getLogger() {
		return m_logger;
	}

	public void setCategoryManager(CategoryManager categoryManager) {
		m_categoryManager = categoryManager;
	}

	public void setDataFilterChain(DataFilterChain dataFilterChain) {
		m_dataFilterChain = dataFilterChain;
	}


	public Set<SimilarityMeasure> getSimilarityMeasures(){
		// Measures returned by several managers are kept once, by equals.
		Set<SimilarityMeasure> measures = new HashSet<SimilarityMeasure>();
		for(IndexManager indexManager: m_indexManagers.values()){
			measures.addAll(indexManager.getSimilarityMeasures());
		}
		return measures;
	}

}
