/*
 * Imports files and directory trees from the local file system by running an Aperture
 * FileSystemCrawler. The constructor reads static settings (exclusion patterns, a text file size
 * limit, Aperture configuration resources) and builds one import configuration per supported file
 * type. startImport checks the source and parent category and assembles the data source with its
 * exclusion boundaries. It can attach persistent access data, then crawls with a
 * CatwieselCrawlerHandler that receives the root EnhancedRawData, and returns the first URI the
 * handler reports. While a crawl runs, the crawler is registered under the calling thread so
 * stopImport from another thread can stop it.
 */
package de.dfki.catwiesel.synchronizer.importer.aperture.file;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.FatalImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.synchronizer.importer.aperture.CatwieselCrawlerHandler;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.MimeTypeManager;
import de.dfki.catwiesel.vocabulary.StringConstants;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.base.FileAccessData;
import org.semanticdesktop.aperture.accessor.impl.DefaultDataAccessorRegistry;
import org.semanticdesktop.aperture.crawler.filesystem.FileSystemCrawler;
import org.semanticdesktop.aperture.datasource.config.DomainBoundaries;
import org.semanticdesktop.aperture.datasource.config.RegExpPattern;
import org.semanticdesktop.aperture.datasource.filesystem.FileSystemDataSource;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.rdf.impl.RDFContainerFactoryImpl;

public class ApertureFileSystemImporter implements Importer {

	private ImporterHelper m_importerHelper;

	/**
	 * Used to check that the parent URI is a category before crawling, and passed on to each
	 * crawler handler.
	 */
	private CategoryManager m_categoryManager;

	private Map<String, ImportConfiguration> m_importCapabilities;

	private List<String> m_typeList;

	/**
	 * Compiled once from the importer configuration and added to the boundaries of every import,
	 * ahead of any per-import patterns.
	 */
	private LinkedList<Pattern> m_staticExcludePatterns = new LinkedList<Pattern>();

	/**
	 * Passed unchanged to each crawler handler; null when the configuration key is absent.
	 */
	private String m_apertureExtractorRegistryConfigurationFile = null;

	private String m_apertureMimeConfigurationFile = null;

	/**
	 * Size limit in MB handed to each crawler handler; it stays -1 when the key is missing or not
	 * a number.
	 */
	private double m_skipTextfileSize = -1;

	/** The crawler currently running for each thread that started an import */
	private Map<Thread, FileSystemCrawler> m_activeCrawlers = Collections.synchronizedMap(new HashMap<Thread, FileSystemCrawler>());

	/** option to identify the mime type of the files to be crawled */
	public static final String IDENTIFY_MIME_TYPE_OPTION = "-identifyMimeType";

	/** option to switch on extraction of contents */
	public static final String EXTRACT_CONTENTS_OPTION = "-extractContents";

	/** show more detailed messages by switching verbose mode on */
	public static final String VERBOSE_OPTION = "-verbose";

	private static final String APERTURE_EXTRACTOR_REGISTRY_CONFIGURATION_FILE =
		"apertureExtractorRegistryConfigurationFile";

	/** mime type configuration resource handed to the crawler handler */
	private static final String APERTURE_MIME_CONFIGURATION_RESOURCE =
		"apertureMimeConfigurationResource";

	public static final String EXCLUSION_PATTERN_KEY = "exclusionPattern";

	public static final String EXCLUSION_LIST_FILE_KEY = "exclusionListFile";

	public static final String EXCLUSION_LIST_KEY = "exclusionList";

	/**
	 * Import attribute naming the file in which Aperture keeps access data between crawls.
	 */
	public static final String FILE_ACCESS_DATA_KEY = "apertureAccessDataFile";

	/** Text files bigger than this (in MB) will be skipped */
	public static final String SKIP_TEXTFILE_SIZE_KEY = "skipTextfileSize";

	public static final String FILE_ACCESS_SYNCHRONIZATION_FREQUENZY = "apertureAccessSynchronizationFrequency";

	/** When importing a file instead of a directory this key specifies the URI used to index this file; not present if a directory is imported */
	public static final String SINGLE_FILE_URI_KEY = "singleFileUri";

	private static Logger m_logger = Logger.getLogger(ApertureFileSystemImporter.class.getPackage().getName() + "#Importer");

// --------------------------------- constructor --------------------------------------------

	/**
	 * @throws ConfigurationException if the configuration parameters of this importer cannot be read
	 */
	public ApertureFileSystemImporter(
		MultiValueConfiguration multiValueConfiguration
		, ImporterHelper importerHelper
		, CategoryManager categoryManager
		) throws ConfigurationException {

		m_importerHelper = importerHelper;
		m_categoryManager = categoryManager;
		m_typeList = new LinkedList<String>();
		m_typeList.add("aperture_directory");

		// Each configured pattern is compiled here, so an invalid expression makes construction
		// fail with PatternSyntaxException rather than failing during an import.
		Collection<ConfigurationValue> excludePatterns = multiValueConfiguration.get(EXCLUSION_PATTERN_KEY);
		for (ConfigurationValue pattern : excludePatterns) {

			m_staticExcludePatterns.add(Pattern.compile(pattern.getValueAsString()));
		}

		String skipTextFileSize = multiValueConfiguration.getFirstAsString(SKIP_TEXTFILE_SIZE_KEY);
		if (skipTextFileSize != null) {

			try {

				// Example: a value of 2.5 makes text files larger than 2.5 MB be skipped.
				this.m_skipTextfileSize = Double.parseDouble(skipTextFileSize);
				getLogger().info("Setting maximal text file size to "+m_skipTextfileSize+" MB");

			} catch (NumberFormatException e) {

				getLogger().warning("Value of "+SKIP_TEXTFILE_SIZE_KEY+" key is not a number! No text files will be skipped.");
			}
		}

		m_apertureExtractorRegistryConfigurationFile = multiValueConfiguration.getFirstAsString(APERTURE_EXTRACTOR_REGISTRY_CONFIGURATION_FILE); // may return null
		m_apertureMimeConfigurationFile = multiValueConfiguration.getFirstAsString(APERTURE_MIME_CONFIGURATION_RESOURCE); // may return null

		createImportCapabilities();
	}

	/**
	 * Appends one compiled pattern for each usable line of the UTF-8 file to excludePatterns; a
	 * null file name adds nothing. Lines are not trimmed, so a line with a space before // is
	 * compiled as a pattern. A missing file only logs a warning, a read error keeps the patterns
	 * read before it, and an invalid expression throws PatternSyntaxException.
	 */
	private static void fillExclusionListFromFile(String excludeFile, List<Pattern> excludePatterns) {

		if (excludeFile != null) {
			// Relative names are resolved the same way as source paths.
			excludeFile = FileHandling.getNormalizedPath(excludeFile);
			try (InputStreamReader inReader = new InputStreamReader(new FileInputStream(excludeFile), "UTF-8");
					BufferedReader reader = new BufferedReader(inReader)) {

				String line = reader.readLine();
				while (line != null) {

					if (line.length() > 0) {

						if (!line.startsWith("//")) { // "//" is comment line delimiter

							excludePatterns.add(Pattern.compile(line));
						} // ignore comment lines, because thoses are not real expressions
					} // ignore empty lines
					line = reader.readLine();		// read in next line
				}
			} catch (FileNotFoundException e) {

				getLogger().warning("File exclusion list "+excludeFile+" does not exist! No files will be excluded.");
			} catch (IOException e) {

				getLogger().log(Level.WARNING, "Error while reading file exclusion list. Some expressions may have not been read.", e);
			}
		}
	}

// ----------------------------------- methods -----------------------------------------

	private void createImportCapabilities() {

		m_importCapabilities = new HashMap<String, ImportConfiguration>();

		// Every supported type gets the same set of attributes, so each of them is accepted by
		// startImport.
		for (String importType : StringConstants.IMPORT_FILE_TYPES_SUPPORTED_BY_APERTURE) {

			ImportConfiguration directoryConfiguration = new ImportConfiguration(importType);
			directoryConfiguration.add("source", "The pathname of the file to be imported.");
			directoryConfiguration.add("parentUri", "The URI of the parent category.");
			directoryConfiguration.add(FILE_ACCESS_DATA_KEY, "Enable the storage of file access data (for later synchronization of index and data source) by specifying the name of an access file to use here. If the file exists already it will be modified, otherwise it will be created");
			directoryConfiguration.add(FILE_ACCESS_SYNCHRONIZATION_FREQUENZY, "Set synchronization interval for file access data to n: about every n inserted documents will cause the file access data to be stored permanently. Must be an integer > 0.");
			directoryConfiguration.add(EXCLUSION_LIST_FILE_KEY, "Exclude some files from being added to the index by giving a filename here. The file should contain patterns to be excluded. Each line should contain one expression, lines beginning with // will be ignored. If a directory matches one of the regular expressions none of the underlying files and directories will be imported. Watch out to escape regex specific special characters");
			directoryConfiguration.add(EXCLUSION_LIST_KEY, "Exclude some files from being added to the index by giving list of regular expressions separated by '|' here. If a directory matches one of the regular expressions none of the underlying files and directories will be imported. Watch out to escape regex specific special characters");
			directoryConfiguration.add(SINGLE_FILE_URI_KEY, "For import of a single file only: specify the URI for the document. If the source key does not correspond to a plain file, an ImporterException is thrown");
			directoryConfiguration.addDefaultImportAttributes();

			m_importCapabilities.put(importType, directoryConfiguration);
		}
	}

	@Override
	public boolean process(EnhancedRawData data) throws FatalImporterException, ImporterException {

		// This importer takes no queued data: every item is reported as not handled, and imports
		// only start through startImport.
		return false;
	}

	@Override
	public Map<String, ImportConfiguration> getImportCapabilities() {

		return m_importCapabilities;
	}

	@Override
	public URI startImport(ImportConfiguration importConfiguration) throws ImporterException, ConfigurationException {

		String importType = importConfiguration.getImportType();
		// Types without a capability entry go straight to the exception after this block.
		if (m_importCapabilities.containsKey(importType)) {

			// disposed in the finally block below, also when the import fails
			RDFContainer configuration = null;
			try {

				String pathname = importConfiguration.getUniqueAsString("source");
				String absolutePathname = FileHandling.getNormalizedPath(pathname);

				File file = new File(absolutePathname);
				if (!file.exists()) {

					throw new ImporterException("Source '"+pathname+"' does not exist");
				}

				// This branch is only reached when unknown_file_type is itself a capability key,
				// because the check above runs first; the guessed type must then have a capability
				// entry too.
				if("unknown_file_type".equals(importType)) { // try to figure out a type we can handle

					importType = MimeTypeManager.guessMimeType(file, "unknown");
					if(!m_importCapabilities.containsKey(importType)) {

						throw new ImporterException("Could not guess file type of '"+pathname+"'");
					}
				}

				RDFContainerFactoryImpl factory = new RDFContainerFactoryImpl();
				configuration = factory.newInstance("source:filesystem");
				FileSystemDataSource source = new FileSystemDataSource();
				// The root folder and, in addDomainBoundaries, the exclusions are written through
				// source into this configuration container.
				source.setConfiguration(configuration);
				source.setRootFolder(file.getAbsolutePath());

				addDomainBoundaries(source, importConfiguration);

				// dataSource gets no root folder or boundaries of its own; it shares the
				// configuration container that source filled, and it is the source given to the
				// helper and to the crawler.
				FileSystemDataSource dataSource = new FileSystemDataSource();
				dataSource.setConfiguration(configuration);
				String parentUriString = importConfiguration.getUniqueAsString("parentUri");
				if (parentUriString == null) {
					// Thrown inside the try, so the catch for Exception below turns it into an
					// ImporterException.
					throw new IllegalArgumentException("did not find parent uri attribute");
				}
				URI parentURI;
				if ("virtual:nonexistentRootNode".equals(parentUriString)) {
					parentURI = Catwiesel.VIRTUAL_ROOT_URI;
				} else {
					parentURI = new URIImpl(parentUriString);
				}
				if (!m_categoryManager.isCategory(parentURI)) {
					throw new ImporterException("parent uri '"+parentURI+"' is not a category uri!");
				}
				EnhancedRawData data;
				// With a forced URI the root item is created under that URI and FORCE_URI is set
				// for the handler; otherwise no URI is passed to the helper.
				if (importConfiguration.containsKey(SINGLE_FILE_URI_KEY)) {

					if (!file.isFile()) {

						throw new ImporterException("Configuration option "+SINGLE_FILE_URI_KEY+" is only allowed for plain files!");
					}
					String uriToBeUsed = importConfiguration.getUniqueAsString(SINGLE_FILE_URI_KEY);
					data = m_importerHelper.getEnhancedRawData(new URIImpl(uriToBeUsed), dataSource, file.getCanonicalPath(), parentURI, importType);
					data.addAttribute(CatwieselCrawlerHandler.FORCE_URI, uriToBeUsed);
				} else {
					data = m_importerHelper.getEnhancedRawData(dataSource, file.getCanonicalPath(), parentURI, importType, false);
				}
				data.addFixedAttributesIfAny(importConfiguration);

				FileSystemCrawler crawler = new FileSystemCrawler();
				crawler.setDataSource(dataSource);
				DefaultDataAccessorRegistry registry = new DefaultDataAccessorRegistry();
				crawler.setDataAccessorRegistry(registry);
				CatwieselCrawlerHandler crawlerHandlerToUse = new CatwieselCrawlerHandler(
					parentURI
					, m_importerHelper
					, data
					, m_categoryManager
					, m_apertureExtractorRegistryConfigurationFile
					, m_apertureMimeConfigurationFile
					, m_skipTextfileSize
					);
				crawler.setCrawlerHandler(crawlerHandlerToUse);

				// Without this attribute the crawler runs without access data.
				String fileAccessDataRelativeName = importConfiguration.getFirstAsString(FILE_ACCESS_DATA_KEY);
				if (fileAccessDataRelativeName != null) {

					int synchronizationFrequency = getSynchronizationFrequency(importConfiguration);

					// normalize file access data name from configuration
					fileAccessDataRelativeName = FileHandling.getNormalizedPath(fileAccessDataRelativeName);

					File accessFile = new File(fileAccessDataRelativeName);
					// Example: a frequency of 50 uses the two-argument FileAccessData; -1,
					// returned when the attribute is absent, uses the one-argument constructor.
					if (synchronizationFrequency > 0) {
						crawler.setAccessData(new FileAccessData(accessFile, synchronizationFrequency));
					} else {
						crawler.setAccessData(new FileAccessData(accessFile));
					}
				}
				// The crawler is registered only while it crawls, so stopImport from another
				// thread can reach it; if crawl throws, the entry stays until reset is called for
				// the thread.
				m_activeCrawlers.put(Thread.currentThread(), crawler);
				crawler.crawl();
				m_activeCrawlers.remove(Thread.currentThread());
				// Returns the URI that the handler reports as the first one inserted during this
				// crawl.
				return crawlerHandlerToUse.getFirstInsertedUri();

			} catch (ConfigurationException e) {

				// Caught first so configuration errors, including those from
				// getSynchronizationFrequency, reach the caller without being wrapped.
				throw e;

			} catch (Exception e) {

				getLogger().log(Level.WARNING, "Cannot import folder", e);
				throw new ImporterException(e);

			} catch (Throwable e) {

				// Errors as well as exceptions end here, so the try block only lets
				// ImporterException or ConfigurationException out.
				getLogger().log(Level.SEVERE, "Severe: Cannot import folder", e);
				throw new ImporterException(e);
			} finally {

				if (configuration != null) {
					configuration.dispose();
				}
			}
		}
		// Reached only for import types without a capability entry, because every path inside the
		// if returns or throws.
		throw new ImporterException("Cannot handle import type '"+importType+"', check your configuration!");
	}

	/**
	 * Returns -1 when the attribute is absent, otherwise the parsed value, which must be a
	 * positive integer: 0, -3 or abc each raise ConfigurationException. That exception is thrown
	 * without a throws clause here, so it is unchecked and passes up to the dedicated catch in
	 * startImport.
	 */
	private int getSynchronizationFrequency(ImportConfiguration importConfiguration) {

		int toReturn = -1;
		String accessFileSynchronizationFrequency = importConfiguration.getFirstAsString(FILE_ACCESS_SYNCHRONIZATION_FREQUENZY);

		if (accessFileSynchronizationFrequency != null) {

			try {

				toReturn = Integer.parseInt(accessFileSynchronizationFrequency);
				if (toReturn <= 0) {

					throw new ConfigurationException("Configuration parameter "+FILE_ACCESS_SYNCHRONIZATION_FREQUENZY+" must be a positive integer but is "+toReturn);
				}

			} catch (NumberFormatException e) {

				throw new ConfigurationException("Configuration parameter "+FILE_ACCESS_SYNCHRONIZATION_FREQUENZY+" must be a positive integer", e);
			}
		}

		return toReturn;
	}

	/**
	 * Adds exclusions in three groups: the static patterns from the constructor, the list from the
	 * EXCLUSION_LIST_KEY attribute, and the patterns read from the named exclusion file. The file
	 * patterns are gathered into a fresh list on each call, so nothing from one import carries
	 * over to the next.
	 */
	private void addDomainBoundaries(FileSystemDataSource source, ImportConfiguration importConfiguration) throws ConfigurationException {

		DomainBoundaries boundaries = source.getDomainBoundaries();

		for (Pattern pattern : m_staticExcludePatterns) {

			boundaries.addExcludePattern(new RegExpPattern(pattern));
		}

		String dynamicPatterns = importConfiguration.getFirstAsString(EXCLUSION_LIST_KEY);
		if (dynamicPatterns != null) {

			String[] patterns = dynamicPatterns.split("\\|"); // split string on | used as separator. As | means or in regular expressions, we have to escape it.
			// Example: a.*\.tmp|backup gives two patterns, while a||b also yields an empty pattern
			// in the middle; split drops trailing empty pieces. A single pattern passed this way
			// cannot contain an alternation.
			for (String pattern : patterns) {

				boundaries.addExcludePattern(new RegExpPattern(pattern));
			}
		}

		String fileName = importConfiguration.getFirstAsString(EXCLUSION_LIST_FILE_KEY);
		if (fileName != null) {

			LinkedList<Pattern> patternsFromFile = new LinkedList<Pattern>();
			ApertureFileSystemImporter.fillExclusionListFromFile(fileName, patternsFromFile);

			for (Pattern pattern : patternsFromFile) {

				boundaries.addExcludePattern(new RegExpPattern(pattern));
			}
		}

		source.setDomainBoundaries(boundaries);
	}

	public static Logger getLogger() {

		return m_logger;
	}

	@Override
	public ImportConfiguration getImportCapabilities(String importType) {

		return m_importCapabilities.get(importType);
	}

	@Override
	public void stopImport(Thread thread) {

		// Lookup and stop run under the map's lock, which the synchronized map's put and remove
		// also take, so the entry cannot change between them; a thread with no running crawl is
		// ignored.
		synchronized(m_activeCrawlers) {
			FileSystemCrawler activeCrawler = m_activeCrawlers.get(thread);
			if(activeCrawler != null) {
				activeCrawler.stop();
			}
		}
	}

	@Override
	public void reset(Thread thread) {

		synchronized(m_activeCrawlers) {
			// Clears an entry left behind when a crawl ended with an exception.
			m_activeCrawlers.remove(thread);
		}
	}
}
