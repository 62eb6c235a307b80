package de.dfki.catwiesel.search.query;

import java.util.List;

/**
 * A complexQuery is composed of (sub-)queries.
 * 
 *
 */
public abstract class ComplexQuery implements Query {

    /**
     * ElementaryQueries are not complex.
     * @return false.
     */
    public boolean isElementary() {
        // Fixed false. CategoryRestriction and QueryBuilder cast to ComplexQuery based on this.
        return false;
    }

    /**
     * If the index type of the composition of more than one
     * subqueries is derivable, the <tt>ComplexQuery</tt>
     * is uniform.
     * Works for: ANDQuery, ORQuery.
     */
    public boolean isUniform() {
        // True exactly when getIndexType finds a common non-null type.
        if (getIndexType() != null)
            return true;
        else
            return false;
    }

    /**
     * Returns the subqueries of this ComplexQuery.
     * @return the subqueries of this ComplexQuery.
     */
    public abstract List<Query> getSubQueries();

    /**
     * Replaces subquery with with.
     * If the subquery does not appear in the list
     * of the subqueries of this class (by using equals),
     * nothing is done.
     * @param subQuery the query to replace
     * @param with the new subquery
     */
    public abstract void replace(Query subQuery, Query with);
    
    /**
     * Returns null if the complex query is not uniform.
     */
    public abstract String getIndexType();
}
