package de.dfki.catwiesel.categorymanager;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.document.DocumentFactory;
import de.dfki.catwiesel.index.MultiValueMap;

import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * The category searcher divides by getChildDocumentCount and getChildCategoryCount, so their
 * values shape every proposal rating.
 */
public interface CategoryManager
{
    public Set<Category> getRootCategories();

    public void delete( URI resourceUri );

    public boolean add( URI resourceUri, URI categoryUri );

    public void addAll( URI categoryUri, Set<URI> resources );

    public boolean remove( URI resourceUri, URI categoryUri );

    boolean move( URI resourceUri, URI oldCategoryUri, URI newCategoryUri );

    public void notifyNewDocument( URI docUri, String documentContent );

    /**
     * Gets parents of a category.
     * 
     * @param categoryUri
     *            The category URI.
     * @return The parent categories.
     */
    public Set<Category> getParentCategories( URI categoryUri );

    /**
     * Returns all resources with a particular category URI.
     * 
     * @param categoryUri
     *            The category URI.
     * @return Set of documents that fall into this category.
     */
    public Set<Document> getDocuments( URI categoryUri );

    /**
     * Returns all sub-categories for a given category URI.
     * 
     * @param categoryUri
     *            URI of a category.
     * @return A set of sub categories of the category associated with the URI.
     */
    public Set<Category> getSubCategories( URI categoryUri );

    public Set<Category> getAllUnderlyingCategories( URI categoryUri );

    public Set<Document> getAllUnderlyingDocuments( URI categoryUri );

    public boolean isCategory( URI categoryUri );

    public boolean exists( URI resourceUri );

    /**
     * Used as divisor of the success factor. A result of 0 or less makes the searcher fall back to
     * 0.5.
     */
    public int getChildDocumentCount( URI categoryUri );

    /**
     * Used directly as divisor of the child similarity rate for grandparent proposals.
     */
    public int getChildCategoryCount( URI categoryUri );

    void setDocumentFactory( DocumentFactory documentFactory );

    /**
     * Indicates that the associated category manager can be closed.
     */
    public void close();

    /*
     * This deletes the category structure from the index and reinitializes it.
     */
    public void deleteCategoryStructureAndReinitialize();

    /**
     * This can be used internally to directly insert values to the index.
     */
    public void insert( MultiValueMap map );

    /**
     * Can be used to get a identifier to compare to the identifier stored at the index.
     */
    String getUniqueIdOfIndex();
}
