/*
 * Keeps a hierarchy of categories and documents in an embedded HSQLDB file database, using one
 * JDBC connection with auto-commit off. Every known URI is a row in document_uris with its type
 * and two cached child counters. Each parent-child link is a row in relations, and its foreign
 * keys cascade when a URI row is deleted. Construction connects, creates the tables if a probe
 * query fails, loads the single info row and then prepares all statements, in that order. Entries
 * must be registered with notifyNewDocument before they can be linked. Root categories hang below
 * a virtual root category, and URIs left without any parent are handed to the IndexManagerQueue
 * for deletion rather than removed here.
 */
package de.dfki.catwiesel.categorymanager.hsqldb;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.categorymanager.CategoryManagerException;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.document.DocumentFactory;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.index.InfoDocAccessor;
import de.dfki.catwiesel.index.MultiValueMap;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.RandomGenerator;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * HSQLDB implementation of {@link CategoryManager} interface.
 * The category structure is kept in the tables document_uris (one row per document or category)
 * and relations (parent_uri | child_uri).
 */
public class HSQLDBCategoryManager implements CategoryManager, InfoDocAccessor {

    /**
     * Configuration key whose value is passed through FileHandling.getNormalizedPath and then used
     * as the directory of the database files.
     */
    public static final String DB_PATH_KEY = "db_path";

    /**
     * Configuration key for the database name, appended to the directory after a slash to form the
     * JDBC file URL.
     */
    private static final String DB_NAME_KEY = "db_name";

    /**
     * Table holding a single row with id 1 that stores the index's unique ID and the highest URI
     * number; every statement on it selects or updates by id=1.
     */
    private static final String DB_TABLE_CATWIESEL_INFO = "catwiesel_info";
    private static final String DB_TABLE_CATWIESEL_INFO_MAX_URI_NUMBER = "max_uri_number";
    private static final String DB_TABLE_CATWIESEL_INFO_UNIQUE_ID = "unique_id";

    /**
     * Table with one row per registered URI; its URI column is unique and is the target of both
     * foreign keys in the relations table.
     */
    private static final String DB_TABLE_DOCUMENT_URIS = "document_uris";
    private static final String DB_TABLE_DOCUMENT_URIS_COLUMN_ID = "document_id";
    private static final String DB_TABLE_DOCUMENT_URIS_COLUMN_URI = "document_uri";
    /**
     * Holds the entry type string given to notifyNewDocument; the code compares it with "category"
     * and queries children by "category" or "document", and the column allows at most 8
     * characters.
     */
    private static final String DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE = "document_type";
    /**
     * Counters on the parent's row, raised when a relation is inserted and lowered when one is
     * removed or a child is deleted, so they match the relation rows only if every change goes
     * through this class.
     */
    private static final String DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT = "child_document_count";
    private static final String DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT = "child_category_count";

    /**
     * Link table; its primary key on (parent, child) blocks duplicate links, while a URI may still
     * have many parents.
     */
    private static final String DB_TABLE_RELATIONS = "relations";
    private static final String DB_TABLE_RELATIONS_COLUMN_PARENT_URI = "parent_uri";
    private static final String DB_TABLE_RELATIONS_COLUMN_CHILD_URI = "child_uri";

    /**
     * The one connection shared by all prepared statements; with auto-commit off, writes stay
     * pending until a method calls commit, which is why each writing method ends with commit.
     */
    private Connection m_connection;

    private String m_dbFile;
    private String m_dbName;

    /* prepared statements */
    private PreparedStatement m_checkUri;
    /**
     * Reads only the type column of a URI row; isCategory treats a missing row as not a category.
     */
    private PreparedStatement m_checkType;
    private PreparedStatement m_insertUri;
    private PreparedStatement m_deleteUri;

    private PreparedStatement m_insertRelation;
    /**
     * Parameter 1 is the child URI and parameter 2 the parent URI, the reverse of
     * m_insertRelation; m_removeRelationByUris uses the same child-first order.
     */
    private PreparedStatement m_checkRelation;
    private PreparedStatement m_removeRelationByUris;
    private PreparedStatement m_getChildren;
    /**
     * Parameter 1 is the wanted child type and parameter 2 the parent URI; getRootCategories,
     * getDocuments and getSubCategories all share this statement.
     */
    private PreparedStatement m_getChildUris;
    private PreparedStatement m_getParentUris;
    /**
     * Counts the relation rows that still name a URI as child; a count of 0 means the URI has no
     * parent left.
     */
    private PreparedStatement m_checkOrphaned;

    private PreparedStatement m_incrementChildDocumentCount;
    private PreparedStatement m_decrementChildDocumentCount;
    private PreparedStatement m_incrementChildCategoryCount;
    private PreparedStatement m_decrementChildCategoryCount;

    private PreparedStatement m_getChildDocumentCount;
    private PreparedStatement m_getChildCategoryCount;

    /**
     * Read and write the max_uri_number column of the info row with id 1.
     */
    private PreparedStatement m_getMaxUriNumber;
    private PreparedStatement m_setMaxUriNumber;

    /**
     * Fetched at the end of init; receives URIs that lost their last parent so they get deleted
     * outside this class.
     */
    private IndexManagerQueue m_indexManagerQueue;
    /**
     * Injected through setDocumentFactory; it turns URIs into Category and Document objects, so
     * every query that returns such objects needs it set first.
     */
    private DocumentFactory m_documentFactory;

    /**
     * Random 20-character string read from the info row during init; setUniqueIdOfIndex writes
     * only the database row, so this field picks up a new value at the next init.
     */
    private String m_uniqueID;

    /**
     * Set to true only when the info table was missing from an existing database and had to be
     * created; nothing resets it.
     */
    private boolean m_needsUpdate = false;

    private static Logger logger = Logger.getLogger(HSQLDBCategoryManager.class.getName());

    /**
     * Reads db_path and db_name from the configuration and opens the database; a
     * ConfigurationException from either lookup is logged and rethrown as a
     * CategoryManagerException.
     */
    public HSQLDBCategoryManager(MultiValueConfiguration multiValueConfiguration) {
        try {
            String dbPath = multiValueConfiguration.getUniqueAsString(DB_PATH_KEY);
            String dbFile = FileHandling.getNormalizedPath(dbPath);
            String dbName = multiValueConfiguration.getUniqueAsString(DB_NAME_KEY);
            init(dbFile, dbName);
        } catch (ConfigurationException e) {
            logger.log(Level.SEVERE, "Configuration error", e);
            throw new CategoryManagerException("Configuration error", e);
        }
    }

    /**
     * Also called by deleteCategoryStructureAndReinitialize to reopen after the files are removed.
     * The order matters: the probe needs the connection, reading the unique ID needs the info
     * table, and the statements are prepared last because they name all three tables.
     */
    private void init(String dbFile, String dbName) {
        m_dbFile = dbFile;
        m_dbName = dbName;
        connect();
        checkDB();
        readUniqueIdOfIndex();
        prepareStatements();
        m_indexManagerQueue = IndexManagerQueue.getInstance();
    }

    /**
     * Loads the HSQLDB driver by class name and opens a file database at dbFile/dbName; an HSQLDB
     * file URL creates the database if it does not exist yet.
     */
    public void connect() {
        logger.info("connecting to category structure database '" + m_dbFile + "/" + m_dbName + "'");
        try {
            // load the HSQL Database Engine JDBC driver
            Class.forName("org.hsqldb.jdbcDriver");
        } catch (ClassNotFoundException e) {
            logger.severe("JDBC Driver not found!");
            throw new CategoryManagerException("JDBC Driver not found!", e);
        }
        try {
            m_connection = DriverManager.getConnection("jdbc:hsqldb:file:" + m_dbFile + "/" + m_dbName, "sa", "");
            m_connection.setAutoCommit(false);
        } catch (SQLException e) {
            logger.severe("Error when trying to connect to database!");
            throw new CategoryManagerException("Error when trying to connect to database!", e);
        }
    }

    /**
     * Probes document_uris with a query for the virtual root. Any SQLException, not only a missing
     * table, is taken as absence and triggers createTables.
     */
    private void checkDB() {
        try {
            final Statement statement = m_connection.createStatement();
            statement.execute("SELECT " + DB_TABLE_DOCUMENT_URIS_COLUMN_ID + " FROM " + DB_TABLE_DOCUMENT_URIS + " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI +
                    "='virtual:nonexistentRootNode'");
        } catch (SQLException e) {
            logger.warning("category structure tables do not exist in database, creating new tables");
            createTables();
        }
    }

    /**
     * Creates the info, document_uris and relations tables and the virtual root row in one
     * transaction, which is rolled back as a whole on failure.
     */
    private void createTables() {
        logger.fine("creating database tables");
        try {
            // tune performance
            final Statement st = m_connection.createStatement();
            st.execute("SET PROPERTY \"hsqldb.cache_scale\" 18");
            st.execute("SET PROPERTY \"hsqldb.cache_size_scale\" 7");

            final Statement statement = m_connection.createStatement();
            // Same layout as createInfoDocTable, so a freshly created database already has its
            // info table and never sets m_needsUpdate.
            statement.execute("CREATE CACHED TABLE " + DB_TABLE_CATWIESEL_INFO + "(" +
                    "id INT, " +
                    DB_TABLE_CATWIESEL_INFO_UNIQUE_ID + " VARCHAR(20), " +
                    DB_TABLE_CATWIESEL_INFO_MAX_URI_NUMBER + " INT)");

            final RandomGenerator randomGenerator = new RandomGenerator(new Date().getTime());
            // The info row gets id 1, a random 20-character ASCII ID from a generator seeded with
            // the current time, and a max URI number of 0.
            statement.execute("INSERT INTO " + DB_TABLE_CATWIESEL_INFO + " VALUES " + "(1, '" + randomGenerator.getAsciiRandomString(20) + "', 0)");

            // IDENTITY gives each row an automatic numeric id. The counters start at 0 through
            // their defaults because every insert names only the URI and type.
            statement.execute("CREATE CACHED TABLE " + DB_TABLE_DOCUMENT_URIS + " (" +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_ID + " INT IDENTITY, " +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_URI + " VARCHAR, " +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE + " VARCHAR(8), " +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT + " INT DEFAULT 0, " +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT + " INT DEFAULT 0, " +
                    "UNIQUE (" + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "))");

            // Both foreign keys cascade, so deleting a URI row removes every link in which it is
            // parent or child; delete relies on this instead of removing links itself.
            statement.execute("CREATE CACHED TABLE " + DB_TABLE_RELATIONS + " (" +
                    DB_TABLE_RELATIONS_COLUMN_PARENT_URI + " VARCHAR, " +
                    DB_TABLE_RELATIONS_COLUMN_CHILD_URI + " VARCHAR, " +
                    "PRIMARY KEY(" + DB_TABLE_RELATIONS_COLUMN_PARENT_URI + ", " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + "), " +
                    "FOREIGN KEY (" + DB_TABLE_RELATIONS_COLUMN_PARENT_URI + ") REFERENCES " + DB_TABLE_DOCUMENT_URIS + " (" + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + ") ON DELETE CASCADE, " +
                    "FOREIGN KEY (" + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + ") REFERENCES " + DB_TABLE_DOCUMENT_URIS + " (" + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + ") ON DELETE CASCADE)");

            // Virtual root category: root categories are stored as its children, and
            // getParentCategories hides it from results.
            statement.execute("INSERT INTO " + DB_TABLE_DOCUMENT_URIS + " (" + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + ", " + DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE + ") VALUES" +
                    "('virtual:nonexistentRootNode'" + ",'category')");

            m_connection.commit();
        } catch (SQLException e) {
            logger.severe("Error when trying to create tables!");
            try {
                // Undoes the partly created tables so the next start probes again and retries the
                // whole creation.
                m_connection.rollback();
            } catch (SQLException e1) {
                logger.severe("Error when performing rollback! Database may be corrupt!");
                throw new CategoryManagerException("Error when performing rollback! Database may be corrupt!", e1);
            }
            throw new CategoryManagerException("Error when trying to create tables!", e);
        }
    }

    /**
     * Prepares every reusable statement once on the shared connection. Callers set all parameters
     * before each execution, since JDBC keeps values bound from an earlier call.
     */
    private void prepareStatements() {
        try {
            m_checkUri = m_connection.prepareStatement("SELECT * FROM " + DB_TABLE_DOCUMENT_URIS +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");
            m_checkType = m_connection.prepareStatement("SELECT " + DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE + " FROM " + DB_TABLE_DOCUMENT_URIS +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");
            m_insertUri = m_connection.prepareStatement("INSERT INTO " + DB_TABLE_DOCUMENT_URIS + " (" +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_URI + ", " +
                    DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE + ") VALUES(?,?)");
            m_deleteUri = m_connection.prepareStatement("DELETE FROM " + DB_TABLE_DOCUMENT_URIS + " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");

            m_insertRelation = m_connection.prepareStatement("INSERT INTO " + DB_TABLE_RELATIONS + " (" +
                    DB_TABLE_RELATIONS_COLUMN_PARENT_URI + ", " +
                    DB_TABLE_RELATIONS_COLUMN_CHILD_URI + ") VALUES (?,?)");

            m_checkRelation = m_connection.prepareStatement("SELECT * FROM " + DB_TABLE_RELATIONS +
                    " WHERE " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + "=? AND " + DB_TABLE_RELATIONS_COLUMN_PARENT_URI + "=?");
            m_removeRelationByUris = m_connection.prepareStatement("DELETE FROM " + DB_TABLE_RELATIONS +
                    " WHERE " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + "=? AND " + DB_TABLE_RELATIONS_COLUMN_PARENT_URI + "=?");
            m_getChildren = m_connection.prepareStatement("SELECT " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + " FROM " + DB_TABLE_RELATIONS +
                    " WHERE " + DB_TABLE_RELATIONS_COLUMN_PARENT_URI + "=?");
            m_getChildUris = m_connection.prepareStatement("SELECT " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + " FROM " + DB_TABLE_RELATIONS + " r " +
                    "JOIN " + DB_TABLE_DOCUMENT_URIS + " d ON d." + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=r." + DB_TABLE_RELATIONS_COLUMN_CHILD_URI +
                    " AND d." + DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE + "=?" +
                    " AND r." + DB_TABLE_RELATIONS_COLUMN_PARENT_URI + "=?");
            m_getParentUris = m_connection.prepareStatement("SELECT " + DB_TABLE_RELATIONS_COLUMN_PARENT_URI +
                    " FROM " + DB_TABLE_RELATIONS +
                    " WHERE " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + "=?");

            m_checkOrphaned = m_connection.prepareStatement("SELECT count(*) FROM " + DB_TABLE_RELATIONS +
                    " WHERE " + DB_TABLE_RELATIONS_COLUMN_CHILD_URI + "=?");

            m_incrementChildDocumentCount = m_connection.prepareStatement("UPDATE " + DB_TABLE_DOCUMENT_URIS +
                    " SET " + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT + "=" + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT + "+1" +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");
            m_decrementChildDocumentCount = m_connection.prepareStatement("UPDATE " + DB_TABLE_DOCUMENT_URIS +
                    " SET " + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT + "=" + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT + "-1" +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");
            m_getChildDocumentCount = m_connection.prepareStatement("SELECT " + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT +
                    " FROM " + DB_TABLE_DOCUMENT_URIS +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");

            m_incrementChildCategoryCount = m_connection.prepareStatement("UPDATE " + DB_TABLE_DOCUMENT_URIS +
                    " SET " + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT + "=" + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT + "+1" +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");
            m_decrementChildCategoryCount = m_connection.prepareStatement("UPDATE " + DB_TABLE_DOCUMENT_URIS +
                    " SET " + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT + "=" + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT + "-1" +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");
            m_getChildCategoryCount = m_connection.prepareStatement("SELECT " + DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT +
                    " FROM " + DB_TABLE_DOCUMENT_URIS +
                    " WHERE " + DB_TABLE_DOCUMENT_URIS_COLUMN_URI + "=?");

            m_getMaxUriNumber = m_connection.prepareStatement("SELECT " + DB_TABLE_CATWIESEL_INFO_MAX_URI_NUMBER +
                    " FROM " + DB_TABLE_CATWIESEL_INFO + " WHERE id=1");
            m_setMaxUriNumber = m_connection.prepareStatement("UPDATE " + DB_TABLE_CATWIESEL_INFO + " SET " + DB_TABLE_CATWIESEL_INFO_MAX_URI_NUMBER + "=? WHERE id=1");
        } catch (SQLException e) {
            logger.severe("Error when trying to create prepared statements!");
            throw new CategoryManagerException("Error when trying to create prepared statements!", e);
        }
    }

    @Override
    public void addAll(URI parentUri, Set<URI> uris) {
        try {
            checkParentUri(parentUri);
            for (URI childUri : uris) {
                insertRelation(parentUri, childUri);
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to add documents to category '" + parentUri + "'", e);
            throw new CategoryManagerException("Error when trying to add documents to category '" + parentUri + "'.", e);
        }
    }

    /**
     * Throws CategoryManagerException, not SQLException, when the URI has no row or its type is
     * not "category"; the virtual root passes because it is stored as a category.
     */
    private void checkParentUri(URI parentUri) throws SQLException {
        m_checkUri.setString(1, parentUri.toString());
        final ResultSet results = m_checkUri.executeQuery();
        if (!results.next()) {
            logger.warning("parent URI '" + parentUri + "' does not exist in category structure!");
            throw new CategoryManagerException("parent URI '" + parentUri + "' does not exist in category structure!");
        }
        final String type = results.getString(DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE);
        if (!type.equals("category")) {
            logger.warning("parent URI '" + parentUri + "' does not refer to a category!");
            throw new CategoryManagerException("parent URI '" + parentUri + "' does not refer to a category!");
        }
    }

    /**
     * Links child below parent and raises the parent's matching counter in one transaction. The
     * child must already have a row in document_uris, because the foreign key on child_uri rejects
     * unknown URIs; that leads to a rollback and a CategoryManagerException.
     */
    private boolean insertRelation(URI parentUri, URI childUri) {
        logger.fine("inserting relation: '" + parentUri + "' parent of '" + childUri + "'");
        try {
            m_checkRelation.setString(1, childUri.toString());
            m_checkRelation.setString(2, parentUri.toString());
            ResultSet results = m_checkRelation.executeQuery();
            // An existing link returns false before anything is written, so the counter is never
            // raised twice for the same pair.
            if (results.next()) {
                return false;
            }
            m_insertRelation.setString(1, parentUri.toString());
            m_insertRelation.setString(2, childUri.toString());
            m_insertRelation.execute();
            // The child's stored type decides which counter rises: linking a category adds 1 to
            // the parent's child_category_count, and linking a document adds 1 to
            // child_document_count.
            if (isCategory(childUri)) {
                m_incrementChildCategoryCount.setString(1, parentUri.toString());
                m_incrementChildCategoryCount.execute();
            } else {
                m_incrementChildDocumentCount.setString(1, parentUri.toString());
                m_incrementChildDocumentCount.execute();
            }
            m_connection.commit();
            // Update count of the insert, read after the commit; one inserted row gives true.
            final int updateCount = m_insertRelation.getUpdateCount();
            if (updateCount <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to insert relation: '" + parentUri + "' parent of '" + childUri + "'!", e);
            try {
                // Rolls back the link and the counter change together, so neither stays without
                // the other.
                m_connection.rollback();
            } catch (SQLException e1) {
                logger.log(Level.SEVERE, "Error when performing rollback! Database may be corrupt!", e1);
                throw new CategoryManagerException("Error when performing rollback! Database may be corrupt!", e1);
            }
            throw new CategoryManagerException("Error when trying to insert relation: '" + parentUri + "' father of '" + childUri + "'!", e);
        }
    }

    @Override
    public boolean add(final URI parentUri, final URI uri) {
        try {
            checkParentUri(parentUri);
            return insertRelation(parentUri, uri);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to add document '" + uri + "' to category '" + parentUri + "'", e);
            throw new CategoryManagerException("Error when trying to add document '" + uri + "' to category '" + parentUri + "'.", e);
        }
    }

    @Override
    public void delete(URI uri) {
        logger.fine("removing '" + uri + "' from category structure");
        final Set<Category> parents = getParentCategories(uri);
        final boolean category = isCategory(uri);
        try {
            m_getChildren.setString(1, uri.toString());
            ResultSet results = m_getChildren.executeQuery();
            List<URI> childUris = new LinkedList<URI>();
            while (results.next()) {
                childUris.add(new URIImpl(results.getString(DB_TABLE_RELATIONS_COLUMN_CHILD_URI)));
            }
            m_deleteUri.setString(1, uri.toString());
            // Cascades to every relation row that names the URI, so its children have already lost
            // this parent when the orphan check counts their remaining parents.
            m_deleteUri.execute();
            for (final Category parent : parents) {
                if (category) {
                    m_decrementChildCategoryCount.setString(1, parent.getURI().toString());
                    m_decrementChildCategoryCount.execute();
                } else {
                    m_decrementChildDocumentCount.setString(1, parent.getURI().toString());
                    m_decrementChildDocumentCount.execute();
                }
            }
            // Runs after the delete so that the parent counts no longer include links to the
            // deleted URI; the commit follows once all counters and checks are done.
            checkAndDeleteOrphaned(childUris);
            m_connection.commit();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to delete '" + uri + "'", e);
            throw new CategoryManagerException("Error when trying to delete '" + uri + "'", e);
        }
    }

    /**
     * Collects every child whose remaining parent count is 0, then hands each one to the
     * IndexManagerQueue; a child with another parent stays. Example: children X and Y, where Y is
     * also under category C, sends only X to the queue.
     */
    private void checkAndDeleteOrphaned(List<URI> childUris) throws SQLException {
        List<URI> orphaned = new LinkedList<URI>();
        for (URI uri : childUris) {
            m_checkOrphaned.setString(1, uri.toString());
            ResultSet results = m_checkOrphaned.executeQuery();
            // if the child has no parents left, add to orphaned Uris, otherwise nothing happens
            if (results.next() && results.getInt(1) == 0) {
                orphaned.add(uri);
            }
        }
        for (URI orphanedUri : orphaned) {
            logger.finest("'" + orphanedUri + "' is orphaned, will be deleted");
            m_indexManagerQueue.delete(orphanedUri);
        }
    }

    /**
     * Single-URI form used by remove; it applies the same rule, and a count of 0 queues the URI
     * for deletion.
     */
    private void checkandDeleteOrphaned(URI uri) throws SQLException {
        m_checkOrphaned.setString(1, uri.toString());
        ResultSet results = m_checkOrphaned.executeQuery();
        // if the child has no parents left, delete it by adding it to the indexManagerQueue otherwise nothing happens
        if (results.next() && results.getInt(1) == 0) {
            logger.finest("'" + uri + "' is orphaned, will be deleted");
            m_indexManagerQueue.delete(uri);
        }
    }

    @Override
    public Set<Category> getRootCategories() {
        logger.finer("returning root categories");
        try {
            m_getChildUris.setString(1, "category");
            m_getChildUris.setString(2, "virtual:nonexistentRootNode");
            Set<Category> rootCategories = new HashSet<Category>();
            ResultSet results = m_getChildUris.executeQuery();
            while (results.next()) {
                final URI uri = new URIImpl(results.getString(DB_TABLE_RELATIONS_COLUMN_CHILD_URI));
                rootCategories.add(m_documentFactory.getCategory(uri));
            }
            return rootCategories;
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get root categories.", e);
            throw new CategoryManagerException("Error when trying to get root categories.", e);
        }
    }

    @Override
    public boolean move(URI from, URI to, URI uri) {
        logger.fine("change in structure: '" + uri + "' will be moved from '" + from + "' to '" + to + "'");
        if (from.equals(to)) {
            logger.warning("source and destination are the same category (" + from + ")!");
            return false;
        }
        try {
            if (isParent(from, uri)) {
                add(to, uri); // add the new category or document
                remove(from, uri); // remove the existing relation
                return true;
            } else {
                logger.fine("'" + uri + "' will not be moved. '" + from + "' is not parent.");
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error while trying to move '" + uri + "' from '" + from + "' to '" + to + "'", e);
            throw new CategoryManagerException("Error while trying to move '" + uri + "' from '" + from + " to '" + to + "'", e);
        }
        return false;
    }

    /**
     * True when a relation row links from as parent of uri; it binds the child first, as
     * m_checkRelation expects.
     */
    private boolean isParent(URI from, URI uri) throws SQLException {
        m_checkRelation.setString(1, uri.toString());
        m_checkRelation.setString(2, from.toString());
        ResultSet results = m_checkRelation.executeQuery();
        if (results.next()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean remove(URI parentUri, URI uri) {
        logger.fine("will remove relation: '" + parentUri + "' parent of '" + uri + "'");
        try {
            if (isParent(parentUri, uri)) {
                m_removeRelationByUris.setString(1, uri.toString());
                m_removeRelationByUris.setString(2, parentUri.toString());
                m_removeRelationByUris.execute();
                // True only if the DELETE touched a row; the counter change and the orphan check
                // run only in that case.
                final boolean removed = m_removeRelationByUris.getUpdateCount() > 0;
                if (removed) {
                    if (isCategory(uri)) {
                        m_decrementChildCategoryCount.setString(1, parentUri.toString());
                        m_decrementChildCategoryCount.execute();
                    } else {
                        m_decrementChildDocumentCount.setString(1, parentUri.toString());
                        m_decrementChildDocumentCount.execute();
                    }
                    // The check runs after the relation row is gone. For example, a document under
                    // only this category now counts 0 parents and is queued.
                    checkandDeleteOrphaned(uri);
                }
                m_connection.commit();
                return removed;
            } else {
                logger.fine("removing not possible: '" + parentUri + "' is not parent of '" + uri + "'");
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error while trying to remove '" + uri + "' from '" + parentUri + "'", e);
            throw new CategoryManagerException("Error while trying to remove '" + uri + "' from '" + parentUri + "'", e);
        }
        return false;
    }

    @Override
    public void notifyNewDocument(URI uri, String entryType) {
        logger.fine("putting " + entryType + " '" + uri + "' into category structure");

        try {
            m_checkUri.setString(1, uri.toString());
            ResultSet results = m_checkUri.executeQuery();
            if (!results.next()) {
                m_insertUri.setString(1, uri.toString());
                m_insertUri.setString(2, entryType);
                m_insertUri.execute();
                m_connection.commit();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error while trying to insert information about document '" + uri + "'", e);
            throw new CategoryManagerException("Error while trying to insert information about document '" + uri + "'",
                    e);
        }
    }

    @Override
    public Set<Document> getDocuments(URI uri) {
        logger.finer("returning documents of category '" + uri + "'");
        try {
            m_getChildUris.setString(1, "document");
            m_getChildUris.setString(2, uri.toString());
            Set<Document> documents = new HashSet<Document>();

            ResultSet results = m_getChildUris.executeQuery();
            while (results.next()) {
                URI childUri = new URIImpl(results.getString(DB_TABLE_RELATIONS_COLUMN_CHILD_URI));
                documents.add(m_documentFactory.getDocument(childUri));
            }
            return documents;
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get documents of category '" + uri + "'.", e);
            throw new CategoryManagerException("Error when trying to get documents of category '" + uri + "'.", e);
        }
    }

    @Override
    public Set<Category> getParentCategories(final URI uri) {
        logger.finer("returning parent categories of '" + uri + "'");
        try {
            final Set<Category> parents = new HashSet<Category>();
            m_getParentUris.setString(1, uri.toString());
            ResultSet results = m_getParentUris.executeQuery();
            while (results.next()) {
                final String uriString = results.getString(DB_TABLE_RELATIONS_COLUMN_PARENT_URI);
                if (!uriString.equals("virtual:nonexistentRootNode")) { // skip the virtual root node
                    final URI parentUri = new URIImpl(uriString);
                    parents.add(m_documentFactory.getCategory(parentUri));
                }
            }
            return parents;
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get parent URIs of '" + uri + "'.", e);
            throw new CategoryManagerException("Error when trying to get parent URIs of '" + uri + "'.", e);
        }
    }

    @Override
    public Set<Category> getSubCategories(URI uri) {
        logger.finer("returning subcategories of category '" + uri + "'");
        try {
            m_getChildUris.setString(1, "category");
            m_getChildUris.setString(2, uri.toString());
            Set<Category> categories = new HashSet<Category>();

            ResultSet results = m_getChildUris.executeQuery();
            while (results.next()) {
                final URI childUri = new URIImpl(results.getString(DB_TABLE_RELATIONS_COLUMN_CHILD_URI));
                categories.add(m_documentFactory.getCategory(childUri));
            }
            return categories;
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get subcategories of category '" + uri + "'.", e);
            throw new CategoryManagerException("Error when trying to get subcategories of category '" + uri + "'.", e);
        }
    }

    @Override
    public Set<Category> getAllUnderlyingCategories(URI uri) {
        logger.finer("returning all underlying categories of category + '" + uri + "'");
        // The set returned by getSubCategories is grown in place and returned as the result.
        final Set<Category> underlyingCategories = getSubCategories(uri);
        Set<Category> currentCategories = new LinkedHashSet<Category>(underlyingCategories);
        while (currentCategories.size() > 0) {
            Set<Category> tmpCategories = new LinkedHashSet<Category>();
            for (Iterator<Category> iterator = currentCategories.iterator(); iterator.hasNext(); ) {
                Category category = iterator.next();
                tmpCategories.addAll(category.getSubCategories());
            }
            // Dropping everything already collected is what ends the loop; without it a cycle in
            // the structure would add the same categories again in every round.
            tmpCategories.removeAll(underlyingCategories);
            currentCategories = tmpCategories;
            underlyingCategories.addAll(tmpCategories);
        }
        return underlyingCategories;
    }

    /**
     * returns all documents that are underneath a specific category
     * @param uri category
     * @return all documents of the category uri, including the documents of its recursive subcategories
     */
    @Override
    public Set<Document> getAllUnderlyingDocuments(URI uri) {
        logger.finer("returning all underlying documents of category '" + uri + "'");
        // Starts from the direct documents of uri and adds the documents of every category found
        // below it, collecting them all into one set.
        final Set<Document> underlyingDocuments = getDocuments(uri);
        final Set<Category> underlyingCategories = getAllUnderlyingCategories(uri);
        for (Iterator<Category> iterator = underlyingCategories.iterator(); iterator.hasNext(); ) {
            Category category = iterator.next();
            underlyingDocuments.addAll(category.getDocuments());
        }
        return underlyingDocuments;
    }

    @Override
    public void close() {
        logger.fine("closing database connection");
        try {
            Statement statement = m_connection.createStatement();
            statement.execute("SHUTDOWN");
            m_connection.close();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to close connection.", e);
            throw new CategoryManagerException("Error when trying to close connection.", e);
        }
    }

    @Override
    public void setDocumentFactory(DocumentFactory documentFactory) {
        m_documentFactory = documentFactory;
    }

    @Override
    public boolean isCategory(URI uri) {
        try {
            m_checkType.setString(1, uri.toString());
            ResultSet results = m_checkType.executeQuery();
            if (!results.next()) {
                return false;
            }
            final String type = results.getString(DB_TABLE_DOCUMENT_URIS_COLUMN_TYPE);
            if (!type.equals("category")) {
                return false;
            }
            return true;

        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get type of entry '" + uri + "'.", e);
            throw new CategoryManagerException("Error when trying to get type of entry '" + uri + "'.", e);
        }
    }

    /**
     * returns the number of child elements (documents)
     * @param categoryUri
     * @return the number of children
     */
    @Override
    public int getChildDocumentCount(URI categoryUri) {
        try {
            m_getChildDocumentCount.setString(1, categoryUri.toString());
            ResultSet results = m_getChildDocumentCount.executeQuery();
            if (!results.next()) {
                logger.log(Level.WARNING, "URI '" + categoryUri + "' does not exist in database."); //sth is wrong we can't handle here!
                throw new CategoryManagerException("URI '" + categoryUri + "' does not exist in database.");
            }
            return results.getInt(DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_DOCUMENT_COUNT);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get the child count of '" + categoryUri + "'.", e);
            throw new CategoryManagerException("Error when trying to get the child count of '" + categoryUri + "'.", e);
        }
    }

    @Override
    public int getChildCategoryCount(URI categoryUri) {
        try {
            m_getChildCategoryCount.setString(1, categoryUri.toString());
            ResultSet results = m_getChildCategoryCount.executeQuery();
            if (!results.next()) {
                logger.log(Level.WARNING, "URI '" + categoryUri + "' does not exist in database."); //sth is wrong we can't handle here!
                throw new CategoryManagerException("URI '" + categoryUri + "' does not exist in database.");
            }

            return results.getInt(DB_TABLE_DOCUMENT_URIS_COLUMN_CHILD_CATEGORY_COUNT);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error when trying to get the child count of '" + categoryUri + "'.", e);
            throw new CategoryManagerException("Error when trying to get the child count of '" + categoryUri + "'.", e);
        }
    }

    @Override
    public void deleteCategoryStructureAndReinitialize() throws CategoryManagerException {
        close();

        try {
            FileHandling.deletePlainFilesBelowDirectory(m_dbFile);
        } catch (IOException e) {
            throw new CategoryManagerException("Error while trying to delete category structure", e);
        }
        init(m_dbFile, m_dbName);
    }

    /**
     * inserts all nodes according to this map into the database underlying
     * the category manager
     * will ignore all attributes besides AttributeURIs#PARENT_URI
     * @param map
     */
    @Override
    public void insert(MultiValueMap map) {
        final URI uri = map.getUri();
        final Set<Object> parentUris = map.get(AttributeURIs.PARENT_URI);
        for (Object parentUri : parentUris) {
            add((URI) parentUri, uri);
        }
    }

    /**
     * checks if an element with the given URI exists in the category structure
     * @param uri of element
     * @return true if document/category exists in index, false otherwise
     */
    @Override
    public boolean exists(URI uri) {
        try {
            m_checkUri.setString(1, uri.toString());
            ResultSet results = m_checkUri.executeQuery();
            if (!results.next()) {
                return false;
            } else {
                return true;
            }

        } catch (SQLException e) {
            throw new CategoryManagerException("Error when trying to read entry " + uri, e);
        }
    }

    @Override
    public long getMaxURINumber() {
        try {
            final ResultSet results = m_getMaxUriNumber.executeQuery();
            if (results.next()) {
                return results.getLong(DB_TABLE_CATWIESEL_INFO_MAX_URI_NUMBER);
            } else {
                throw new CategoryManagerException("Missing maxUriNumber!");
            }
        } catch (SQLException e) {
            throw new CategoryManagerException("Error when trying to read maxUriNumber", e);
        }
    }

    /**
     * Loads the unique ID from the info row. An SQLException is taken to mean the info table is
     * missing, so the table is created and m_needsUpdate is set; m_uniqueID then keeps its old
     * value, which is null on the first init.
     */
    private void readUniqueIdOfIndex() {
        try {
            final Statement statement = m_connection.createStatement();
            final ResultSet results = statement.executeQuery("SELECT " + DB_TABLE_CATWIESEL_INFO_UNIQUE_ID + " FROM " + DB_TABLE_CATWIESEL_INFO + " WHERE id=1");
            if (results.next()) {
                m_uniqueID = results.getString(DB_TABLE_CATWIESEL_INFO_UNIQUE_ID);
            } else {
                throw new CategoryManagerException("Missing uniqueID!");
            }
        } catch (SQLException e) {
            m_needsUpdate = true;
            createInfoDocTable();
        }
    }

    /**
     * Builds the same info table as createTables and inserts row id 1 with a random 20-character
     * ID and a max URI number of 0.
     */
    private void createInfoDocTable() {
        try {
            final Statement statement = m_connection.createStatement();
            statement.execute("CREATE CACHED TABLE " + DB_TABLE_CATWIESEL_INFO + "( " +
            "id INT, " +
            DB_TABLE_CATWIESEL_INFO_UNIQUE_ID + " VARCHAR(20), " +
            DB_TABLE_CATWIESEL_INFO_MAX_URI_NUMBER + " INT)");

            RandomGenerator randomGenerator = new RandomGenerator(new Date().getTime());
            statement.execute("INSERT INTO " + DB_TABLE_CATWIESEL_INFO + " VALUES " +
                    "(1, '" + randomGenerator.getAsciiRandomString(20) + "', 0)");

            m_connection.commit();
        } catch (SQLException e) {
            throw new CategoryManagerException("Error when trying to create info document table", e);
        }
    }

    @Override
    public String getUniqueIdOfIndex() {
        return m_uniqueID;
    }

    @Override
    public synchronized void saveMaxURINumber(long number) {
        logger.fine("Saving maxUriNumber.");
        try {
            m_setMaxUriNumber.setLong(1, number);
            m_setMaxUriNumber.execute();
            m_connection.commit();
        } catch (SQLException e) {
            throw new CategoryManagerException("Error when trying to save maxUriNumber", e);
        }
    }

    @Override
    public void setUniqueIdOfIndex(String uniqueId) {
        logger.fine("Setting unique ID of index to " + uniqueId);
        try {
            final PreparedStatement statement = m_connection.prepareStatement("UPDATE " + DB_TABLE_CATWIESEL_INFO + " SET " + DB_TABLE_CATWIESEL_INFO_UNIQUE_ID + "=? WHERE id=1");
            statement.setString(1, uniqueId);
            statement.execute();
            statement.close();
            m_connection.commit();
        } catch (SQLException e) {
            throw new CategoryManagerException("Error when trying to save uniqueId", e);
        }
    }

    @Override
    public boolean needsUpdate() {
        return m_needsUpdate;
    }
}
