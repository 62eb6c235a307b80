/*
 * Describes a search for documents similar to a free text string rather than to stored documents.
 * Every constructor passes the index type and attributes to ElementaryQuery and starts uninverted
 * with categories excluded. The string is kept for the IndexManager, which letParse calls without
 * logging.
 */
package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.index.IndexManager;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

public class StringSimilarityQuery extends ElementaryQuery {

	private String m_string;
	
	/**
	 * One logger shared by all instances, unlike the per-instance loggers of the sibling query
	 * classes, so getLogger is static too.
	 */
	private static Logger m_logger = Logger.getLogger(
		StringSimilarityQuery.class.getPackage().getName() + "#Query"
	);

	private CategoryRestriction m_CategoryRestriction;
	
	public StringSimilarityQuery(String string) {
		// The empty attribute list makes ElementaryQuery search CONTENT, here in index type
		// "text".
		this(string, new LinkedList<URI>(),
                       "text");
	}
	
	public StringSimilarityQuery(String string, Collection<URI> attributes, String indexType) {

		super(indexType, attributes, false, true);
		m_string = string;
	}

	public StringSimilarityQuery(String string, URI attribute, String indexType) {

		super(indexType, attribute, false, true);
		m_string = string;
	}

	public StringSimilarityQuery(String string, URI attribute) {
		this(string, attribute, "text");
	}

	

	public Object letParse(IndexManager indexManager) {
		return indexManager.parse(this);
	}
	
	public String getString() {
		return m_string;
	}

	public static Logger getLogger() {
		return m_logger;
	}
	
	
	public String toString() {
		if (isInverted())
			return "(documents NOT similar to  string '" + m_string + "')";
		else
			return "(documents similar to string '" + m_string + "')";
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
