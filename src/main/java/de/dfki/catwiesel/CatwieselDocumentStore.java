/*
 * Builds a document store from a configuration and wires its parts together. Configuration
 * validation comes first, then the category manager, index managers, data filters, importers and
 * clusterer, each created by reflection from class names in this class's configuration section.
 * The parts share two queue singletons and one DocumentFactory. Callers get a store only through
 * getInstance, which runs init and tears down a half-built store if init fails. Imports, searches
 * and category calls are then delegated to the queues, the category manager and the factory. A JVM
 * shutdown hook and the public shutDown share a flag, so teardown runs once.
 */
package de.dfki.catwiesel;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.categorymanager.CategoryManagerException;
import de.dfki.catwiesel.clustering.Clusterer;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.document.DocumentFactory;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexLightweightAccess;
import de.dfki.catwiesel.index.IndexManager;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.index.InfoDocAccessor;
import de.dfki.catwiesel.index.datafilter.DataFilter;
import de.dfki.catwiesel.index.datafilter.DataFilterChain;
import de.dfki.catwiesel.search.query.Query;
import de.dfki.catwiesel.search.query.SimilarityQuery;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.synchronizer.importer.FatalImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.ImportStopper;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.synchronizer.importer.ImporterInputQueue;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.CatwieselResultList;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.MimeTypeManager;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * The central Catwiesel Document Store. This is the central entry point
 * for applications using Catwiesel.
 */
public class CatwieselDocumentStore {
	
	/**
	 * Keys read from the configuration section named after this class. The index manager and
	 * importer entries are class names, and each carries a description holding its indexType or
	 * importType values.
	 */
	private static final String INDEX_MANAGER_KEY = "indexManagerClass";
	private static final String CATEGORY_MANAGER_KEY = "categoryManagerClass";
	private static final String INDEX_TYPE_KEY = "indexType";
	private static final String IMPORTER_KEY = "importerClass";
	private static final String IMPORT_TYPE_KEY = "importType";
	private static final String DATA_FILTER_KEY = "dataFilterClass";
	private static final String CLUSTERER_KEY = "clustererClass";
	
	/**
	 * Fetched in loadImporters after the importer helper has been handed to ImporterInputQueue. It
	 * is null until then.
	 */
	private ImporterInputQueue m_importerInputQueue;
	/**
	 * The shared queue instance, fetched in the constructor. It is torn down through the static
	 * destroy in shutDown.
	 */
	private IndexManagerQueue  m_indexManagerQueue;
	
	/**
	 * Created in loadImporters. addRootCategory uses it for new URIs and setMasterPassword uses it
	 * for the password. It stays null if init fails earlier, which shutDown checks.
	 */
	private ImporterHelper m_importerHelper;
	
	private CategoryManager m_categoryManager;
	private CategorySearcher m_categorySearcher;
	
	/**
	 * Set only when the category manager also implements InfoDocAccessor. Otherwise it stays null
	 * and is passed as null to the ImporterHelper.
	 */
	private InfoDocAccessor m_infoDocAccessor;
	/**
	 * Set in addIndexManager by a newly created manager registered for type "text" that implements
	 * IndexLightweightAccess. Otherwise it stays null.
	 */
	private IndexLightweightAccess m_indexAccessor;
	
	private DocumentFactory m_documentFactory;
	
	/**
	 * Holds only this class's own section, not the whole configuration. Component class names are
	 * read from here, while component settings are read from the full configuration passed to
	 * init.
	 */
	private MultiValueConfiguration m_multiValueConfiguration;
	
	/**
	 * Keyed by "importer_i" and "indexManager_i", where i is the position of the class entry. One
	 * entry listing several types is therefore created once and registered under each type.
	 */
	private Map<String, Importer> m_importers;
	private Map<String, IndexManager> m_indexManagers;
	
	private Clusterer m_clusterer;
	
	/**
	 * Built from the index managers' identification strings at the end of loadIndexManagers.
	 */
	private URI m_uri;
	
	/**
	 * Set only after a teardown has completed, so later shutDown calls only log.
	 */
	private boolean m_pleaseDontCloseMeAgain = false;
	
	/**
	 * Registered in the constructor. It is cleared once removed by an explicit shutDown.
	 */
	private Thread m_shutdownHook=null;
	
	/** Class logger */
    private static Logger m_logger = Logger.getLogger(CatwieselDocumentStore.class.getPackage().getName() + "#" + CatwieselDocumentStore.class.getSimpleName());
    
	/**
	 * Reads the global configuration and converts its IO and configuration errors into
	 * CatwieselException.
	 */
	public static CatwieselDocumentStore getInstance() throws CatwieselException {
		try {
			return getInstance(Catwiesel.getConfiguration());
		} catch (IOException e) {
			getLogger().log(Level.WARNING, "Error while trying to get configuration values", e);
			throw new CatwieselException("Error while trying to get configuration values", e);
		} catch (ConfigurationException e) {
			getLogger().log(Level.WARNING, "Error in configuration", e);
			throw new CatwieselException("Error in configuration", e);
		}
	}
	
	/**
	 * Each call builds a new store. If init throws, shutDown undoes what was built, including the
	 * shared queues and the hook registered by the constructor. The exception is then wrapped
	 * again in a CatwieselException.
	 */
	public static CatwieselDocumentStore getInstance(MultiValueConfiguration multiValueConfiguration)  throws CatwieselException {
		CatwieselDocumentStore newInstance = null;
		try {
			newInstance = new CatwieselDocumentStore();
			newInstance.init(multiValueConfiguration);
			return newInstance;
		} catch (Exception e) {
			if (newInstance != null) {
				newInstance.shutDown();
			}
			throw new CatwieselException(e);
		}
	}
	
    /**
     * Requires a fully initialised store, since the helper exists only after loadImporters. Any
     * failure is reported as an encryption initialisation error.
     */
    public void setMasterPassword(String password)  throws CatwieselException {
        try {
            m_importerHelper.setMasterPassword(password);
        } catch (Exception e) {
            throw new CatwieselException("Initialization of encryption module failed", e);
        }
    }
	
	/**
	 * The hook is registered before init runs, so even a store whose init fails has a hook until
	 * shutDown(true) removes it.
	 */
	private CatwieselDocumentStore() {
		m_indexManagerQueue = IndexManagerQueue.getInstance();
		m_importers = new HashMap<String, Importer>();
		m_indexManagers = new HashMap<String, IndexManager>();
		m_shutdownHook = new Thread() {
            @Override
            public void run() {
                shutDown(false);
            }
        };
        
		Runtime.getRuntime().addShutdownHook(m_shutdownHook);
	}
	
	/**
	 * The order matters. m_multiValueConfiguration must be set before getCategoryManager reads the
	 * manager class from it. loadIndexManagers requires the category manager to exist.
	 * loadImporters needs m_indexAccessor, which the index managers set. The clusterer needs the
	 * finished document factory.
	 */
	private void init(MultiValueConfiguration multiValueConfiguration) throws CatwieselException, ConfigurationException {
		checkConfigurationIntegrity(multiValueConfiguration);
		
		// Reads the first value under this class name, whose uniqueness
		// checkConfigurationIntegrity has just enforced.
		m_multiValueConfiguration = multiValueConfiguration.getFirst(getClass().getName()).getValueAsConfiguration();
		m_categoryManager = getCategoryManager(multiValueConfiguration);
		m_categorySearcher = new CategorySearcher(m_categoryManager);
		m_documentFactory = new DocumentFactory();
		// The index managers receive m_documentFactory now, but the factory is given the category
		// manager only a few lines below.
		loadIndexManagers(multiValueConfiguration);
		
		DataFilterChain dataFilterChain = getDataFilterChain(multiValueConfiguration);
		
		m_documentFactory.setCategoryManager(m_categoryManager);
		m_categoryManager.setDocumentFactory(m_documentFactory);
		m_indexManagerQueue.setCategoryManager(m_categoryManager);
		m_indexManagerQueue.setDataFilterChain(dataFilterChain);
		loadImporters(multiValueConfiguration);
		// Must follow loadImporters, because that is where m_importerHelper is created.
		m_documentFactory.setImporterHelper(m_importerHelper);
		m_clusterer = loadClusterer();
		
	}
	
	/**
	 * Needs a public constructor taking a DocumentFactory on the class named under clustererClass.
	 * Any reflection failure, missing class or exception in the constructor becomes a
	 * CatwieselException.
	 */
	private Clusterer loadClusterer() throws ConfigurationException, CatwieselException {
		String clustererClassName = m_multiValueConfiguration.getFirstAsString(CLUSTERER_KEY);

		try {
			Class<?> clustererClass = Class.forName(clustererClassName);
			Class<?>[] parameterTypes = {DocumentFactory.class};
			Constructor<?> constructor = clustererClass.getConstructor(parameterTypes);
			return (Clusterer)constructor.newInstance(m_documentFactory);
		}
		catch (Exception e) {
			getLogger().severe("Error when trying to create Clusterer via reflection API.");
			e.printStackTrace();
			throw new CatwieselException("Error when trying to create Clusterer via reflection API.", e);
		}
	}
	
	/**
	 * Checks only the shape of the configuration. The section must exist and name a category
	 * manager. Every index manager and importer entry must be a string with a description holding
	 * a non-empty list of string types. Class existence, data filters and the clusterer are
	 * checked later, when they are loaded.
	 */
	private void checkConfigurationIntegrity(MultiValueConfiguration multiValueConfiguration) throws CatwieselException {
		try {

			MultiValueConfiguration myConfiguration = multiValueConfiguration.getUniqueAsConfiguration(getClass().getName());
			if (myConfiguration == null) {
				// failWithException always throws, so a missing section stops here before the null
				// section is used.
				failWithException("Could not find proper configuration values for " + getClass().getName() + " in configuration file");
			}
			
			String categoryManagerClassName = myConfiguration.getUniqueAsString(CATEGORY_MANAGER_KEY);
			if (categoryManagerClassName == null) {
				failWithException("Could not find proper configuration values for " + CATEGORY_MANAGER_KEY + " in "+ getClass().getName() + " part of configuration file");
			}
			
			Collection<ConfigurationValue> indexManagers = myConfiguration.get(INDEX_MANAGER_KEY);
			for (ConfigurationValue currentIndexManager : indexManagers) {
				if (!currentIndexManager.isStringValue()) {
					failWithException("Index manager class is not a string");
				}
				if (!currentIndexManager.hasDescription()) {
					failWithException("Missing description, when trying to configure index manager " + currentIndexManager.getValueAsString());
				}
				
				MultiValueConfiguration description = currentIndexManager.getDescription();
				
				// A key that is present but has no values is rejected just like a missing key.
				if ((!description.containsKey(INDEX_TYPE_KEY)) || (description.valueSize(INDEX_TYPE_KEY)==0)) {
					failWithException(
							"Could not find proper configuration values for " + INDEX_TYPE_KEY + " of " 
							+ currentIndexManager.getValueAsString() + " in " + getClass().getName() + " part of configuration file"
					);
				}
				
				for (ConfigurationValue value : description.get(INDEX_TYPE_KEY)) {
					if (!value.isStringValue()) {
						failWithException(
								"Configuration value for " + INDEX_TYPE_KEY + " of " 
								+ currentIndexManager.getValueAsString() + " in " + getClass().getName() + " is not a string"
						);
					}
				}
				
			}
			
			Collection<ConfigurationValue> importers = myConfiguration.get(IMPORTER_KEY);
			for (ConfigurationValue currentImporter : importers) {
				if (!currentImporter.isStringValue()) {
					failWithException("Importer class is not a string");
				}
				if (!currentImporter.hasDescription()) {
					failWithException("Missing description, when trying to configure importer " + currentImporter.getValueAsString());
				}
				
				MultiValueConfiguration description = currentImporter.getDescription();
				if ((!description.containsKey(IMPORT_TYPE_KEY)) || (description.get(IMPORT_TYPE_KEY).size()==0)) {
					failWithException(
							"Could not find proper configuration values for " + IMPORT_TYPE_KEY + "of " 
							+ currentImporter.getValueAsString() + " in " + getClass().getName() + " part of configuration file"
					);
				}
				
				for (ConfigurationValue value : description.get(IMPORT_TYPE_KEY)) {
					if (!value.isStringValue()) {
						failWithException(
								"Configuration value for " + IMPORT_TYPE_KEY + " of " 
								+ currentImporter.getValueAsString() + " in " + getClass().getName() + " is not a string"
						);
					}
				}
			}
		} catch (ConfigurationException e) {
			getLogger().log(Level.SEVERE, "Configuration error", e);
			throw new CatwieselException("Configuration error", e);
		}
	}
	
	/**
	 * Logs the message at severe level and then throws in every case. The checks above rely on
	 * this to stop at the first problem.
	 */
	private void failWithException(String message) throws CatwieselException {
		getLogger().severe(message);
		throw new CatwieselException(message);
	}
	
	
	/**
	 * The class name comes from this class's section, and the manager's own settings come from the
	 * full configuration under that class name. The class needs a public constructor taking a
	 * MultiValueConfiguration.
	 */
	private CategoryManager getCategoryManager(MultiValueConfiguration multiValueConfiguration) throws CatwieselException, ConfigurationException {
		String categoryManagerClassName = m_multiValueConfiguration.getFirst(CATEGORY_MANAGER_KEY).getValueAsString();
		MultiValueConfiguration configToUse = multiValueConfiguration.getUniqueAsConfiguration(categoryManagerClassName);
		
		try {
			Class<?>[] categoryManagerParameters = {MultiValueConfiguration.class};
			Class<?> categoryManagerClass = Class.forName(categoryManagerClassName);
			Constructor<?> constructor = categoryManagerClass.getConstructor(categoryManagerParameters);
			Object[] params = {configToUse};
			CategoryManager toReturn = (CategoryManager)constructor.newInstance(params);

			// A manager lacking InfoDocAccessor is only logged. m_infoDocAccessor then stays null
			// and the ImporterHelper receives null.
			if (toReturn instanceof InfoDocAccessor) {
				m_infoDocAccessor = (InfoDocAccessor)toReturn;
			}
			else {
				getLogger().severe("CategoryManager is expected to implement interface InfoDocAccessor!");
			}
			
			return toReturn;
		}
		catch (CategoryManagerException e) {
			getLogger().severe("Error when trying to create CategoryManager.");
			e.printStackTrace();
			throw new CatwieselException("Error when trying to create CategoryManager.", e);
		}
		catch (Exception e) {
			getLogger().severe("Error when trying to create CategoryManager via reflection API.");
			e.printStackTrace();
			throw new CatwieselException("Error when trying to create CategoryManager via reflection API.", e);
		}
	}
	
	/**
	 * Null until loadIndexManagers has finished.
	 */
	public URI getUri() {
		return m_uri;
	}
	
	/**
	 * Each index manager entry i is registered for every listed type under the name
	 * "indexManager_i". For example, entry 0 naming class A with types text and image creates one
	 * A and registers it for both types.
	 */
	private void loadIndexManagers(MultiValueConfiguration multiValueConfiguration) throws CatwieselException, ConfigurationException {
		getLogger().info("loading index managers...");
		
		Collection<ConfigurationValue> indexManagers = m_multiValueConfiguration.get(INDEX_MANAGER_KEY);
        
		int i=0;
		for (ConfigurationValue currentIndexManager : indexManagers) {
			String indexManagerClass = currentIndexManager.getValueAsString();
			getLogger().fine("loading " + indexManagerClass);
			MultiValueConfiguration description = currentIndexManager.getDescription();
			
			for (ConfigurationValue value : description.get(INDEX_TYPE_KEY)) {
				String indexType = value.getValueAsString();
				
				addIndexManager(indexType, indexManagerClass, "indexManager_" + i, multiValueConfiguration);
			}
			
			i++;
		}
		
		String uriName = "urn:catwiesel:store:";
		try {
			// The three-argument java.net.URI constructor takes scheme, scheme-specific part and
			// fragment. The joined identification strings therefore become the quoted fragment.
			java.net.URI uri = new java.net.URI(uriName, null, getExtensionReflectingIndexManagerConfiguration());
			m_uri = new URIImpl(uri.toString());
		} catch (URISyntaxException e) {
			getLogger().log(Level.WARNING, "Could not translate 2 strings into valid URI: '" + uriName + "' and '" + getExtensionReflectingIndexManagerConfiguration() + "'", e);
			throw new CatwieselException("Could not translate 2 strings into valid URI: '" + uriName + "' and '" + getExtensionReflectingIndexManagerConfiguration() + "'", e);
		}        
		
		// Relies on init having created the category manager before the index managers.
		if (m_categoryManager == null) {
			getLogger().severe("Fatal error: no CategoryManager  specified");
			throw new CatwieselException("Fatal error: no CategoryManager specified");
		}
		
		getLogger().info("index managers successfully loaded");
	}
	
	
	/**
	 * Joins the identification strings with "_". For example, two managers with identifiers x and
	 * y give "x_y" or "y_x", following HashMap iteration order. An empty map gives "". No
	 * separator is added while the text so far is still empty.
	 */
	private String getExtensionReflectingIndexManagerConfiguration() {
		String toReturn = "";
		
		for (String currentManagerString : m_indexManagers.keySet()) {
			IndexManager currentManager = m_indexManagers.get(currentManagerString);
			
			if (!"".equals(toReturn)) {
				toReturn = toReturn + "_";
			}
			
			toReturn = toReturn + currentManager.getIdentificationString();
		}
		
		return toReturn;
	}
	
	/**
	 * Creates a manager only for a new localName. Otherwise the existing instance is registered
	 * for one more type. The class needs a public constructor taking a MultiValueConfiguration and
	 * a DocumentFactory.
	 */
	private void addIndexManager(String indexType, String indexManagerName, String localName, MultiValueConfiguration multiValueConfiguration) throws CatwieselException {
		if (!m_indexManagers.containsKey(localName)) {
			Class[] indexManagerParameters = {MultiValueConfiguration.class, DocumentFactory.class};
			try {
				Class<?> indexManagerClass = Class.forName(indexManagerName);
				Constructor<?> constructor = indexManagerClass.getConstructor(indexManagerParameters);
				ConfigurationValue configForIndexManager = multiValueConfiguration.getFirst(indexManagerName);
				
				MultiValueConfiguration configToUse;
				// Uses the full configuration's first value under the class name when it is a
				// nested configuration. Otherwise an empty configuration is used.
				if ((configForIndexManager != null) && (configForIndexManager.isConfigurationValue())) {
					configToUse = multiValueConfiguration.getFirstAsConfiguration(indexManagerName);
				}
				else {
					configToUse = new MultiValueConfiguration();
				}
				Object[] params = {configToUse, m_documentFactory};
		        IndexManager indexManager = (IndexManager) constructor.newInstance(params);
		        m_indexManagerQueue.addIndexManager(indexType, indexManager);
		        m_indexManagers.put(localName, indexManager);
		        
		        // This check runs only when a manager is first created, for the type that caused
		        // its creation. The reuse branch below never sets m_indexAccessor.
		        if (indexType.equals("text")) {
		        	if (indexManager instanceof IndexLightweightAccess) {
		        		m_indexAccessor = (IndexLightweightAccess)indexManager;
		        	}
		        	else {
		        		getLogger().severe("IndexManager for index type 'text' must implement interface IndexAccessor!");
		        	}
		        }
		        
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "Unable to instanciate " + indexManagerName + ", will throw CatwieselException", e);
				throw new CatwieselException("Unable to instantiate " + indexManagerName, e);
			}
		}
		else {
			m_indexManagerQueue.addIndexManager(indexType, m_indexManagers.get(localName));
		}
	}
	
	
	/**
	 * Filters are added to the chain in the order the configuration returns their class names.
	 * Each is constructed with the full configuration rather than a section of its own. One
	 * failing filter aborts init.
	 */
	private DataFilterChain getDataFilterChain(MultiValueConfiguration multiValueConfiguration) throws ConfigurationException, CatwieselException {
		DataFilterChain dataFilterChain = new DataFilterChain();
		
		getLogger().info("loading data filters...");
		Collection<ConfigurationValue> dataFilters = m_multiValueConfiguration.get(DATA_FILTER_KEY);
		for (ConfigurationValue currentDataFilter : dataFilters) {
			String dataFilterClassName = currentDataFilter.getValueAsString();
			
			try {
				Class<?> dataFilterClass = Class.forName(dataFilterClassName);
				Class<?>[] parameterClasses = {MultiValueConfiguration.class};
				Constructor<?> constructor = dataFilterClass.getConstructor(parameterClasses);
				Object[] parameters = {multiValueConfiguration};
				DataFilter dataFilter = (DataFilter)constructor.newInstance(parameters);
				getLogger().fine("adding data filter " + dataFilterClassName);
				dataFilterChain.addFilter(dataFilter);
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "Failed to instanciate " + dataFilterClassName, e);
				throw new CatwieselException("Failed to instanciate " + dataFilterClassName, e);
			}
		}
		
		getLogger().info("data filters successfully loaded");
		return dataFilterChain;
	}
	
	
	private void loadImporters(MultiValueConfiguration multiValueConfiguration) throws CatwieselException, ConfigurationException {
		getLogger().info("loading importers...");
		
		try {
			// Either accessor may be null here, depending on which interfaces the category manager
			// and the text index manager implement.
			m_importerHelper = new ImporterHelper(m_infoDocAccessor, m_indexAccessor, m_categoryManager);
			// The helper is set on the queue class before the shared queue instance is fetched.
			ImporterInputQueue.setImporterHelper(m_importerHelper);
			m_importerInputQueue = ImporterInputQueue.getInstance();
		} catch (ImporterException e) {
			throw new CatwieselException(e);
		}
		
        Collection<ConfigurationValue> importers = m_multiValueConfiguration.get(IMPORTER_KEY);
        
        int i=0;
        for (ConfigurationValue currentImporter : importers) {
        	String importerClass= currentImporter.getValueAsString();
        	MultiValueConfiguration description = currentImporter.getDescription();
        	Collection<ConfigurationValue> importTypes = description.get(IMPORT_TYPE_KEY);
        	for (ConfigurationValue importTypeValue : importTypes) {
        		String importType = importTypeValue.getValueAsString();
        		// Importer settings come from the full configuration under the class name. If that
        		// yields null, addImporter substitutes an empty configuration.
        		addImporter(importType, importerClass, "importer_" + i, multiValueConfiguration.getFirstAsConfiguration(importerClass));
        	}
            
            i++;
        }
        
        getLogger().info("importers successfully loaded");
	}
	
	
	/**
	 * Uses the same create-once, register-per-type scheme as addIndexManager. The class needs a
	 * public constructor taking a MultiValueConfiguration, an ImporterHelper and a
	 * CategoryManager.
	 */
	private void addImporter(String importType, String importerName, String localName, MultiValueConfiguration multiValueConfiguration) throws CatwieselException {
		if (!m_importers.containsKey(localName)) {
			getLogger().fine("loading " + importerName);
			Class[] importerParameters = {MultiValueConfiguration.class, ImporterHelper.class, CategoryManager.class};
			try {
				MultiValueConfiguration importerConfiguration = multiValueConfiguration;
				if (importerConfiguration == null) {
					importerConfiguration = new MultiValueConfiguration();
				}
				Class<?> importerClass = Class.forName(importerName);
				Constructor<?> constructor = importerClass.getConstructor(importerParameters);
				Object[] params = {importerConfiguration, m_importerHelper, m_categoryManager};
				Importer importer = (Importer) constructor.newInstance(params);
				m_importerInputQueue.addImporter(importType, importer);
				m_importers.put(localName, importer);
			} catch (Exception e) {
				getLogger().log(Level.WARNING,"Unable to instanciate " + importerName + ", throwing CatwieselException", e );
				throw new CatwieselException("Unable to instanciate " + importerName, e);
			}
		}
		else {
			m_importerInputQueue.addImporter(importType, m_importers.get(localName));
		}
	}
	
	
	@Deprecated
	public boolean insertPreprocessedDocument(RDFContainer container, URI parentUri) throws CatwieselException {
		throw new UnsupportedOperationException("Sorry! This operation is not supported any more");
	}
	
	/**
	 * The normalised path becomes the "source" entry. A directory is typed "aperture_directory",
	 * and any other file gets the guessed MIME type, falling back to "unknown". parentUri is
	 * passed through unchanged.
	 */
	public URI importFile(String userFileName, String parentUri) throws ImporterException, FatalImporterException {
		String fileName = FileHandling.getNormalizedPath(userFileName);
		
		String type;
		
		File file = new File(fileName);
		if (file.isDirectory()) {
			type = "aperture_directory";
		}
		else {
			
			type = MimeTypeManager.guessMimeType(file, "unknown");
		}
		
		ImportConfiguration importConfiguration = new ImportConfiguration(type);
		importConfiguration.add("source", fileName);
		importConfiguration.add("parentUri", parentUri);
		
		return importData(importConfiguration);
	}
	
	/**
	 * Runs startImport on the calling thread and returns the URI it gives back. A
	 * ConfigurationException from the queue is reported as a FatalImporterException.
	 */
	public URI importData(ImportConfiguration importConfiguration) throws ImporterException, FatalImporterException {
		getLogger().info("starting import");
		
		URI toReturn;
		
		try {
			toReturn = m_importerInputQueue.startImport(importConfiguration);
		} catch (ConfigurationException e) {
			getLogger().log(Level.WARNING,"Wrong configuration" , e);
			throw new FatalImporterException("Wrong configuration", e);
		}
		
		getLogger().info("import finished");
		
		return toReturn;
	}
	
	
	/**
	 * Keeps the thread captured at creation, so stopImport asks the importer queue to stop the
	 * import belonging to that thread.
	 */
	private class ImportStopperImplementation implements ImportStopper {
		private Thread m_thread;

		public ImportStopperImplementation(Thread thread) {
			m_thread = thread;
		}
		
		@Override
		public void stopImport() {
			CatwieselDocumentStore.this.m_importerInputQueue.stopImport(m_thread);
		}
	}
	
	
	/**
	 * Captures the calling thread. Call it on the thread that runs importData and hand the stopper
	 * to whichever thread should be able to cancel the import.
	 */
	public ImportStopper getImportStopper() {
		return new ImportStopperImplementation(Thread.currentThread());
	}
	
	
	public static Logger getLogger() {
		return m_logger;
	}
	
	/**
	 * Uses CategorySearcher.MAX_RESULTS as the bound and no exclusion list.
	 */
	public ResultList getCategoryProposals(ResultList resultList) throws IllegalArgumentException {
		return getCategoryProposals(resultList, false, CategorySearcher.MAX_RESULTS, null);
	}
	
	public ResultList getCategoryProposals(ResultList resultList, boolean onlyFirstLevel, List<Category> exclusionList) throws IllegalArgumentException {
		return getCategoryProposals(resultList, onlyFirstLevel, CategorySearcher.MAX_RESULTS, exclusionList);
	}
	
	/**
	 * Searches for a given number of category proposal for the given document.
	 *   
	 * @param resultList the ResultList containing one result, which is the one for which proposal will be generated
	 * @param onlyFirstLevel set this to true if you only wish to get category proposals from the first category level, 
	 *                       i.e. those categories directly under the virtual root node
	 * @param upperBound the maximum number of results to return
	 * @param exclusionList a list of categories which shall never be returned
	 * @return a new list containing only category information without any document information
	 * @throws IllegalArgumentException thrown if the given ResultList contains more than one document
	 */
	public ResultList getCategoryProposals(ResultList resultList, boolean onlyFirstLevel, int upperBound, List<Category> exclusionList) throws IllegalArgumentException {
		if (resultList.size() > 1) {
			throw new IllegalArgumentException("Category proposals are made for one document, not for " + resultList.size());
		}
		// the proposals come from the categories of the documents similar to the given one; the
		// document itself, the best hit of its own similarity search, is left out
		CatwieselResultList similarDocuments = new CatwieselResultList();
		// An empty list skips the similarity search, and the category searcher gets an empty list
		// of similar documents.
		if (resultList.size() == 1) {
			Document document = resultList.getDocument(0).getDocument();
			ResultList hits = search(new SimilarityQuery(document));
			// Collects at most MAX_RESULTS similar documents, independent of upperBound, which
			// only limits the returned categories. Every hit equal to the document is skipped, not
			// just the first one.
			for (int i = 0; i < hits.size() && similarDocuments.size() < CategorySearcher.MAX_RESULTS; i++) {
				if (!hits.getDocument(i).getDocument().equals(document)) {
					similarDocuments.addDocument(hits.getDocument(i));
				}
			}
		}
		return m_categorySearcher.getCategoryProposals(similarDocuments, onlyFirstLevel, upperBound, exclusionList);
	}
	
	public ResultList search(Query query) {
		getLogger().fine("searching for " + query);
		return m_indexManagerQueue.search(query);
	}
	
	public Set<Document> simpleSearch(URI attributeUri, Object value) {
    	getLogger().fine("searching for all documents with " + value + " in attribute " + attributeUri);
        return m_indexManagerQueue.simpleSearch(attributeUri, value);
    }
	
	public Set<Category> getRootCategories() {
		getLogger().finer("returning all root categories");
		return m_categoryManager.getRootCategories();
	}
	
	/**
	 * The LinkedHashSet keeps each root followed by its underlying categories. A category reached
	 * from two roots appears once, at its first position.
	 */
	public Set<Category> getAllCategories() {
		getLogger().finer("returning all categories in the store");
		Set<Category> toReturn = new LinkedHashSet<Category>();
		
		Set<Category> rootCategories = m_categoryManager.getRootCategories();
		
		Iterator<Category> iterator = rootCategories.iterator();
		while (iterator.hasNext()) {
			Category category = iterator.next();
			toReturn.add(category);
			toReturn.addAll(category.getAllUnderlyingCategories());
		}
		
		return toReturn;
	}
	
	/**
	 * Existence is checked through the category manager before the factory builds the document. An
	 * unknown URI raises a CatwieselException.
	 */
	public Document getDocument(URI uri) throws CatwieselException {
		getLogger().finer("returning document " + uri);
		if (m_categoryManager.exists(uri)) {
			return m_documentFactory.getDocument(uri);
		}
		else {
			getLogger().warning("URI " + uri + " does not exist!");
			throw new CatwieselException("URI " + uri + " does not exist!");
		}
	}
	
	/**
	 * Throws for an unknown URI as well as for a URI that exists but is not a category.
	 */
	public Category getCategory(URI uri) throws CatwieselException {
		getLogger().finer("returning category " + uri);
		if (m_categoryManager.exists(uri)) {
			if (m_categoryManager.isCategory(uri)) {
				return m_documentFactory.getCategory(uri);
			}
			else {
				getLogger().warning("Entry specified by '" + uri + "' is not a category.");
				throw new CatwieselException("Entry specified by '" + uri + "' is not a category.");
			}
		}
		else {
			throw new CatwieselException("URI " + uri + " does not exist!");
		}
	}
	
	public boolean exists(URI uri) {
		getLogger().finer("checking existance of URI " + uri);
		return m_categoryManager.exists(uri);
	}
	
	/**
	 * The URI comes from the importer helper, so this needs a fully initialised store.
	 */
	public Category addRootCategory(String name) throws CatwieselException {
		return addRootCategory(name, m_importerHelper.createURI());
	}
	
	/**
	 * The category is written like any other entry: an attribute map with its name and, in the
	 * "structure" group, the virtual root as parent. It is inserted through the index queue and
	 * then read back through the factory.
	 */
	public Category addRootCategory(String name, URI uri) throws CatwieselException {
		getLogger().fine("creating new root category with name " + name);
		AllTypesMultiValueMap allTypesMap = AllTypesMultiValueMap.createForCategory(uri, AllTypesMultiValueMap.EMPTY_COLLECTION_OF_PAIRS.iterator(), false);
		allTypesMap.add(AttributeURIs.CATEGORY_NAME, name);
		allTypesMap.add("structure", AttributeURIs.PARENT_URI, Catwiesel.VIRTUAL_ROOT_URI);
		m_indexManagerQueue.insert(allTypesMap);
		
		return m_documentFactory.getCategory(uri);
	}
	
	/**
	 * Removes the link between the virtual root and the category, returning the category manager's
	 * result.
	 */
	public boolean removeRootCategory(URI uri) {
		return m_categoryManager.remove(Catwiesel.VIRTUAL_ROOT_URI, uri);
	}
	
	/**
	 * Clears every index manager first and then the category structure. Importers and the store
	 * URI are left as they are.
	 */
	public void deleteAllDocumentsAndCategoryStructureAndReinitialize() {
		for (String managerKey : m_indexManagers.keySet()) {
			IndexManager manager = m_indexManagers.get(managerKey);
			manager.deleteAllDocumentsAndReinitialize();
		}
		m_categoryManager.deleteCategoryStructureAndReinitialize();
	}
	
	public Map<String, ImportConfiguration> getImportCapabilities() {
		getLogger().finer("returning import capabilities");
		return m_importerInputQueue.getImportCapabilities();
	}
	
	/**
	 * Delegates to the index queue.
	 */
	public Set<SimilarityMeasure> getSimilarityMeasures() {
		return m_indexManagerQueue.getSimilarityMeasures();
	}
	
	/**
	 * The null checks cover a store whose init stopped early. The queue destroy calls are static
	 * and tear down the shared queue instances. Synchronized, as the hook thread calls it
	 * beside explicit shutdowns.
	 */
	private synchronized void shutDown(boolean removeHookFlag) {
		if (!m_pleaseDontCloseMeAgain) {
			getLogger().info("shutting down CatwieselDocumentStore");
			
			// the importer helper is missing if initialization failed before the importers were loaded
			if (m_importerHelper != null) {
				// The URI counter is saved before the queues and the category manager are shut
				// down.
				m_importerHelper.saveMaxURINumber();
			}
			
			IndexManagerQueue.destroy();
			ImporterInputQueue.destroy();

			if (m_categoryManager != null) {
				m_categoryManager.close();
			}
			// Set only after the steps above succeed. If one of them throws, the flag stays false
			// and a later call tries again.
			m_pleaseDontCloseMeAgain = true;
			
			// The hook thread passes false, because removing a shutdown hook while the JVM is
			// already shutting down throws IllegalStateException.
			if (removeHookFlag && m_shutdownHook!=null) {
				Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
				m_shutdownHook=null;
			}
		}
		else {
			getLogger().info("CatwieselDocumentStore is already shut down");
		}
	}
	
	/**
	 * Serializes explicit shutdowns with each other and with the hook thread's shutDown(false).
	 */
	public synchronized void shutDown() {
		shutDown(true);
	}
	
	/**
	 * Null until init has loaded the clusterer.
	 */
	public Clusterer getClusterer() {
		return m_clusterer;
	}
}
