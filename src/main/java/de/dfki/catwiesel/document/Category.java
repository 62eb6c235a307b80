package de.dfki.catwiesel.document;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.LinkedHashSet;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * <p>
 * Class which represents a category.
 * </p>
 */
public class Category extends Document {

    /**
     * Supplies the generated URIs for subcategories and documents created without an explicit URI.
     */
    private ImporterHelper m_importerHelper;

    /**
     * <p>
     * Creates an instance of Category for operating on a category in the
     * categorymanager.
     * </p>
     * 
     * @param uri
     *            The URI of the category.
     * @param categoryManager
     *            The CategoryManager of this DocumentBase
     * @param documentFactory
     *            The DocumentFactory used for creating documents within this
     *            category.
     * @param importerHelper
     *            The ImporterHelper used for creating URIs for documents within
     *            this category.
     */
    protected Category(URI uri, CategoryManager categoryManager,
            DocumentFactory documentFactory, ImporterHelper importerHelper) {
        super(uri, categoryManager, documentFactory);
        m_importerHelper = importerHelper;
    }

    /**
     * <p>
     * Returns the name of the category.
     * </p>
     * 
     * @return The category name.
     */
    public String getName() {
        return (String) getValue(AttributeURIs.CATEGORY_NAME);
    }

    /**
     * <p>
     * Returns a set of directly contained Documents (no Documents contained in
     * sub categories are returned!)
     * </p>
     * 
     * @return Set of Documents which are direct children of the current
     *         Category.
     */
    public Set<Document> getDocuments() {
        getLogger().finest(
                "returning all documents in " + this);
        // Returns direct children only. Use getAllUnderlyingDocuments for the whole subtree.
        return m_categoryManager.getDocuments(m_uri);
    }

    /**
     * <p>
     * Returns all Documents which are in the current Category (including the
     * Documents in all subcategories).
     * </p>
     * 
     * @return Documents which are in this category and all its subcategories.
     */
    public Set<Document> getAllUnderlyingDocuments() {
        getLogger().finest(
                "returning underlying documents of " + this);
        return m_categoryManager.getAllUnderlyingDocuments(m_uri);
    }

    /**
     * <p>
     * Returns number of all Documents which are in the current Category
     * (including the Documents in all subcategories).
     * </p>
     * 
     * @return number of documents in this category and all its subcategories.
     */
    public int getChildDocumentCount() {
        getLogger().finest(
                "returning number of underlying documents of " + this);
        return m_categoryManager.getChildDocumentCount(m_uri);
    }

    /**
     * <p>
     * Returns the number of direct child-categories.
     * </p>
     * 
     * @return number of directly underneath, not the number of all
     *         subcategories!
     */
    public int getSubCategoryCount() {
        getLogger().finest(
                "returning number of underlying documents of " + this);
        // Counts direct child categories only, not deeper levels.
        return m_categoryManager.getChildCategoryCount(m_uri);
    }

    /**
     * <p>
     * Returns a set of Categories which are direct children of the current
     * Category. To get all contained Categories use
     * getAllUnderlyingCategories()
     * </p>
     * 
     * @return Set of all Categories directly underneath the current Category.
     */
    public Set<Category> getSubCategories() {
        getLogger().finest(
                "returning all subcategories of " + this);
        return m_categoryManager.getSubCategories(m_uri);
    }

    /**
     * <p>
     * Returns a set of Categories which are contained in the current category
     * (all sub & subsubcategories & co. are returned)
     * </p>
     * 
     * @return Set of all Categories underneath the current Category.
     */
    public Set<Category> getAllUnderlyingCategories() {
        getLogger().finest(
                "returning all underlying categories of " + this);
        return m_categoryManager.getAllUnderlyingCategories(m_uri);
    }

    /**
     * <p>
     * Deletes the category.
     * </p>
     */
    @Override
    public void delete() {
        // Behaves exactly like Document.delete, which deletes this URI through the index manager
        // queue.
        super.delete();
    }

    /**
     * <p>
     * Adds the Document with the specified URI to the current Category.
     * </p>
     * 
     * @param documentUri
     *            URI of the Document to add.
     * @return true if the document was successfully added.
     */
    public boolean add(URI documentUri) {
        getLogger().fine(
                "adding document " + documentUri + " to cagegory " + this);
        return m_categoryManager.add(m_uri, documentUri);
    }

    /**
     * <p>
     * Adds all Documents and Subcategories of the already existing category
     * which is referenced by sourceCategoryUri to itself (the current
     * category).
     * </p>
     * 
     * @param sourceCategoryUri
     *            URI of the Category, which provides the Documents to add to the
     *            current Category.
     */
    public void addAll(URI sourceCategoryUri) {
        getLogger().fine(
                "adding all documents and categories of category " + sourceCategoryUri + " to catgegory " + this);
        // getCategory throws DocumentFactoryException if sourceCategoryUri is not a category.
        Category category = m_documentFactory.getCategory(sourceCategoryUri);
        Set<Document> documents = category.getDocuments();
        Set<Category> subCategories = category.getSubCategories();

        // add already existing documents and category references to the
        // category.
        Set<URI> uris = new LinkedHashSet<URI>();
        for (Document currentDocument : documents) {
            uris.add(currentDocument.getURI());
        }
        for (Category currentCategory : subCategories) {
            uris.add(currentCategory.getURI());
        }

        // Subcategories are added as references by URI; they are not copied.
        m_categoryManager.addAll(m_uri, uris);

    }

    /**
     * <p>
     * Adds a new Category as a sub-category to the current Category.
     * </p>
     * 
     * @param name
     *            The name of the new category.
     * @return Returns the added category.
     */
    public Category addNewCategory(String name) {
        // The URI is generated by the ImporterHelper, so callers cannot choose it here.
        return addNewCategory(name, m_importerHelper.createURI());
    }

    /**
     * <p>
     * Adds a new Category as a sub-category to the current Category. The URI of
     * the new category is set to the given URI.
     * </p>
     * 
     * @param name
     *            The name of the new category.
     * @param uri
     *            The URI of the new category
     * @return Returns the added category.
     */
    public Category addNewCategory(String name, URI uri) {
        getLogger().fine(
                "creating new category with URI '" + uri + "' and adding it to category " + this);
        // The map starts with no pairs. It gets the name and the parent link, which is stored
        // under the "structure" index type.
        AllTypesMultiValueMap allTypesMap = AllTypesMultiValueMap.createForCategory(
                uri, AllTypesMultiValueMap.EMPTY_COLLECTION_OF_PAIRS
                        .iterator(), false);
        allTypesMap.add(AttributeURIs.CATEGORY_NAME, name);
        allTypesMap.add("structure", AttributeURIs.PARENT_URI,
                m_uri);

        // The insert goes through the queue. getCategory then throws DocumentFactoryException
        // unless the category manager already reports uri as a category.
        m_indexManagerQueue.insert(allTypesMap);
        return m_documentFactory.getCategory(uri);
    }

    /**
     * <p>
     * Adds a new document with the given content to this Category.
     * </p>
     * 
     * @param content
     *            The content of the new document.
     * @return a handle for the created Document
     */
    public Document addNewDocument(String content) {
        // The URI is generated by the ImporterHelper.
        return addNewDocument(content, m_importerHelper.createURI());
    }

    /**
     * <p>
     * Adds a new document with the given content and the given URI to this
     * Category.
     * </p>
     * 
     * @param content
     *            The content of the new document.
     * @param uri
     *            The URI of the new document
     * @return a handle for the created Document
     */
    public Document addNewDocument(String content, URI uri) {
        getLogger().fine(
                "creating new document and adding it to category " + this);
        AllTypesMultiValueMap map = AllTypesMultiValueMap.createForDocument(uri,
                AllTypesMultiValueMap.EMPTY_COLLECTION_OF_PAIRS.iterator(),
                false);
        map.add(AttributeURIs.CONTENT, content);
        // The parent link goes under the "structure" index type, the same as for new categories.
        map.add("structure", AttributeURIs.PARENT_URI, m_uri);
        m_indexManagerQueue.insert(map);

        // getDocument does not check that the URI exists, so this always returns a handle while a
        // category manager is set.
        return m_documentFactory.getDocument(uri);
    }

    /**
     * <p>
     * Removes the existing sub-category with the given <code>uri</code> from
     * the current Category.
     * </p>
     * 
     * @param uri
     *            The URI of the category.
     * @return true if the category was successfully removed.
     */
    public boolean removeSubCategory(URI uri) {
        getLogger().fine(
                "removing category " + uri + "from category " + this);
        // removeSubCategory and removeDocument make the same call; only the logging differs.
        return m_categoryManager.remove(m_uri, uri);
    }

    /**
     * <p>
     * Removes a direct child-document with the given URI from this category.
     * </p>
     * 
     * @param uri
     *            The URI of the document to remove.
     * @return true if the document was successfully removed from this category.
     */
    public boolean removeDocument(URI uri) {
        getLogger().fine(
                "removing document " + uri + "from category " + this);
        return m_categoryManager.remove(m_uri, uri);
    }

    /**
     * Returns the name of this category or, if it is not available, the URI.
     */
    @Override
    public String toString() {
        try {
            // A category with more than one name value makes getValue throw IndexManagerException.
            // It is caught so that toString falls back to the URI.
            String name = (String) getValue(AttributeURIs.CATEGORY_NAME);
            if (name != null) {
                return name;
            }
            return m_uri.toString();
        } catch (IndexManagerException e) {
            return m_uri.toString();
        }
    }
}
