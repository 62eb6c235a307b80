package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.index.IndexManager;
import de.dfki.catwiesel.util.ResultList;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ORQuery extends ComplexQuery {
	
	private List<Query> m_queries;

	
	private ResultList m_results;
	
	private CategoryRestriction m_CategoryRestriction;

	
	public ORQuery(Query q1, Query q2) {
		m_queries = new LinkedList<Query>();
		m_queries.add(q1);
		m_queries.add(q2);
	}



	public ORQuery(Collection<Query> queries) {
		m_queries = new LinkedList<Query>(queries);
	}



	@Override
	public List<Query> getSubQueries() {
		return m_queries;
	}

	

	public String toString() {
		StringBuffer buffer = new StringBuffer("(");
		
		Iterator<Query> iterator = m_queries.iterator();
		while (iterator.hasNext()) {
			Query element = iterator.next();
			buffer.append(element);
			if (iterator.hasNext())
				buffer.append(" OR ");
		}
		buffer.append(")");
		return buffer.toString();
	}


	
	/**
	 * Returns the IndexType of the subqueries,
	 * if all share the same.
	 * @return the IndexType of the subqueries,
	 *  if all share the same.
	 */
	public String getIndexType() {
		Iterator<Query> iterator = m_queries.iterator();
		String indexType = null, tmp;
		Query element;
		
		while (iterator.hasNext()) {
			element = iterator.next();
			tmp = element.getIndexType();
			// a subquery of mixed types makes this query mixed as well
			if (tmp == null)
				return null;
			if (indexType == null)
				indexType = tmp;
			else
				if (!indexType.equals(tmp))
					//not uniform
					return null;
		}
		return indexType;
	}

	/**
	 * Returns the union of the ResultLists
	 * of all subqueries.
	 * @return ResultList
	 * @see de.dfki.catwiesel.util.ResultList#getUnion
	 */
	public ResultList getResults() {
		if (m_results == null) {
            ResultList resultList = null;
            Iterator<Query> iterator = m_queries.iterator();
    
            while (iterator.hasNext()) {
                Query element = iterator.next();
                if (resultList == null)
                    resultList = element.getResults();
                else
                    resultList = ResultList.getUnion(
                            resultList, element.getResults());
            }
            return resultList;
		}
		else
			return m_results;

	}

	
	
	public void setResults(ResultList results) {
		m_results = results;
	}



	public Object letParse(IndexManager indexManager) {
		return indexManager.parse(this);
	}



	@Override
	public void replace(Query subQuery, Query with) {
		int index = m_queries.indexOf(subQuery);
		if (index < 0)
			return;
		m_queries.set(index, with);
	}
	
	
	/**
	 * A ORQuery with under 2 subqueries is alway
	 * uniform, otherwise it depends on its subqueries.
	 */
	public boolean isUniform() {
	    if (m_queries.size() < 2)
	        return true;
	    else
	    	return super.isUniform();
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
