package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import org.ontoware.rdf2go.model.node.URI;

/**
 * A simple query is a <tt>Query</tt>, which's
 * information need is describable in a single
 * procedural way.
 * 
 *
 */
public abstract class ElementaryQuery implements Query {

	/**
	 * After the query has been send to the index system, the found documents
	 * are stored in this field. 
	 */
	private ResultList m_results;
	
	
	private String m_indexType;

	private Collection<URI> m_attributes;

	/**
	 * The boost is used to tell the
	 * search engine how important this
	 * query is compared to its sibling queries.
	 */
	protected double m_boost = 1d;


	/**
	 * Set only here or by setInvert. Subclasses print NOT in toString when it is true.
	 */
	private boolean m_invert;
	
	/**
	 * Every subclass constructor passes true. QueryBuilder.onlyCategories switches it off.
	 */
	private boolean m_excludeCategories;
	
	/**
	 * The attribute collection is kept, not copied, and a null collection fails at isEmpty. An
	 * empty one means only CONTENT is searched.
	 */
	public ElementaryQuery(String indexType, Collection<URI> attributes, boolean invert, boolean excludeCategories) {

		m_indexType = indexType;

		// without attributes the content is searched
		if (attributes.isEmpty()) {
			m_attributes = new LinkedList<URI>();
			m_attributes.add(AttributeURIs.CONTENT);
		} else
			m_attributes = attributes;
		
		m_invert = invert;
		m_excludeCategories = excludeCategories;
	}

	/**
	 * A single attribute goes into an insertion-ordered set, and subclass toString lists
	 * attributes in that order.
	 */
	public ElementaryQuery(String indexType, URI attribute, boolean invert, boolean excludeCategories) {

		m_indexType = indexType;

		m_attributes = new LinkedHashSet<URI>();
		m_attributes.add(attribute);

		m_invert = invert;
		m_excludeCategories = excludeCategories;
	}

	
	/**
	 * @return true.
	 */
	public boolean isElementary() {
		return true;
	}


	public String getIndexType() {
		return m_indexType;
	}

	public boolean isUniform() {
		// since only one parameter is used, there can be only one index type,
		// otherwise it would be a complex query
		return true;
	}


	/**
	 * if true, this becomes a NOT query
	 */
	public boolean isInverted() {
		return m_invert;
	}

	/**
	 * Updates m_results.
	 * @param results new value of <tt>m_results</tt>
	 */
	public void setResults(ResultList results) {
		m_results = results;
	}

	/**
	 * @return <tt>m_results</tt>
	 */
	public ResultList getResults() {
		return m_results;
	}	

	public void setInvert(boolean invert) {
		m_invert = invert;
	}

	public boolean categoriesExcluded() {
		return m_excludeCategories;
	}



	public void setExcludeCategories(boolean excludeCategories) {
		this.m_excludeCategories = excludeCategories;
	}

	public Collection<URI> getAttributes() {
		return m_attributes;
	}


	public double getBoost() {
		return m_boost;
	}

	public void setBoost(double boost) {
		m_boost = boost;
	}


}
