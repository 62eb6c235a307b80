/*
 * Describes a search for documents whose attributes contain a search string. Every constructor
 * passes the index type and attributes to ElementaryQuery and starts uninverted with categories
 * excluded. CategoryRestriction builds these on AttributeURIs.MY_URI, and QueryBuilder builds one
 * on ENTRY_TYPE. letParse logs the rendered query and hands it to the IndexManager.
 */
package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.index.IndexManager;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * Its aim is to find documents whose attributes contain the substring
 * defined as search string.
 * It holds a property <tt>m_searchString</tt> to it, which tells the actual
 * result searched for.
 * 
 *
 */
public class StringQuery extends ElementaryQuery
{
	
	private String m_searchString;

	
	private Logger m_logger = Logger.getLogger(
		getClass().getPackage().getName() + "#Query");
	
	private CategoryRestriction m_CategoryRestriction;

	
	public StringQuery(String searchString) {
		// Searches the CONTENT attribute in index type "text"; the single-URI path stores the
		// attribute in a one-element ordered set.
		this(searchString, AttributeURIs.CONTENT, "text");
	}
	
	/**
	 * An empty attributes collection is replaced by CONTENT in ElementaryQuery.
	 */
	public StringQuery(String searchString, Collection<URI> attributes, String indexType) {
		super(indexType, attributes, false, true);
		m_searchString = searchString;
	}

	public StringQuery(String searchString, URI attribute, String indexType) {
		super(indexType, attribute, false, true);
		m_searchString = searchString;
	}

	public StringQuery(String searchString, URI attribute) {
		this(searchString, attribute, "text");
	}
	
	

	/**
	 * @return m_searchString
	 */
	public String getSearchString() {
		return m_searchString;
	}
	
	

	public String toString() {
		StringBuffer buffer = new StringBuffer("('");
		
		buffer.append(m_searchString);
		buffer.append("' in {");
		for (Iterator<URI> iterator = getAttributes().iterator(); iterator
				.hasNext();) {
			URI attribute = iterator.next();
			buffer.append(attribute.toString());
			if (iterator.hasNext())
				buffer.append(",");			
		}
		buffer.append("}");
		
		// Inserting at offset 1 keeps the outer bracket in front: "foo" over attributes a and b
		// renders as "('foo' in {a,b})", and when inverted as "(NOT('foo' in {a,b}))".
		if (isInverted()) {
			// wrap everything after the opening bracket in NOT(...)
			buffer.insert(1, "NOT(");
			buffer.append(")");
		}
		buffer.append(")");
		return buffer.toString();
	}

	public Object letParse(IndexManager indexManager) {
		getLogger().finest("Query: " + this.toString() + " will be parsed.");

		return indexManager.parse(this);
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
