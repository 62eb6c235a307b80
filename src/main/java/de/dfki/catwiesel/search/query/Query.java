package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.index.IndexManager;
import de.dfki.catwiesel.util.ResultList;

/**
 * Query defines a search request at the Catwiesel engine, holds the
 * the results and offers methods for querying the
 * index system <tt>letParse(IndexManager)</tt>, to determine the type of this
 * query <tt>isElementary()</tt>, what text <tt>toString()</tt> and if 
 * it is uniform <tt>isUniform()</tt>.
 * 
 *
 */
public interface Query {

	/**
	 * Determines if this query is and atomic one, without subqueries
	 * or not. If the query is an ElementaryQuery, it is surely atomic.
	 * @return true, if the Query is atomic, false otherwise.
	 */
    boolean isElementary();

    /**
     * Returns a human readable String, describing 
     * the information need of this Query.
     * @return a human readable String, describing 
     * the information need of this Query.
     */
    String toString();

    /**
     * Returns the index type, the query can be
     * searched over, or null if not all subqueries
     * can be searched over the same type of index.
     * If the query is elementary, the index type should
     * be not-null.
     * @return The index type, this query gets
     * its result from.
     */
    String getIndexType();

    /**
     * Returns true if the Query, when it will be parsed, returns only
     * document from the same indexType. 
     * @return true if the Query, when it will be parsed, returns only
     * document from the same indexType.
     */
    boolean isUniform();

    /**
     * Returns the search result of this query. 
     * If the results havent been setted, it may return <tt>null</tt>.
     * @return ResultList from searching this query.
     */
    ResultList getResults();

    /**
     * Sets the search result of this query to newResults.
     * @param newResults property setted
     */
    void setResults(ResultList newResults);

    /**
     * Provides the way for the query to tell
     * the given index to parse it, since only
     * the second knows how to search over it.
     * @param indexManager index manager for parsing this query
     * @return the parsed query as object
     */
    Object letParse(IndexManager indexManager);
    
    /**
     * Sets the category restriction.
     * 
     * @param restriction the new category restriction
     */
    void setCategoryRestriction(CategoryRestriction restriction);
   
    /**
     * Returns this queries category restriction.
     */
    CategoryRestriction getCategoryRestriction();
}
