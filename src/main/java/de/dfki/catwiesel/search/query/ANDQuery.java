package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.index.IndexManager;
import de.dfki.catwiesel.util.ResultList;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Conjunction of subqueries. Results are the intersection of the subqueries' results. The category
 * restriction is only stored here and is applied by CategoryRestriction.getRestrictedQueryOf.
 */
public class ANDQuery extends ComplexQuery {

    private List<Query> m_queries;

    private ResultList m_results;

    private CategoryRestriction m_CategoryRestriction;



    public ANDQuery(Query q1, Query q2) {
        m_queries = new LinkedList<Query>();
        m_queries.add(q1);
        m_queries.add(q2);
    }



    /**
     * The collection is copied into a new list, so later changes to the argument do not reach this
     * query. An empty collection gives an AND with no subqueries.
     */
    public ANDQuery(Collection<Query> queries) {
        m_queries = new LinkedList<Query>(queries);
    }



    @Override
    public List<Query> getSubQueries() {
        // This is the live list, so changes through it, as replace makes, alter this query.
        return m_queries;
    }



    public String toString() {
        StringBuffer buffer = new StringBuffer("(");

        Iterator<Query> iterator = m_queries.iterator();
        while (iterator.hasNext()) {
            Query element = iterator.next();
            buffer.append(element);
            if (iterator.hasNext())
                buffer.append(" AND ");
        }
        buffer.append(")");
        return buffer.toString();
    }



    /**
     * Returns the IndexType of the subqueries,
     * if all share the same.
     * Null if this ANDQuery is not uniform.
     * @return the IndexType of the subqueries,
     *  if all share the same.
     */
    public String getIndexType() {
        Iterator<Query> iterator = m_queries.iterator();
        String indexType = null, tmp;
        Query element;

        // A subquery without an index type (one of mixed types) makes this query mixed as well.
        // With no subqueries the result is null.
        while (iterator.hasNext()) {
            element = iterator.next();
            tmp = element.getIndexType();
            if (tmp == null)
                return null;
            if (indexType == null)
                indexType = tmp;
            else if (!indexType.equals(tmp))
                //not uniform
                return null;
        }
        return indexType;
    }



    /**
     * Returns the intersection of the ResultLists
     * of all subqueries.
     * @return ResultList
     * @see de.dfki.catwiesel.util.ResultList#getIntersection
     */
    public ResultList getResults() {
        // A list given to setResults takes precedence. Otherwise the intersection is folded left
        // to right. One subquery's list is returned as is, and no subqueries give null.
        if (m_results == null) {
            ResultList resultList = null;
            Iterator<Query> iterator = m_queries.iterator();
    
            while (iterator.hasNext()) {
                Query element = iterator.next();
                if (resultList == null)
                    resultList = element.getResults();
                else
                    resultList = ResultList.getIntersection(
                            resultList, element.getResults());
            }
            return resultList;
        }
        // else return cached result
        return m_results;

    }



    public void setResults(ResultList results) {
        m_results = results;
    }



    public Object letParse(IndexManager indexManager) {
        return indexManager.parse(this);
    }



    /**
     * A ANDQuery with under 2 subqueries is alway
     * uniform, otherwise it depends on its subqueries.
     */
    public boolean isUniform() {
        // Zero or one subquery counts as uniform even though getIndexType may then return null.
        if (m_queries.size() < 2)
            return true;
        else
        	return super.isUniform();
    }



    @Override
    public void replace(Query subQuery, Query with) {
        // Only the first subquery equal to subQuery is replaced. set keeps the list size, so
        // callers iterating getSubQueries may call this.
        int index = m_queries.indexOf(subQuery);
        if (index < 0)
            return;
        m_queries.set(index, with);
    }



	@Override
	public CategoryRestriction getCategoryRestriction() {
		return m_CategoryRestriction;
	}







	@Override
	public void setCategoryRestriction(CategoryRestriction restriction) {
		m_CategoryRestriction = restriction;
		
	}

}
