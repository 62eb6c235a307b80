package de.dfki.catwiesel;

import java.io.File;

/**
 * Starts stores from the shipped configuration, config/catwiesel.conf, with their data
 * directories below a folder of the test.
 */
public class ShippedStore {

	/** the system property that overrides the database directory */
	public static final String DB_PATH_PROPERTY = "de.dfki.catwiesel.categorymanager.hsqldb.HSQLDBCategoryManager.db_path";

	/** the system property that overrides the index directory */
	public static final String INDEX_DIRECTORY_PROPERTY = "de.dfki.catwiesel.index.lucene.LuceneIndexManager.directory";

	/**
	 * Points the data directories at the folder, as the README says, and starts the store the
	 * way the program does.
	 * 
	 * @param folder the folder for the data directories
	 * @return the started store
	 * @throws CatwieselException if the store does not start
	 */
	public static CatwieselDocumentStore start(File folder) throws CatwieselException {
		System.setProperty(DB_PATH_PROPERTY, new File(folder, "db").getPath());
		System.setProperty(INDEX_DIRECTORY_PROPERTY, new File(folder, "index").getPath());
		return CatwieselDocumentStore.getInstance();
	}
}
