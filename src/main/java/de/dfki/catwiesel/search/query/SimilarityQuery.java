/*
 * Describes a search for documents whose content resembles one or more given documents. Each
 * constructor passes the index type and attributes to ElementaryQuery and starts uninverted with
 * categories excluded. The convenience constructors default to index type "text". letParse hands
 * the query to the IndexManager, and toString renders the document URIs. The category restriction
 * is kept in this class's own field.
 */
package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.index.IndexManager;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * Its aim is to find documents which are similar to the given ones,
 * regarding to the content of the given documents.
 * 
 *
 */
public class SimilarityQuery extends ElementaryQuery
{
	
	/**
	 * Filled only by a constructor; getDocuments returns this list itself, so changes made through
	 * it alter the query.
	 */
	private LinkedList<Document> m_documents = new LinkedList<Document>();
	
	private Logger m_logger = Logger.getLogger(
		getClass().getPackage().getName() + "#Query");
	
	private CategoryRestriction m_CategoryRestriction;

	/**
	 * The empty attribute list makes ElementaryQuery search the single CONTENT attribute.
	 */
	public SimilarityQuery(Document document) {
		this(document, 
				new LinkedList<URI>(), "text");
	}
	
	public SimilarityQuery(Collection<Document> documents) {
		this(documents, 
				new LinkedList<URI>(), "text");
	}
	
	public SimilarityQuery(
			Document document, Collection<URI> attributes, String indexType) {

		// Inversion is applied afterwards through setInvert, as QueryBuilder.withNegativeFeedback
		// does.
		super(indexType, attributes, false, true);
		m_documents.add(document);
	}

	
	public SimilarityQuery(
			Collection<Document> documents, Collection<URI> attributes, String indexType) {

		super(indexType, attributes, false, true);
		m_documents.addAll(documents);
	}
	
	
	public SimilarityQuery(
			Document document, URI attribute, String indexType) {
		super(indexType, attribute, false, true);
		m_documents.add(document);
	}


	public SimilarityQuery(
			Collection<Document> documents, URI attribute, String indexType) {
		super(indexType, attribute, false, true);
		m_documents.addAll(documents);
	}
	
	
	public SimilarityQuery(Document document, URI attribute) {
		this(document, attribute, "text");
	}
	
	
	public SimilarityQuery(Collection<Document> documents, URI attribute) {
		this(documents, attribute, "text");
	}
	

	/**
	 * Logs at FINEST before delegating, so the rendered query shows in the log only when that
	 * level is enabled.
	 */
	public Object letParse(IndexManager indexManager) {
		getLogger().finest("Query: " + this.toString() + " will be parsed.");

		return indexManager.parse(this);
	}

	public Collection<Document> getDocuments() {
		return m_documents;
	}

	public String toString() {
		String infix = "";
		
		String allUriString = "";
		
		if (isInverted()) {
			infix = " NOT"; 
		}
		
		for(Document document : m_documents){
		    
		    if(!allUriString.equals("")) allUriString+=", ";
		    
		    allUriString+=document.getURI();
		}
		
		// Brackets appear only for two or more documents: URIs a and b give "(documents similar to
		// [a, b])", and a lone a gives "(documents similar to a)"; inversion adds " NOT" before
		// "similar".
		if(m_documents.size()>1) allUriString="["+allUriString+"]";
		
		return "(documents" + infix + " similar to " +allUriString+")";
	}


	public Logger getLogger() {
		return m_logger;
	}

	@Override
	public CategoryRestriction getCategoryRestriction() {
		return m_CategoryRestriction;
	}

	@Override
	public void setCategoryRestriction(CategoryRestriction categoryRestriction) {
		this.m_CategoryRestriction = categoryRestriction;
		
	}

	
}
