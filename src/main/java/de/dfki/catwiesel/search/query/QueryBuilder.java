package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * QueryBuilder offers some static helping methods for generating
 * complex queries, based on given queries.
 * 
 *
 */
public class QueryBuilder {

	/**
	 * The name matches the loggers of the query classes in this package, so Logger.getLogger hands
	 * them all one shared logger.
	 */
	private static Logger m_logger = Logger.getLogger(
			QueryBuilder.class.getPackage().getName() + "#Query"
	);
	
	/**
	 * Shorthand for <tt>restrictToCategories</tt> with a single category.
	 * @param query the query to be restricted
	 * @param category the category which restricts the query
	 * @param includeUnderlyingCategories
	 * @return a query which is restricted to the given category
	 */
	public static Query restrictToCategory(Query query, Category category,
			boolean includeUnderlyingCategories) {
		getLogger().fine("restricting query " + query + 
				"to category " + category);

		List<Category> categories = new LinkedList<Category>();
		categories.add(category);

		return restrictToCategories(query, categories, includeUnderlyingCategories);
	}
	
	/**
	 * Returns a query which is restricted to the given categories
	 * @param query the query to be restricted
	 * @param categories the categories to restrict on
	 * @param includeUnderlyingCategories
	 * @return a query which is restricted to the given categories
	 */
	public static Query restrictToCategories(Query query, 
			Collection<Category> categories, boolean includeUnderlyingCategories) {
		// The query itself is changed and returned, and any earlier restriction on it is replaced.
		// The categories are copied into a HashSet, dropping duplicates by Category equality.
		getLogger().fine("restricting query " + query + 
				"to categories " + categories);
		// generate the category restriction
		CategoryRestriction restriction = new MultipleCategoryRestriction(
				new HashSet<Category>(categories), 
				includeUnderlyingCategories);
		// set this category restriction to the query
		query.setCategoryRestriction(restriction);
		return query;
	}	
	
  /**
   * Restricts the query so that only categories will be found.
   * @param query the query to be restricted
   * @return a query which only delivers categories
   */
  public static Query onlyCategories(Query query) {
  	getLogger().fine(
		"restricting query "+query+"so that only categories will be found");
  	
  	// categories should be included in results
  	if (query.isElementary())
  		disableCategoryExclusion((ElementaryQuery)query);
  	else	
  		disableCategoryExclusion((ComplexQuery)query);  		
  	
  	// Matches "category" in ENTRY_TYPE. Its own exclusion must be turned off too, since the
  	// constructor turns it on.
  	StringQuery categoryQuery = new StringQuery("category", AttributeURIs.ENTRY_TYPE);
  	categoryQuery.setExcludeCategories(false);
  	ANDQuery andQuery = new ANDQuery(query, categoryQuery);
  	return andQuery;
  }
  
  
	/*
	 * Descends trough query and disables category exclusion
	 * on all elementary queries
	 */
	private static void disableCategoryExclusion(ComplexQuery query) {
		// Recurses through nested complex queries and modifies the given tree in place.
		List<Query> subqueries = query.getSubQueries();
		for (Iterator<Query> iterator = subqueries.iterator(); iterator
				.hasNext();) {
			Query subQuery = iterator.next();
			if (subQuery.isElementary())
				disableCategoryExclusion((ElementaryQuery)subQuery);
			else
				disableCategoryExclusion((ComplexQuery)subQuery);			
		}
	}
  
	private static void disableCategoryExclusion(ElementaryQuery query) {
		query.setExcludeCategories(false);		
	}
  
	/**
	 * Makes a new query with old one and the given document as positive feedback.
	 * @param query old query
	 * @param feedback document which positive similarity is added
	 * @return a enhanced query.
	 */
	public static Query withPositiveFeedback(Query query, Document feedback) {
		getLogger().fine(
				"adding document " + feedback + 
				" as positive feedback to query " + query);

		// Wrapped in a list to reuse the collection overload.
		List<Document> feedbackList = new LinkedList<Document>();
		feedbackList.add(feedback);

		return withPositiveFeedback(query, feedbackList);
	}

	/**
	 * Makes a new query with old one and the given collection of documents as positive feedback.
	 * @param query old query
	 * @param feedback documents which positive similarity is added
	 * @return a enhanced query.
	 */
	public static Query withPositiveFeedback(
			Query query, Collection<Document> feedback) {
		getLogger().fine(
				"adding documents " + feedback + 
				" as positive feedback to query " + query);

		// One SimilarityQuery per document, ORed together, so matching any feedback document
		// suffices. Empty feedback gives an OR with no subqueries.
		List<Query> simQueries = new LinkedList<Query>();
		for (Iterator<Document> iterator = feedback.iterator(); iterator
		.hasNext();) {
			Document document = iterator.next();
			simQueries.add(new SimilarityQuery(document));
		}
		ORQuery orQuery = new ORQuery(simQueries);
		// The original query is not copied. It becomes a subquery of the new AND.
		ANDQuery andQuery = new ANDQuery(query, orQuery);
		return andQuery;
	}


	/**
	 * Makes a new query with old one and the given document as negative feedback.
	 * @param query old query
	 * @param feedback document which negativ similarity is added
	 * @return a enhanced query.
	 */
	public static Query withNegativeFeedback(Query query, Document feedback) {
		getLogger().fine(
				"adding document " + feedback + 
				" as negative feedback to query " + query);

		List<Document> feedbackList = new LinkedList<Document>();
		feedbackList.add(feedback);

		return withNegativeFeedback(query, feedbackList);

	}

	/**
	 * Makes a new query with old one and the given collection of documents as negative feedback.
	 * @param query old query
	 * @param feedback documents which negative similarity is added
	 * @return a enhanced query.
	 */
	public static Query withNegativeFeedback(Query query, Collection<Document> feedback) {
		getLogger().fine(
				"adding documents " + feedback + 
				" as negative feedback to query " + query);

		// negative feedback as similarity query
		List<Query> simQueries = new LinkedList<Query>();
		for (Iterator<Document> iterator = feedback.iterator(); iterator
		.hasNext();) {
			Document document = iterator.next();
			SimilarityQuery similarityQuery = new SimilarityQuery(document);
			// Each negative query is inverted and all are ANDed, so a result must be dissimilar to
			// every feedback document.
			similarityQuery.setInvert(true);	
			simQueries.add(similarityQuery);
		}
		ANDQuery simQuery = new ANDQuery(simQueries);
		
		// filter original query using negative feedback
		ANDQuery andQuery = new ANDQuery(query, simQuery);
		return andQuery;
	}
	
	public static Logger getLogger() {
		return m_logger;
	}

}
