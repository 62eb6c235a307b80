package de.dfki.catwiesel.search.query;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;

import java.util.HashSet;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * A CategoryRestriction for a collection of Categories.
 *
 */
public class MultipleCategoryRestriction extends CategoryRestriction {

	/**
	 * Held as given. QueryBuilder passes a fresh HashSet.
	 */
	private Set<Category> m_categories;
	boolean m_includeUnderlyingDocuments;
	
	/**
	 * Creates a new CategoryRestriction, using the given categories.
	 * @param categories
	 * @param includeUnderlyingDocuments 
	 */
	public MultipleCategoryRestriction(Set<Category> categories, boolean includeUnderlyingDocuments) {
		m_categories = categories;
		m_includeUnderlyingDocuments = includeUnderlyingDocuments;
	}
	
	/**
	 * URIs are collected in a set, so a document in several categories appears once. No categories
	 * yield an empty set.
	 */
	@Override
	protected Set<URI> getRestrictionResult(CategoryManager categoryManager) {
		// create a set of document URIs...
		Set<URI> documentUris = new HashSet<URI>();
		// for each category
		for (Category category : m_categories) {
			// get the documents, and the underlying documents if requested
			Set<Document> documents = null;
			// The flag chooses between all underlying documents and the category's own documents.
			if (m_includeUnderlyingDocuments)
				documents = categoryManager.getAllUnderlyingDocuments(category.getURI());
			else
				documents = categoryManager.getDocuments(category.getURI());
			// add the URIs of these documents to the set
			for (Document document : documents) {
				documentUris.add(document.getURI());
			}
		}
		return documentUris;
	}

}
