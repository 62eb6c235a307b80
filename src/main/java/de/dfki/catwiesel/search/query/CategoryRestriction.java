package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * A CategoryRestriction is used to restrict the search to certain categories.
 *
 */
public abstract class CategoryRestriction {

	/**
	 * Returns a set of uris one can restrict to,
	 * to get only the documents which belong to 
	 * certain categories.
	 * @param categoryManager 
	 * @return a set of uris one can restrict to
	 */
	protected abstract Set<URI> getRestrictionResult(CategoryManager categoryManager);
	
	/**
	 * Returns the result of this category restriction as
	 * a Query. (i.e. as String Queries contained in an OrQuery)
	 * @return the result of this category restriction as a Query.
	 */
	public Query getRestrictionAsQuery(CategoryManager categoryManager) {
		// get the restriction result
		Set<URI> uris = this.getRestrictionResult(categoryManager);
		// construct the query
		Set<Query> queries = new HashSet<Query>();
		// One StringQuery per URI, matching the URI text against the MY_URI attribute. The HashSet
		// decides subquery order. An empty set yields an ORQuery with no subqueries.
		for (URI uri : uris) {
			Query query = new StringQuery(uri.toString(), AttributeURIs.MY_URI);
			queries.add(query);
		}
		// create a OR-Query using these queries
		Query restrictionQuery = new ORQuery(queries);
		
		return restrictionQuery;
	}
	
	/**
	 * Returns the Query query with respect to the
	 * category restrictions, attached to the subqueries of
	 * query.
	 * @param query Query with category restriction
	 * @param categoryManager 
	 * @return query with category restriction
	 */
	public static Query getRestrictedQueryOf(Query query, CategoryManager categoryManager) {
		/*
		 * If query is not elementary, polish all subqueries
		 * with respect to their CategoryRestrictions.
		 */
		if (!query.isElementary()) {
			// The cast relies on every non-elementary query being a ComplexQuery. Subqueries are
			// restricted first, so each restriction here wraps an already restricted subtree.
			ComplexQuery complexQuery = (ComplexQuery) query;
			List<Query> subQueries = complexQuery.getSubQueries();
			// for each subquery of this composite, restrict it
			for (Query subQuery : subQueries) {
				Query restrictedQuery = getRestrictedQueryOf(subQuery, categoryManager);
				// This changes the list being iterated. replace only sets an element, which keeps
				// the list size.
				complexQuery.replace(subQuery, restrictedQuery);
			}
		}

		/*
		 * If necessary, restrict the query with respect to the category restriction
		 * of the query...
		 */
		CategoryRestriction categoryRestriction = query.getCategoryRestriction();
		if (categoryRestriction == null) {
			// if no category restriction exist, we can just return the original query
			return query;
		} 
		// there is a category restriction, thus we modify the original query by adding the restriction
		// so we get the restriction as a Query (i.e. an OR-Query of Documents)
		Query restrictionQuery = categoryRestriction.getRestrictionAsQuery(categoryManager);
		// merges the original query and the additional restriction using AND
		Query andQuery = new ANDQuery(query, restrictionQuery);
		// Callers must use the returned query. The original is wrapped, not changed, and keeps its
		// own restriction field. The new ANDQuery has none.
		return andQuery;
	}
	
}
