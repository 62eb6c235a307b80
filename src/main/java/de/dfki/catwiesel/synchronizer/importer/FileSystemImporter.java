package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.ConfigurationManager;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.MimeTypeManager;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * FileSystemImporter is responsible for representing folders of a file system.
 * It recursively iterates over folder contents and creates EnhancedRawData
 * objects for each entity (children AND folders alike) which will be send to
 * the ImporterInputQueue. Thus, entities will be processed by other Importers
 * afterwards. The directory nodes themselves are handed to the
 * IndexManagerQueue.
 */
public class FileSystemImporter implements Importer {

	/**
	 * Compiled from the exclusion file; matched against bare file names, never against full paths.
	 */
	private LinkedList<Pattern> m_excludePatterns;
	private MultiValueConfiguration m_myConfiguration;
	private ImporterInputQueue m_importerInputQueue;
	private IndexManagerQueue m_indexManagerQueue;
	private ImporterHelper m_importerHelper;
	private List<String> m_typeList;
	private Map<String, ImportConfiguration> m_importCapabilities;
	/**
	 * A thread's key stays in this map until reset() removes it, so a stop request also ends every
	 * later import that runs on the same thread.
	 */
	private Map<Thread, Boolean> m_stopRequests = Collections.synchronizedMap(new HashMap<Thread, Boolean>());
	private static final String EXCLUDE_LIST_KEY = "exclusion";
	private static final String EXTENSION_MAPPING_KEY = "extensionMapping";
	private static final String NOT_AVAILABLE = "not available";
	
	private static Logger m_logger = Logger.getLogger(
			FileSystemImporter.class.getPackage().getName()
					+ "#Importer"
			);


	/**
	 * Creates a FileSystemImporter object. It will fetch a list of expressions
	 * for file exclusion as defined in the configuration.
	 * 
	 * @param configuration
	 *            configuration object used to configure the importer
	 * @param importerHelper
	 *            for benefit of ImporterHelper operations provided
	 * @param categoryManager
	 */
	public FileSystemImporter(MultiValueConfiguration configuration, ImporterHelper importerHelper,
			CategoryManager categoryManager) throws ImporterException,
			ConfigurationException {
		m_myConfiguration = configuration;
		m_importerHelper = importerHelper;
		m_importerInputQueue = ImporterInputQueue.getInstance();
		m_indexManagerQueue = IndexManagerQueue.getInstance();
		
		// The exclusion key is optional. When it is absent, no patterns are loaded and nothing is
		// excluded.
		String excludeFile = ConfigurationManager.getAsStringIfExists(m_myConfiguration, EXCLUDE_LIST_KEY);

		storeExcludePatternsFromFile(excludeFile);

		m_typeList = new LinkedList<String>();
		m_typeList.add("native/directory");
		
		createImportCapabilities();
	}


    /**
     * Each non-empty line that does not start with "//" is compiled as a regular expression.
     * Whitespace around the text stays part of the pattern. A line that is not a valid expression
     * makes Pattern.compile throw, and that exception leaves the constructor.
     */
    private void storeExcludePatternsFromFile(String excludeFile) {
        m_excludePatterns = new LinkedList<Pattern>();

		// read exclusions into list
		if (excludeFile != null) {
            String absoluteExcludeFile = FileHandling.getNormalizedPath(excludeFile);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(absoluteExcludeFile), "UTF-8"))) {
				String line = reader.readLine();

				while (line != null) {
					if (line.length() > 0 && !line.startsWith("//")) {
						m_excludePatterns.add(Pattern.compile(line));
					}
					line = reader.readLine();
				}

			} catch (FileNotFoundException e) {
				// A missing file is not an error: the importer runs with an empty exclusion list.
				getLogger().warning("File exclusion list " + excludeFile + " does not exist! No files will be excluded.");
			} catch (IOException e) {
				// Patterns compiled before the read error are kept.
				getLogger().log(Level.WARNING, "Error while reading file exclusion list. Some expressions may have not been read.", e);
			}
		}
    }

    private void createImportCapabilities() {
		m_importCapabilities = new HashMap<String, ImportConfiguration>();
		ImportConfiguration directoryConfiguration = new ImportConfiguration("native/directory");
		directoryConfiguration.add(ImportConfiguration.SOURCE_KEY, "The pathname of the directory.");
		directoryConfiguration.add(ImportConfiguration.PARENT_URI_KEY, "The URI of the parent category.");
		directoryConfiguration.add(EXCLUDE_LIST_KEY, "The name of a file containing input patterns to be excluded from import process" );
		directoryConfiguration.add(EXTENSION_MAPPING_KEY, "Additional mappings of file extensions to import types. This key should have a list of \"extension-to-import type-mappings\" as value" );
		directoryConfiguration.addDefaultImportAttributes();
		
		m_importCapabilities.put("native/directory", directoryConfiguration);
	}


	@Override
	public boolean process(EnhancedRawData data) throws ImporterException,
			FatalImporterException {

		// Only "native/directory" is handled. Returning false tells the ImporterInputQueue that
		// this importer did not take the data.
		if (m_typeList.contains(data.getImportType())) {			
			// Returning true on a stop makes the queue treat the directory as handled, so it logs
			// no import failure.
			if (m_stopRequests.containsKey(Thread.currentThread())) {
				getLogger().info("Got stop request, processing stops");
				return true;
			}
			
			// log the processed source
			getLogger().fine(this.getClass().getName() + " is processing data source " + data.getSource());

			// handle source data
			File directory = (File) data.getData();

			if (directory.canRead()) {

				// create directory node
				AllTypesMultiValueMap map = AllTypesMultiValueMap.createForCategory(data);

				map.add(AttributeURIs.CATEGORY_NAME, directory.getName());
			
				AllTypesMultiValueMap.addAdditionalMetaAttributes(map, data.getMetaAttributeIterator());

				map.add("structure", AttributeURIs.PARENT_URI, data.getParentURI());

				// index directory node
				getLogger().finer(this.getClass().getName() + " is putting data into the IndexManagerQueue"	);
				m_indexManagerQueue.insert(map);
				

				// list() gives null on an I/O error. The directory node is then indexed with no
				// children and the call still returns true.
				String[] files = directory.list();

				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						
						// Checked before each child, so a stop takes effect between entries.
						// Children already dispatched stay dispatched.
						if (m_stopRequests.containsKey(Thread.currentThread())) {
							getLogger().info("Got stop request, processing stops");
							return true;
						}
					
						// create file object
						File newFile = new File(directory, files[i]);
						
						// Uses the name only. An excluded directory is not descended into.
						if (! isExcluded(newFile.getName())) {
						
							// determine import type
							String type = null;
	
							if (newFile.isDirectory()) {
								// the prefix below makes it "native/directory"
								type = "directory";
							} else {
								
								getLogger().finer("Will check mime type of " + newFile.getPath());
								// Content-based detection comes first. The configured extension
								// mapping is only a fallback when detection gives null.
								type = MimeTypeManager.guessMimeType(newFile, null);
								if (type == null) {
									type = getTypeByExtension(newFile);
								}
								
							}
	
							if (type == null) {
								type = FileSystemImporter.NOT_AVAILABLE;
							} else {
								// Every detected type gets the prefix, so the queue dispatches it
								// as "native/" + type. Untyped entries get NOT_AVAILABLE, which is
								// not prefixed.
								type = "native/" + type;
							}
	
							// create data object for the child
							try {
								// The canonical path is the source, so the index lookup by source
								// finds a URI created by an earlier import of the same file, even
								// when it was reached through a different path. The directory's
								// URI becomes the child's parent.
								EnhancedRawData newData = m_importerHelper.getEnhancedRawData(newFile, newFile.getCanonicalPath(), 
										data.getURI(), type, false);
								EnhancedRawData.addAdditionalMetaAttributes(newData, data.getMetaAttributeIterator());
								
								if (! type.equals(FileSystemImporter.NOT_AVAILABLE)) {
									newData.setMimeType(type);
								}
	
								// add the modification date and its time of day
								Date modificationDate = new Date(newFile.lastModified());
								newData.addAttribute(AttributeURIs.MODIFICATION_DATE, modificationDate );
								// 24-hour time of day in the default time zone. A file modified at
								// 14:05 gets "1405".
								newData.addAttribute(AttributeURIs.DYNAQ_SIGNIFICANT_TIME, new SimpleDateFormat("HHmm").format(modificationDate));
								
								// add to queue for importing
								getLogger().finer(this.getClass().getName()	+ " is putting data from " + newData.getSource()
												+ " into the ImporterQueue");
								
								// Subdirectories come back here through the queue on the same
								// thread when this importer is registered for "native/directory".
								// Recursion depth therefore follows directory depth, and one stop
								// request covers the whole tree.
								m_importerInputQueue.process(newData);
	
							} catch (IOException e) {
								getLogger().log(Level.WARNING,	"Cannot get canonical path of file '" + newFile.getName() + "'", e);
								// A single path that cannot be canonicalised aborts the whole
								// walk, not just this entry.
								throw new FatalImporterException(
										"Cannot get canonical path of file '" + newFile.getName() + "'", e);
							}
						}
					}
				}

				// everything's fine
				return true;

			} else {
				getLogger().warning("Cannot read directory '" + data.getSource() + "'");
				// An unreadable start or subdirectory is fatal. startImport wraps this in an
				// ImporterException.
				throw new FatalImporterException("Cannot read directory '" + data.getSource() + "'");
			}

		} else {
			return false;
		}

	}


	@Override
	public URI startImport(ImportConfiguration importConfiguration)
			throws ImporterException, ConfigurationException {
		String importType = importConfiguration.getImportType(); 

		if (m_typeList.contains(importType)) {

			try {
				String pathname = importConfiguration.getUniqueAsString(ImportConfiguration.SOURCE_KEY);
				String absolutePathname = FileHandling.getNormalizedPath(pathname);
				File file = new File(absolutePathname);
				String parentUriString = importConfiguration.getUniqueAsString(ImportConfiguration.PARENT_URI_KEY);
				URI parentURI;
				// This literal parent value attaches the imported tree under the virtual root
				// instead of an existing node.
				if ("virtual:nonexistentRootNode".equals(parentUriString)) {
					parentURI = Catwiesel.VIRTUAL_ROOT_URI;
				} else {
					parentURI = new URIImpl(parentUriString);
				}

				EnhancedRawData data = m_importerHelper.getEnhancedRawData(file, file.getCanonicalPath(), 
						parentURI, importType, false);
				// Fixed attributes go on the root data only. process copies its meta attributes
				// onto each child, and the children pass them further down.
				data.addFixedAttributesIfAny(importConfiguration);

				// The boolean result is ignored. The type was already checked above, so process
				// handles this data.
				this.process(data);

				return data.getURI();

			} catch (IOException e) {
				getLogger().log(Level.WARNING,	"Cannot read file", e);
				throw new ImporterException(e);
			
			} catch (FatalImporterException e) {
				throw new ImporterException(e);
			}

		} else {
			// null means this importer does not handle the type. ImporterInputQueue.startImport
			// then skips saving the URI counter.
			return null;
		}
	}


	@Override
	public Map<String, ImportConfiguration> getImportCapabilities() {
		return m_importCapabilities;
	}


	/** Only for internal use. This is a static reference on getting the logger.
	 * @return Logger object
	 */
	public static Logger getLogger() {
		return m_logger;
	}

	/** Checks if the given filename matches one of the exclude patterns.
	 * @param fileName Name of the file
	 * @return True if the file should be excluded.
	 */
	private boolean isExcluded(String fileName)  {
		
		// Stops at the first pattern that matches. matches() needs the whole name to match, so
		// "tmp" excludes "tmp" but not "tmp.txt".
		boolean toReturn = false;
		
		Iterator<Pattern> i = m_excludePatterns.iterator();
		while (i.hasNext() && toReturn == false) {
			Pattern current = i.next();
			Matcher matcher = current.matcher(fileName);
			toReturn = matcher.matches();
		}
		
		return toReturn;
		
	}


	/**
	 * Returns (if possible) the the import type for the given file based on
	 * this importer's configuration.
	 * 
	 * @param file
	 *            the file where an import type shall be guessed
	 * @return A value of type String, if the file's extension is known. null
	 *         otherwise.
	 */
	private String getTypeByExtension(File file) {
		String toReturn = null;
		
		String name = file.getName();
		int index = -1;
		// Searches from the end, so only the last extension counts: "archive.tar.GZ" gives "gz". A
		// leading dot counts too: ".bashrc" gives "bashrc".
		for (int i = name.length() - 1; i >= 0; i--) {
			if (name.charAt(i) == '.') {
				index = i;
				break;
			}
		}
		
		if (index >= 0) {
			String extension = name.substring(index + 1);
			extension = extension.toLowerCase();
			
			try {
				// A mapping key with the wrong shape is logged and treated as no mapping, so the
				// type stays null.
				MultiValueConfiguration extensionMappings = m_myConfiguration.getUniqueAsConfiguration(FileSystemImporter.EXTENSION_MAPPING_KEY);
				toReturn = ConfigurationManager.getAsStringIfExists(extensionMappings, extension);
			} catch (ConfigurationException e) {
				getLogger().warning("Illegal usage of " + FileSystemImporter.EXTENSION_MAPPING_KEY + ". Ignored");
			}
		}
		
		return toReturn;
	}
	
	@Override
	public void stopImport(Thread threadToStop) {
		synchronized (m_stopRequests) {
			m_stopRequests.put(threadToStop, Boolean.TRUE);
		}
	}
	
	@Override
	public void reset(Thread threadToStop) {
		synchronized (m_stopRequests) {
			m_stopRequests.remove(threadToStop);
		}
	}

	@Override
	public ImportConfiguration getImportCapabilities(String type) {
		return m_importCapabilities.get(type);
	}
	

}
