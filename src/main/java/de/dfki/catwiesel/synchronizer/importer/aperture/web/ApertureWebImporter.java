/*
 * Imports a web site by setting up and running an Aperture web crawler for each import request.
 * The constructor compiles static include and exclude regexes from the multi-value configuration
 * and registers the one import type, "apertureWebAddress". startImport builds a WebDataSource. Its
 * domain boundaries merge those static patterns with the patterns in each request's lists and
 * pattern files. Crawled items go to a CatwieselCrawlerHandler. While the blocking crawl runs, the
 * crawler is stored under the calling thread in a shared synchronized map, so stopImport and
 * reset, called from another thread, can find it.
 */
package de.dfki.catwiesel.synchronizer.importer.aperture.web;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.FatalImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.synchronizer.importer.aperture.CatwieselCrawlerHandler;
import de.dfki.catwiesel.synchronizer.importer.aperture.file.ApertureFileSystemImporter;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.FileHandling;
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
import org.semanticdesktop.aperture.crawler.web.WebCrawler;
import org.semanticdesktop.aperture.datasource.config.DomainBoundaries;
import org.semanticdesktop.aperture.datasource.config.RegExpPattern;
import org.semanticdesktop.aperture.datasource.web.WebDataSource;
import org.semanticdesktop.aperture.hypertext.linkextractor.impl.DefaultLinkExtractorRegistry;
import org.semanticdesktop.aperture.mime.identifier.magic.MagicMimeTypeIdentifier;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.rdf.impl.RDFContainerFactoryImpl;

public class ApertureWebImporter implements Importer {

	public static final String START_URL = "start_url";
	public static final String INCLUDE_EMBEDDED_RESOURCES = "include_embedded_resources";
	public static final String DEPTH = "depth";
	public static final String WEB_FOLDER = "webSources";
	
	/**
	 * The pattern keys are read from the importer's static configuration in the constructor, while
	 * the list and list-file keys are read from each ImportConfiguration in startImport.
	 */
	public static final String EXCLUSION_PATTERN_KEY = "exclusionPattern";
	public static final String INCLUSION_PATTERN_KEY = "inclusionPattern";
	public static final String INCLUSION_LIST_KEY = "inclusionList";
	public static final String INCLUSION_LIST_FILE_KEY = "inclusionListFile";
	
	/**
	 * Maps an import type name to the attributes that type accepts; createImportCapabilities fills
	 * it with a single entry.
	 */
	private Map<String, ImportConfiguration> m_importCapabilities;

	/**
	 * Compiled once at construction and added to every import's domain boundaries, ahead of the
	 * patterns given with each import.
	 */
	private LinkedList<Pattern> m_staticExcludePatterns = new LinkedList<Pattern>();
	private LinkedList<Pattern> m_staticIncludePatterns = new LinkedList<Pattern>();
	
	private ImporterHelper m_importerHelper;
	private CategoryManager m_categoryManager;
	
	/**
	 * Keyed by the thread running startImport. stopImport and reset also lock the map itself, so a
	 * lookup followed by stop is not interleaved with other map operations.
	 */
	private Map<Thread, WebCrawler> m_activeCrawlers = Collections.synchronizedMap(new HashMap<Thread, WebCrawler>());
	private static Logger m_logger = Logger.getLogger(ApertureFileSystemImporter.class.getPackage().getName()+"#Importer");
	
	public ApertureWebImporter(
			MultiValueConfiguration multiValueConfiguration,
			ImporterHelper importerHelper, CategoryManager categoryManager) throws ConfigurationException {
			
		m_importerHelper = importerHelper;
		m_categoryManager = categoryManager;
		
		Collection<ConfigurationValue> excludePatterns = multiValueConfiguration.get(EXCLUSION_PATTERN_KEY);
		for (ConfigurationValue pattern : excludePatterns) {
			// An invalid regex throws PatternSyntaxException here, which aborts construction of
			// the importer.
			m_staticExcludePatterns.add(Pattern.compile(pattern.getValueAsString()));
		}
		
		Collection<ConfigurationValue> includePatterns = multiValueConfiguration.get(INCLUSION_PATTERN_KEY);
		for (ConfigurationValue pattern : includePatterns) {
			m_staticIncludePatterns.add(Pattern.compile(pattern.getValueAsString()));
		}
		
		createImportCapabilities();
	}
	
	/**
	 * The description strings double as user-facing help for each attribute;
	 * addDefaultImportAttributes appends the shared attributes.
	 */
	private void createImportCapabilities() {
		m_importCapabilities = new HashMap<String, ImportConfiguration>();
		ImportConfiguration importConfiguration = new ImportConfiguration("apertureWebAddress");
		
		// import URI
		importConfiguration.add(START_URL, "The URL of the web source to be imported.");
		
		importConfiguration.add(INCLUDE_EMBEDDED_RESOURCES, "'true' if embedded resources should be included, 'false' otherwise.");
		
		// crawling depth
		importConfiguration.add(DEPTH, "The maximum crawling depth. With depth 0 only the web source referenced by the start URL will be crawled");
				
		// The special value "virtual:nonexistentRootNode" is mapped to the virtual root URI in
		// startImport.
		importConfiguration.add("parentUri", "The URI of the parent category.");
		
		importConfiguration.add("apertureAccessDataFile", "Enable the storage of file access data (for later synchronization of index and data source) by specifying the name of an access file to use here. If the file exists already it will be modified, otherwise it will be created");

		importConfiguration.add("exclusionListFile", "Exclude some URLs from being added to the index by giving a filename here. The file should contain patterns to be excluded. Each line should contain one expression, lines beginning with // will be ignored. Watch out to escape regex specific special characters");
		// Example: "a\.com/x|b\.com" is split into two patterns, "a\.com/x" and "b\.com", so a
		// single pattern cannot contain a literal '|' alternation.
		importConfiguration.add("exclusionList", "Exclude some URLs from being added to the index by giving list of regular expressions separated by '|' here. Watch out to escape regex specific special characters");
		importConfiguration.addDefaultImportAttributes();
		m_importCapabilities.put("apertureWebAddress", importConfiguration);
	}
	
	@Override
	public Map<String, ImportConfiguration> getImportCapabilities() {
		return m_importCapabilities;
	}

	@Override
	public ImportConfiguration getImportCapabilities(String importType) {
		return m_importCapabilities.get(importType);
	}

	@Override
	public boolean process(EnhancedRawData data) throws FatalImporterException,	ImporterException {
		return false;
	}

	@Override
	public URI startImport(ImportConfiguration importConfiguration) throws ImporterException, ConfigurationException {
		String importType = importConfiguration.getImportType();
		// Any type not registered in the capabilities map is rejected at the bottom of this
		// method.
		if (m_importCapabilities.containsKey(importType)) {
			try {
				String startUrl = importConfiguration.getUniqueAsString(START_URL);
				// parseBoolean gives false for anything other than a case-insensitive "true",
				// including a missing value.
				boolean includeEmbeddedResources = Boolean.parseBoolean(importConfiguration.getUniqueAsString(INCLUDE_EMBEDDED_RESOURCES));
				// A missing or non-numeric depth raises NumberFormatException, which the generic
				// catch wraps as an ImporterException.
				int depth = Integer.parseInt(importConfiguration.getUniqueAsString(DEPTH));
				
				RDFContainerFactoryImpl containerFactory=new RDFContainerFactoryImpl();
				RDFContainer configuration = containerFactory.newInstance("source:webSource");

				WebDataSource source = new WebDataSource();
				source.setConfiguration(configuration);
				// The boundaries are built from the static patterns plus this request's list and
				// file patterns before the root URL is set.
				addDomainBoundaries(source, importConfiguration);
				
				source.setRootUrl(startUrl);
				source.setIncludeEmbeddedResources(includeEmbeddedResources);
				// A negative depth leaves the data source's maximum depth unset; 0 limits the
				// crawl to the start URL itself.
				if (depth >= 0) {
					source.setMaximumDepth(depth);
				}

				String parentUriString = importConfiguration.getUniqueAsString("parentUri");
				URI parentURI;
				if ("virtual:nonexistentRootNode".equals(parentUriString)) {
					parentURI = Catwiesel.VIRTUAL_ROOT_URI;
				} else {
					parentURI = new URIImpl(parentUriString);
				}
				// Creates the record that represents the whole web source before crawling; the
				// handler receives it and its URI is the method's result.
				EnhancedRawData data = m_importerHelper.getEnhancedRawData(source, startUrl, parentURI, importType, false);
				data.addFixedAttributesIfAny(importConfiguration);
					
				WebCrawler crawler = new WebCrawler();
				crawler.setDataSource(source);
				crawler.setDataAccessorRegistry(new DefaultDataAccessorRegistry());
				crawler.setMimeTypeIdentifier(new MagicMimeTypeIdentifier());
				crawler.setLinkExtractorRegistry(new DefaultLinkExtractorRegistry());
			
				CatwieselCrawlerHandler crawlerHandler = new CatwieselCrawlerHandler(parentURI, m_importerHelper, data, m_categoryManager);
				crawlerHandler.setFlatMode(true);
				
				crawler.setCrawlerHandler(crawlerHandler);

				// Without this attribute the crawler runs with no access data, so nothing about
				// the crawled resources is persisted between imports.
				if (importConfiguration.containsKey("apertureAccessDataFile")) {
					String fileName = FileHandling.getNormalizedPath(importConfiguration.getUniqueAsString("apertureAccessDataFile"));
					File accessFile = new File(fileName);
					crawler.setAccessData(new FileAccessData(accessFile));
				}
				
				// Registered before crawl() starts because crawl() blocks; during that time only
				// stopImport, called from another thread, can reach the crawler to stop it.
				m_activeCrawlers.put(Thread.currentThread(), crawler);
				
				try {
					crawler.crawl();
				} finally {
					// also when the crawl throws
					m_activeCrawlers.remove(Thread.currentThread());
					// The RDF container was created only for this data source, so it is disposed
					// once the crawl ends.
					configuration.dispose();
				}

				return data.getURI();
			} catch (ConfigurationException cEx) {
				// Rethrown unchanged so that the generic catch below does not wrap configuration
				// errors.
				throw cEx;
			} catch (Exception ex) {
				ApertureWebImporter.getLogger().log(Level.WARNING, "Cannot import web source.", ex);
				throw new ImporterException(ex);
			}
		} else {
			throw new ImporterException("Cannot handle import type '"+importType+"', check your configuration!");
		}
	}

	/**
	 * Takes the source's existing boundaries object, adds the patterns to it, and stores it back
	 * on the source.
	 */
	private void addDomainBoundaries(WebDataSource source, ImportConfiguration importConfiguration) throws ConfigurationException {
		DomainBoundaries boundaries = source.getDomainBoundaries();
		addExcludePatterns(importConfiguration, boundaries);
		addIncludePatterns(importConfiguration, boundaries);
		
		source.setDomainBoundaries(boundaries);
	}

	/**
	 * Exclude patterns are added in three stages: static patterns first, then the '|'-separated
	 * exclusionList, then the patterns in exclusionListFile.
	 */
	private void addExcludePatterns(ImportConfiguration importConfiguration,
			DomainBoundaries domainBoundaries) {
		for (Pattern pattern : m_staticExcludePatterns) {
			domainBoundaries.addExcludePattern(new RegExpPattern(pattern));
		}
		String dynamicPatterns = importConfiguration.getFirstAsString("exclusionList");
		// When the attribute is absent, this stage adds nothing.
		if (dynamicPatterns != null) {
			String[] exclusionList = dynamicPatterns.split("\\|");
			for (String pattern : exclusionList) {
				domainBoundaries.addExcludePattern(new RegExpPattern(pattern));
			}
		}
		
		String fileName = importConfiguration.getFirstAsString("exclusionListFile");
		if (fileName != null) {
			LinkedList<Pattern> patterns = new LinkedList<Pattern>();
			fillPatternListFromFile(fileName, patterns);
			for (Pattern pattern : patterns) {
				domainBoundaries.addExcludePattern(new RegExpPattern(pattern));
			}
		}
	}

	/**
	 * Mirrors addExcludePatterns for include patterns, using the inclusionList and
	 * inclusionListFile keys.
	 */
	private void addIncludePatterns(ImportConfiguration importConfiguration,
			DomainBoundaries domainBoundaries) {
		for (Pattern pattern : m_staticIncludePatterns) {
			domainBoundaries.addIncludePattern(new RegExpPattern(pattern));
		}
		String dynamicPatterns = importConfiguration.getFirstAsString(INCLUSION_LIST_KEY);
		if (dynamicPatterns != null) {
			String[] inclusionList = dynamicPatterns.split("\\|");
			for (String pattern : inclusionList) {
				domainBoundaries.addIncludePattern(new RegExpPattern(pattern));
			}
		}
		
		String fileName = importConfiguration.getFirstAsString(INCLUSION_LIST_FILE_KEY);
		if (fileName != null) {
			LinkedList<Pattern> patterns = new LinkedList<Pattern>();
			fillPatternListFromFile(fileName, patterns);
			for (Pattern pattern : patterns) {
				domainBoundaries.addIncludePattern(new RegExpPattern(pattern));
			}
		}
	}

	/**
	 * Reads the file as UTF-8, one regex per line. Empty lines and lines beginning exactly with
	 * "//" are skipped. Lines are not trimmed, so "  // note" is compiled as a regex.
	 */
	private static void fillPatternListFromFile(String file, List<Pattern> patterns) {
		if (file != null) {
			String absoluteExcludeFile = FileHandling.getNormalizedPath(file);
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
					absoluteExcludeFile), "UTF-8"))) {

				String line = reader.readLine();

				while (line != null) {
					if ((line.length() > 0) && !line.startsWith("//")) {
						// An invalid regex throws PatternSyntaxException, which neither catch
						// below handles; in startImport it becomes an ImporterException.
						patterns.add(Pattern.compile(line));
					}
					line = reader.readLine();
				}
			} catch (FileNotFoundException e) {
				ApertureWebImporter.getLogger().warning("File exclusion list " +  absoluteExcludeFile + " does not exist! No files will be excluded.");
			} catch (IOException e) {
				ApertureWebImporter.getLogger().log(Level.WARNING, "Error while reading file exclusion list. Some expressions may have not been read.", e);
			}
		}
	}

	public static Logger getLogger() {
		return m_logger;
	}

	@Override
	public void stopImport(Thread thread) {
		synchronized (m_activeCrawlers) {
			WebCrawler activeCrawler = m_activeCrawlers.get(thread);
			if (activeCrawler != null) {
				activeCrawler.stop();
			}
		}
	}


	@Override
	public void reset(Thread thread) {
		synchronized (m_activeCrawlers) {
			m_activeCrawlers.remove(thread);
		}
	}
}
