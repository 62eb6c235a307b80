package de.dfki.catwiesel.document;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.util.Path;
import de.dfki.catwiesel.util.RankedItem;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * <p>
 * This is a class for convenient access to a single Document contained in the
 * IndexManager. The Document itself is not represented by this class but only
 * provides methods for modifying and reading the attached data and metadata.
 *
 */
public class Document {
    
    /**
     * This handle holds no document data. Every read and write goes through the shared queue,
     * keyed by m_uri.
     */
    protected IndexManagerQueue m_indexManagerQueue;

    protected CategoryManager m_categoryManager;
    
    protected DocumentFactory m_documentFactory;

    protected URI m_uri;
    
    protected static Logger m_logger;
    
    static {
    	// DocumentFactory builds the same logger name, so both classes share one Logger instance,
    	// and so does every Category.
    	m_logger = Logger.getLogger(Document.class.getPackage().getName()+"#Document");
    }

    /**
     * <p>
     * Constructs an instance of Document for operating on a document in the
     * IndexManager.
     * </p>
     *
     * @param uri The URI of the document to manage.
     * @param categoryManager The CategoryManager of this DocumentBase
     * @param documentFactory The DocumentFactory used for creating documents
     *            within this category.
     */
    protected Document(URI uri, CategoryManager categoryManager,
            DocumentFactory documentFactory) {
        m_uri = uri;
        // The queue is the shared instance, not a parameter, so all documents write to the same
        // queue.
        m_indexManagerQueue = IndexManagerQueue.getInstance();
        m_categoryManager = categoryManager;
        m_documentFactory = documentFactory;
    }

    /**
     * <p>
     * Returns the URI of the document.
     * </p>
     *
     * @return The document URI.
     */
    public URI getURI() {
        return m_uri;
    }

    /**
     * <p>
     * Returns all categories in which this document is contained.
     * </p>
     *
     * @return The parent categories of this document.
     */
    public Set<Category> getParentCategories() {
        getLogger().finer(
                "returning parent categories of document " + this);
        return m_categoryManager.getParentCategories(m_uri);
    }

    /**
     * <p>
     * Returns the source of the document, or null if no source is stored.
     * </p>
     *
     * @return URL of the document or null.
     */
    public String getSource() {
        // If several sources are stored, the first one in set iteration order is returned and no
        // exception is thrown, unlike getValue.
        Set<Object> values = m_indexManagerQueue.getValues(m_uri, AttributeURIs.SOURCE);
        if (!values.isEmpty()) { 
            Iterator<Object> valueIterator = values.iterator();
            return (String) valueIterator.next();
        }

        return null;
    }

    /**
     * <p>
     * Returns the multi value attribute.
     * </p>
     *
     * @param attribute A URI identifying the attribute.
     * @return a set of all values yielded by the specified attribute, maybe 0,
     *         1 or more than one element.
     */
    public Set<Object> getValues(URI attribute) {
        getLogger().finest(
                "returning values of attribute " + attribute + 
                " from document " + this);
        // May return an empty set when the attribute has no values.
        return m_indexManagerQueue.getValues(m_uri, attribute);
    }

    /**
     * <p>
     * Returns the value of the single value attribute. If it is absent, null is
     * returned. If more than one value is available an IndexManagerException is
     * thrown.
     * </p>
     *
     * @param attribute The URI of the single value attribute.
     * @return The value of the given attribute.
     */
    public Object getValue(URI attribute) {
        getLogger().finest(
                "returning value of attribute " + attribute + " from document " +
                m_uri);

        // Returns null both when the attribute is absent and when its only value is null.
        Object toReturn = null;
        Set<Object> allValues = m_indexManagerQueue.getValues(m_uri, attribute);

        if (allValues.size() > 1) {
            // IndexManagerException is thrown without being declared, so callers are not forced to
            // catch it.
            throw new IndexManagerException("Single value attribute "
                    + attribute + " had more than one value");
        } else if (allValues.size() == 1) {
            Iterator<Object> iterator = allValues.iterator();
            toReturn = iterator.next();
        } // else attribute was empty

        return toReturn;
    }

    /**
     * <p>
     * Adds an attribute to the current document.
     * </p>
     *
     * @param attribute The URI of the attribute.
     * @param value The value to set.
     * @param indexType The index type of the value.
     * @return true if the attribute was added successfully.
     */
    public boolean addAttribute(URI attribute, Object value, String indexType) {
        getLogger().fine(
                "adding value " + value + " to attribute " + attribute + " in document "
                + this);
        return m_indexManagerQueue.addAttribute(m_uri, attribute, value, indexType);
    }
    
    /**
     * <p>
     * Convenience methods. Like {@link Document#addAttribute(URI, Object, String)} but 
     * with the "text" index type.
     * </p>
     * 
     * @param attribute the URI of the attribute, for which we add a value.
     * @param value the value of the attribute that is supposed to be indexed.
     * @return true iff the value could be added.
     * 
     * @see Document#addAttribute(URI, Object, String)
     */
    public boolean addAttribute(URI attribute, Object value) {
        // The "text" index type is the default used by all the shorter overloads in this class.
        return addAttribute(attribute, value, "text");
    }

    /**
     * <p>
     * Removes the value from the given attribute in the document.
     * </p>
     *
     * @param attribute The URI of the attribute.
     * @param value The value to delete.
     * @param indexType The index type of the value.
     * @return true if the value was deleted.
     */
    public boolean removeAttributeValue(URI attribute, Object value, String indexType) {
        getLogger().fine(
                "removing value " + value + " from attribute " + attribute + 
                " in document " + this);
        return m_indexManagerQueue.removeAttributeValue(m_uri, attribute, value, indexType);
    }

    /**
     * Convenience method. Like {@link Document#removeAttributeValue(URI, Object, String)} but 
     * with the "text" index type.
     * 
     * @param attribute the URI of the attribute, from which we remove a value.
     * @param value the value of the attribute that is supposed to be removed.
     * @return true iff the value could be removed.
     * 
     * @see Document#removeAttributeValue(URI, Object, String)
     */
    public boolean removeAttributeValue(URI attribute, Object value) {
        return removeAttributeValue(attribute, value, "text");
    }
    
    /**
     * <p>
     * Removes an entire attribute and all values linked to this attribute.
     * </p>
     *
     * @param attribute The attribute URI.
     * @param indexType The index type, in which the value is stored.
     * @return true if the attribute was deleted.
     */
    public boolean removeAttribute(URI attribute, String indexType) {
        getLogger().fine(
                "removing attribute " + attribute + " from document " + this);
        return m_indexManagerQueue.removeAttribute(m_uri, attribute, indexType);
    }
    
    /**
     * Convenience method. Like {@link Document#removeAttribute(URI, String)} but 
     * with the "text" index type.
     * 
     * @param attribute the URI of the attribute that should be removed.
     * @return true iff the attribute could be removed.
     * 
     * @see Document#removeAttribute(URI, String)
     */
    public boolean removeAttribute(URI attribute) {
        return removeAttribute(attribute, "text");
    }

    /**
     * <p>
     * Returns the URIs of all attributes stored for this document.
     * </p>
     *
     * @return Uris of stored attributes.
     */
    public Set<URI> getAttributes() {
        return m_indexManagerQueue.getAttributes(m_uri);
    }

    /**
     * <p>
     * Deletes the document from the index manager.
     * </p>
     */
    public void delete() {
        getLogger().info("deleting document " + this);
        m_indexManagerQueue.delete(m_uri);
    }

    /**
     * <p>
     * Moves the document from one category to another.
     * </p>
     *
     * @param from URI of the source category.
     * @param to URI of the target category.
     * @return true if the document was successfully moved.
     */
    public boolean move(URI from, URI to) {
        getLogger().fine(
                "moving document " + this + " from category " + from + " to category " + to);
        return m_categoryManager.move(from, to, m_uri);
    }

    /**
     * <p>
     * Returns all paths from this document through the category structure to
     * the root. Paths of a parent category that already contain this document
     * are skipped.
     * </p>
     *
     * @return All paths from the document to the root.
     */
    public Collection<Path> getPathsToRoot() {
        getLogger().fine(
                "detecting and returning paths from document " + this + " to root");
        // Collects paths over every parent. A document in several categories gets paths through
        // each of them.
        LinkedList<Path> paths = new LinkedList<Path>();

        // get direct parents
        Set<Category> parents = getParentCategories();
        // an entry right below the root has one path to it, the empty one; it ends the recursion
        if (parents.isEmpty()) {
            paths.add(new Path());
        }

        // detect paths for parents
        for (Category parent : parents) {
            paths.addAll(getPaths(parent));
        }

        return paths;
    }

    // returns the paths from a given category to the root
    private Collection<Path> getPaths(Category category) {
        LinkedList<Path> paths = new LinkedList<Path>();

        // get paths from category to the root
        Collection<Path> categoryPaths = category.getPathsToRoot();
        for (Path categoryPath : categoryPaths) {
            // A path through this document is skipped, so no path visits the same document twice.
            if (!categoryPath.contains(this)) {
                // prepend the category to each path that does not already
                // contain this document
                Path path = new Path();
                path.add(category);
                path.addAll(categoryPath);
                paths.add(path);
            }
        }

        return paths;
    }

    public List<RankedItem> getTypicalItems(URI attributeUri) {
        getLogger().fine(
                "detecting and returning typical items in attribute " + attributeUri +
                " of document " + this);
        return m_indexManagerQueue.getTypicalItems(m_uri, attributeUri);
    }

    protected CategoryManager getCategoryManager() {
        return this.m_categoryManager;
    }

    protected IndexManagerQueue getIndexManagerQueue() {
        return this.m_indexManagerQueue;
    }

    /**
     * <p>
     * Equality between two documents is given if both have equal URIs.
     * </p>
     */
    @Override
    public boolean equals(Object o) {
        // Only URIs are compared, so a Category and a Document with the same URI are equal.
        // Separately created handles for one URI are equal too.
        if (o instanceof Document) {
            Document document = (Document) o;
            return m_uri.equals(document.m_uri);
        }

        return false;
    }
    
    /**
     * <p>
     * Hashcode of a document is the hashcode of its URI.
     * </p>
     */
    @Override
    public int hashCode() {
        // The hash matches equals, so handles can be used as HashMap and HashSet keys, as the
        // clusterer does.
        return m_uri.hashCode();
    }

    /**
     * Returns the title of this document or, if it is not available, the URI.
     */
    @Override
    public String toString() {
    	// use title or URI if title is not set
    	try {
	        // Several title values make getValue throw. The catch below turns that into the URI
	        // fallback.
	        String title = (String) getValue(AttributeURIs.TITLE);
	        if (title != null) {
	            return title;
	        }
    	} catch (IndexManagerException e) {}
        return m_uri.toString();
    }

	public static Logger getLogger() {
		return m_logger;
	}
}
