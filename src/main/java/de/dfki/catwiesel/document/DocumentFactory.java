package de.dfki.catwiesel.document;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;

import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * <p>
 * Factory which creates Document and Category objects used for convenient
 * access to the DocumentBase.
 * </p>
 *
 */
public class DocumentFactory {

    /**
     * May stay null after the no-argument constructor. getCategory and getDocument then throw
     * DocumentFactoryException.
     */
    private CategoryManager m_categoryManager;

    private ImporterHelper m_importerHelper;

    private static Logger m_logger;

    static {
        // The name ends in "#Document", so this is the same Logger that Document uses.
        m_logger = Logger.getLogger(DocumentFactory.class.getPackage().
                getName() + "#Document");
    }

    /**
     * <p>
     * Builds a DocumentFactory without CategoryManager and ImporterHelper;
     * these have to be set before documents or categories can be created.
     * </p>
     */
    public DocumentFactory() {

    }

    /**
     * <p>
     * Builds the DocumentFactory using a CategoryManager to instantiate and a
     * ImporterHelper to get URIs and generate URIs for added documents/
     * categories.
     * </p>
     *
     * @param importerHelper The ImporterHelper which is passed to generated
     *            Categories.
     * @param categoryManager A CategoryManager to instantiate and use by generated
     *            DocumentHandlers.
     */
    public DocumentFactory(ImporterHelper importerHelper,
            CategoryManager categoryManager) {
        m_importerHelper = importerHelper;
        m_categoryManager = categoryManager;
    }

    /**
     * <p>
     * Sets the CategoryManager of the Document Factory. The CategoryManager is
     * used to instantiate documents and categories. It is required to make the
     * instantiated documents useful.
     * </p>
     *
     * @param categoryManager The CategoryManager this Document Factory is
     *            working on.
     */
    public void setCategoryManager(CategoryManager categoryManager) {
        getLogger().finest("setting CategoryManager");
        m_categoryManager = categoryManager;
    }

    /**
     * <p>
     * Sets the ImporterHelper used to generate valid URIs for Documents and
     * Categories added to Categories created by this Document Factory.
     * </p>
     *
     * @param importerHelper The ImporterHelper used by the current
     *            DocumentFactory.
     */
    public void setImporterHelper(ImporterHelper importerHelper) {
        getLogger().finest("setting ImporterHelper");
        m_importerHelper = importerHelper;
    }

    /**
     * <p>
     * Returns a new Category with the given URI, if a CategoryManager and a
     * ImporterHelper are set and the URI is a category URI, otherwise a
     * DocumentFactoryException is thrown.
     * </p>
     *
     * @param uri The URI of the Category.
     * @return The Category with the given URI.
     */
    public Category getCategory(URI uri) {
        // Creating a category needs both the category manager and the ImporterHelper. Creating a
        // document needs only the category manager.
        if (m_categoryManager == null) {
            getLogger().warning(
                    "CategoryManager not set in DocumentFactory. Unable to create Category.");
            throw new DocumentFactoryException(
                    "CategoryManager must be set to create Category.");
        }
        if (m_importerHelper == null) {
            getLogger().warning(
                    "ImporterHelper not set in DocumentFactory. Unable to create Category.");
            throw new DocumentFactoryException(
                    "ImporterHelper must be set to create Category.");
        }
        
        // A URI the category manager does not know as a category is rejected. This includes a
        // category whose insert it does not yet report.
        if (!m_categoryManager.isCategory(uri)) {
            getLogger().warning("URI '"+uri+"' is not a category uri! Cannot create Category.");
            throw new DocumentFactoryException("URI '"+uri+"' is not a category uri! Cannot create Category.");
        }

        getLogger().finer(
            "instantiating category " + uri);
        
        // Every call builds a new handle. Handles for one URI are interchangeable because equality
        // is by URI.
        return new Category(uri, m_categoryManager, this, m_importerHelper);
    }

    /**
     * <p>
     * Returns a new Document with the given URI, if a CategoryManager is set,
     * otherwise a DocumentFactoryException is thrown.
     * </p>
     *
     * @param uri The URI of the Document.
     * @return The Document with the given URI.
     */
    public Document getDocument(URI uri) {
        if (m_categoryManager == null) {
            getLogger().warning(
                    "CategoryManager not set in DocumentFactory. Unable to create Document.");
            throw new DocumentFactoryException(
                    "CategoryManager must be set to create Document.");
        }
        getLogger().finer(
            "instantiating document " + uri);
                
        // The URI is not checked for existence.
        return new Document(uri, m_categoryManager, this);
    }

    public static Logger getLogger() {
        return m_logger;
    }

}
