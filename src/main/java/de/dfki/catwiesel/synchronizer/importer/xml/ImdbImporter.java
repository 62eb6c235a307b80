package de.dfki.catwiesel.synchronizer.importer.xml;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.ImportStoppedException;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.DateParser;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.Pair;
import de.dfki.catwiesel.util.SaxContext;
import de.dfki.catwiesel.util.SimpleMultiValueMap;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <h3>The {@link Importer} for IMDB movies</h3>
 * 
 * <p>
 * This importer is able to import IMDB movie data given as an XML file 
 * in internal format. It handles the import type "native/imdb".
 * </p>
 * 
 */
public class ImdbImporter implements Importer {

	/**A list of types this importer is capable to work with, see {@link Importer} for details*/
	private List<String> m_typeList;
	
	//The SaxContext elements must be in order!
	/** SaxContext labeling the IMDB movie element */
	private static final SaxContext MOVIE = new SaxContext("movie");
	/** SaxContext labeling the finishing tag of the entries */
	private static final SaxContext ENTRY_FINISHING_TAG = MOVIE;
	/** SaxContext labeling the IMDB Certificates element */
	private static final SaxContext CERTIFICATES = new SaxContext("Certificates");
	
	// IMDB Cast element
	/** SaxContext labeling the actor child of the IMDB Cast element */
	private static final SaxContext CAST_ENTRY_ACTOR = new SaxContext("CastEntry", "Actor");
	/** SaxContext labeling the role child of the IMDB Cast element */
	private static final SaxContext CAST_ENTRY_ROLE = new SaxContext("CastEntry", "Role");
	
	/** SaxContext labeling the IMDB Cinematographer element */
	private static final SaxContext CINEMATOGRAPHER = new SaxContext("Cinematographer");
	/** SaxContext labeling the IMDB Composers element */
	private static final SaxContext COMPOSERS = new SaxContext("Composers", "Composer");
	/** SaxContext labeling the IMDB AlsoKnownAs element */
	private static final SaxContext ALSO_KNOWN_AS = new SaxContext("AkaTitles", "AkaTitle");
	/** SaxContext labeling the IMDB Directors element */
	private static final SaxContext DIRECTORS = new SaxContext("Directors", "Director");
	/** SaxContext labeling the IMDB FilmedIn element */
	private static final SaxContext FILMED_IN = new SaxContext("FilmedIn");
	/** SaxContext labeling the IMDB Genres element */
	private static final SaxContext GENRES = new SaxContext("Genres", "Genre");
	/** SaxContext labeling the IMDB Language element */
	private static final SaxContext LANGUAGE = new SaxContext("Language");
	/** SaxContext labeling the IMDB NumberOfRatings element */
	private static final SaxContext NUMBER_OF_RATINGS = new SaxContext("NumberOfRatings");
	/** SaxContext labeling the IMDB Producers element */
	private static final SaxContext PRODUCERS = new SaxContext("Producers", "Producer");
	/** SaxContext labeling the IMDB Quotes element */
	private static final SaxContext QUOTES = new SaxContext("Quotes");
	/** SaxContext labeling the IMDB Rating element */
	private static final SaxContext RATING = new SaxContext("Rating");
	/** SaxContext labeling the IMDB YearOfRelease element */
	private static final SaxContext YEAR_OF_RELEASE = new SaxContext("YearOfRelease");
	/** SaxContext labeling the IMDB ReleaseDate element */
	private static final SaxContext RELEASE_DATE = new SaxContext("ReleaseDate");
	/** SaxContext labeling the IMDB RunningTime element */
	private static final SaxContext RUNNING_TIME = new SaxContext("RunningTime");
	/** SaxContext labeling the IMDB Soundtrack element */
	private static final SaxContext SOUNDTRACK = new SaxContext("Soundtrack");
	/** SaxContext labeling the IMDB Summary element */
	private static final SaxContext SUMMARY = new SaxContext("Summary");
	/** SaxContext labeling the IMDB Title element */
	private static final SaxContext TITLE = new SaxContext("Title");
	/** SaxContext labeling the IMDB URL element */
	private static final SaxContext MOVIE_URL = new SaxContext("URL");

	/** Map additionally allowed import parameters to config object */
	private Map<String, ImportConfiguration> m_importCapabilities;
	/** The IndexManagerQueue */
	private IndexManagerQueue m_indexManagerQueue;
	/** The ImporterHelper */
	private ImporterHelper m_importerHelper;
	
	/** We have to check if the importer shall stop the import - these
	 * are the "stop requests" */
	private Map<Thread, Boolean> m_stopRequests = Collections.synchronizedMap(new HashMap<Thread, Boolean>());
	
	/**
	 * A lookup table for SaxContext
	 * elements and their associated attributes
	 */
	private static SimpleMultiValueMap<SaxContext, URI> m_attributeMappingTable = 
		createAttributeMappingTable();
	
	/** The logger for this class */
	private static Logger m_logger = Logger.getLogger(ImdbImporter.class.getName());
	

	
	/**
	 * Creates a new <code>ImdbImporter</code>.
	 * 
	 * @param multiValueConfiguration The configuration of this <code>Importer</code> (currently not used).
	 * @param importerHelper The <code>ImporterHelper</code> that will be used by the new
	 *                       <code>ImdbImporter</code>.
	 * @param categoryManager The <code>CategoryManager</code> (currently not used).
	 * @throws ImporterException If a new <code>ImdbImporter</code> couldn't be created.
	 */
	public ImdbImporter(MultiValueConfiguration multiValueConfiguration, ImporterHelper importerHelper, CategoryManager categoryManager) throws ImporterException {
		m_importerHelper = importerHelper;
		m_indexManagerQueue =  IndexManagerQueue.getInstance();
		
		m_typeList = new LinkedList<String>();
		// The type string must match the key in createImportCapabilities and the check in
		// startImport.
		m_typeList.add("native/imdb");
		createImportCapabilities();
	}
	
	
	/**
	 * Creates the List with the mapping of context elements as key and associated attributes as values
	 * 
	 * @return A list with the mapping of context elements as key and associated attributes as values
	 */	
	private static SimpleMultiValueMap<SaxContext, URI> createAttributeMappingTable() {
		// The static SaxContext constants are initialized in declaration order, and this method
		// runs from the initializer of m_attributeMappingTable, so every constant used here must
		// be declared above that field or it is still null when added.
		SimpleMultiValueMap<SaxContext, URI> toReturn = new SimpleMultiValueMap<SaxContext, URI>();
		
		toReturn.add(ALSO_KNOWN_AS, AttributeURIs.MOVIE_ALSO_KNOWN_AS);
		toReturn.add(CAST_ENTRY_ACTOR, AttributeURIs.MOVIE_ACTORS);
		toReturn.add(CAST_ENTRY_ROLE, AttributeURIs.MOVIE_ROLES);		
		toReturn.add(CERTIFICATES, AttributeURIs.MOVIE_CERTIFICATES);
		toReturn.add(CINEMATOGRAPHER, AttributeURIs.MOVIE_CINEMATOGRAPHER);
		toReturn.add(COMPOSERS, AttributeURIs.MOVIE_COMPOSERS);
		toReturn.add(DIRECTORS, AttributeURIs.MOVIE_DIRECTORS);
		toReturn.add(FILMED_IN, AttributeURIs.MOVIE_FILMED_IN);
		toReturn.add(GENRES, AttributeURIs.MOVIE_GENRES);
		toReturn.add(LANGUAGE, AttributeURIs.MOVIE_LANGUAGE);
		toReturn.add(NUMBER_OF_RATINGS, AttributeURIs.MOVIE_NUMBER_OF_RATINGS);
		toReturn.add(PRODUCERS, AttributeURIs.MOVIE_PRODUCERS);
		toReturn.add(QUOTES, AttributeURIs.MOVIE_QUOTES);
		toReturn.add(RATING, AttributeURIs.MOVIE_RATING);
		toReturn.add(RELEASE_DATE, AttributeURIs.MOVIE_RELEASE_DATE);
		toReturn.add(RUNNING_TIME, AttributeURIs.MOVIE_RUNNING_TIME);
		toReturn.add(SOUNDTRACK, AttributeURIs.MOVIE_SOUNDTRACK);
		toReturn.add(SUMMARY, AttributeURIs.MOVIE_SUMMARY);
		toReturn.add(TITLE, AttributeURIs.MOVIE_TITLE);
		toReturn.add(TITLE, AttributeURIs.TITLE);
		toReturn.add(YEAR_OF_RELEASE, AttributeURIs.MOVIE_YEAR_OF_RELEASE);
		// The URL element is the movie's SOURCE. addSpecialAttributesAndCreateUri needs it to
		// derive the index URI.
		toReturn.add(MOVIE_URL, AttributeURIs.SOURCE);
		return toReturn;
	}
	
	/**
	 * Creates the capabilities of this importer. 
	 * Edit this method to enable import of additional 
	 * parameters (but do NOT remove "source", as it is 
	 * necessary for the import functionality)
	 */
	private void createImportCapabilities() {
		m_importCapabilities = new HashMap<String, ImportConfiguration>();
		
		ImportConfiguration importConfiguration = new ImportConfiguration("native/imdb");
		importConfiguration.add("source", "The source of the IMDB entries (currently must be an XML file in internal" +
				" format)");
		importConfiguration.add("parentUri", "The URI of the parent category.");
		importConfiguration.add("noIndexRead", "Set to 'true' to fasten up the import if none of the sources to be " +
				"imported are already present in the index. MUST be set to 'false' if one of the " +
				"sources already exists in the index");
		importConfiguration.addDefaultImportAttributes();
		
		m_importCapabilities.put("native/imdb", importConfiguration);
	}
	
	
	
	
	
	/**
	 * {@inheritDoc}
	 */
	public boolean process(EnhancedRawData data) throws ImporterException {
		if (m_typeList.contains(data.getImportType())) {
			Object containedData = data.getData();
			getLogger().fine(new StringBuilder("processing data ").append(data).toString());
			// Only File data is accepted for the "native/imdb" type. Anything else is an error
			// rather than a false return, which is kept for types this importer does not handle.
			if (containedData instanceof File) {
				return processImdbFile(data);
			}
			else {
				getLogger().log(Level.WARNING, "Data is not an instance of a known class");
				throw new ImporterException("Data is not an instance of a known class");
			}
		}
		return false;
	}
	
	private boolean processImdbFile(EnhancedRawData data) throws ImporterException {
		File imdbFile = (File) data.getData();
		try {
			parseFile(imdbFile, data);
			return true;
		}
		catch (Exception e) {
			// getCanonicalPath can itself throw. The fallback message then has no path, and the
			// IOException becomes the cause.
			try {
				throw new ImporterException(new StringBuilder("Could not parse given file '").append(imdbFile.getCanonicalPath()).append("'").toString(), e);
			}
			catch (IOException e1) {
				throw new ImporterException("Could not parse given file", e1);
			}
		}
	}
	
	/**
	 * Parse the IMDB XML file.
	 * 
	 * @param file The file to parse
	 * @param data The data belonging to the current import task
	 *
	 * @throws IOException If the file to import could not be found.
	 * @throws ParserConfigurationException If the XML parser could not be created with current configuration.
	 * @throws SAXException If the XML file could not be parsed.
	 * 
	 */
	private void parseFile(File file, EnhancedRawData data) throws IOException, ParserConfigurationException, SAXException {
		try {
			SAXParser parser = createParser();
			try (InputStream imdbStream = new FileInputStream(file)) {
				// A new handler per parse keeps the per-movie buffers apart between files.
				SaxHandler myHandler = new SaxHandler(data);
				parser.parse(imdbStream, myHandler);
			}
		}
		catch (ImportStoppedException e) {
			// A stop is not treated as a failure. processImdbFile still returns true, and movies
			// finished before the stop stay in the IndexManagerQueue.
			getLogger().info("Parsing was stopped by explicite user request");
		}
	}

	private void addAttributeIfTranslatable(List<Pair<URI, Object>> attributes, SaxContext saxContext, String value) throws ImporterException {
		Set<URI> attributeUris = getSetOfMatchingContextElements(saxContext);
		if (attributeUris != null) {
			for (URI element : attributeUris) {
				if (element.equals(AttributeURIs.MODIFICATION_DATE) || element.equals(AttributeURIs.CREATION_DATE)) {
					Date date = DateParser.parseDateString(value);
					// A date string that DateParser cannot read adds nothing for that attribute.
					if (date != null) {
						attributes.add(new Pair<URI, Object>(element, date));
						if (element.equals(AttributeURIs.MODIFICATION_DATE)) {
							// The time of day is stored as four digits, e.g. 14:05 becomes "1405".
							attributes.add(new Pair<URI, Object>(AttributeURIs.DYNAQ_SIGNIFICANT_TIME, new SimpleDateFormat("HHmm").format(date)));
						}
					}
				}
				else {
					// A context mapped to several URIs adds one pair per URI with the same text. A
					// Title element, for example, yields both MOVIE_TITLE and TITLE.
					attributes.add(new Pair<URI, Object>(element, value));
				}
			}
		}
	}
	
	/**
	 * Gets all URIs the attribute mapping table associates with
	 * context elements represented by the given SAX context.
	 */
	private Set<URI> getSetOfMatchingContextElements(SaxContext saxContext) {
		SimpleMultiValueMap<SaxContext, URI> translationMap = getAttributeMappingTable();
		Set<URI> toReturn = new HashSet<URI>();
		
		// Every key is tested with isRepresenting on each closing tag. The URIs of all matching
		// keys are merged, and the HashSet drops duplicates in no defined order.
		for (Iterator<SaxContext> iterator = translationMap.getKeys().iterator(); iterator.hasNext();) {
			SaxContext element = iterator.next();
			if (saxContext.isRepresenting(element)) {
				toReturn.addAll(translationMap.get(element));
			}
		}
		return toReturn;
	}
	
	private SimpleMultiValueMap<SaxContext, URI> getAttributeMappingTable() {
		return m_attributeMappingTable;
	}
	
	/**
	 * Creates the SAX Parser to extract the data from the IMDB XML file.
	 *
	 * @return The created SAXParser.
	 *
	 * @throws ParserConfigurationException If a new SAXParser could not be created with given configuration
	 * @throws SAXException If a new SAX Parser could not be created.
	 */
	private SAXParser createParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		// do not resolve external entities
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return parserFactory.newSAXParser();
	}
	
	/**
	 * Handles all the XML parsing events.
	 * 
	 *
	 */
	public class SaxHandler extends DefaultHandler {
		
		/** The current tag content */
		private StringBuilder m_textTagContent = new StringBuilder();
		/** A StringBuilder that accumulates the currently parsed tag's content*/
		private StringBuilder m_innerTagContent = new StringBuilder();
		/** Store the resource attributes to be added into the index */
		private LinkedList<Pair<URI, Object>> m_metaAttributes = new LinkedList<Pair<URI, Object>>();
		/** Report the current xml file context */
		private SaxContext m_saxContext = new SaxContext();
		/** The instance of {@link EnhancedRawData} for this XML import task */
		private EnhancedRawData m_enhancedRawData;
		
		/**
		 * Creates a new <code>SaxHandler</code>.
		 *
		 * @param data The instance of {@link EnhancedRawData} for this XML import task
		 */
		public SaxHandler(EnhancedRawData data) {
			super();
			m_enhancedRawData = data;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void startElement(final String uri, final String localname,
				final String qname, final Attributes attributes) 
		throws ImportStoppedException {

			// Any entry for the current thread stops the parse, whatever its value. An entry stays
			// until reset(thread) removes it, so a later import on the same thread stops at its
			// first tag. The check runs only at opening tags, so a stop takes effect at the next
			// element.
			if (m_stopRequests.containsKey(Thread.currentThread())) {
				getLogger().info("Got stop request");
				throw new ImportStoppedException("Explicite stop request");
			}
			
			m_saxContext.addToContext(qname);
			// This is tested after addToContext, so the match sees the opening movie element. It
			// starts a fresh text buffer and attribute list for each movie.
			if (m_saxContext.isRepresenting(ENTRY_FINISHING_TAG)) {
				m_textTagContent = new StringBuilder();
				m_metaAttributes = new LinkedList<Pair<URI, Object>>();
			}
			m_innerTagContent = new StringBuilder();
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void characters(char[] text, int start, int length) {
			m_textTagContent.append(text, start, length);
			m_innerTagContent.append(text, start, length);
		}

		/**
		 * {@inheritDoc}
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				// This must run before removeFromContext so the context still includes the element
				// being closed. m_innerTagContent is cleared only when an element starts, so for
				// an element with children it holds the text from the most recently opened element
				// onward, not just its own text.
				addAttributeIfTranslatable(m_metaAttributes, m_saxContext, m_innerTagContent.toString());
			}
			catch (ImporterException e) {
				throw new SAXException("Importer error while parsing document", e);
			}
			// This is checked before the movie element is removed from the context. A movie is
			// queued when it closes, with every attribute gathered since it opened.
			if (m_saxContext.isRepresenting(ENTRY_FINISHING_TAG)) {
				movieFinished();
			}
			m_saxContext.removeFromContext(qName);
		}
		
		/**
		 * Turn the IMDB movie's SAX parse result into a 
		 * {@link AllTypesMultiValueMap} with all the given
		 * attributes. Put the resulting 
		 * AllTypesMultiValueMap into the IndexManagerQueue.
		 */
		private void movieFinished() {
			// m_textTagContent collects all text inside the movie. A movie with no text at all is
			// skipped without looking up a URI.
			if (m_textTagContent.length() != 0) {
				URI myUri = addSpecialAttributesAndCreateUri();
				// getUriBySource may return null. The movie is then dropped silently.
				if (myUri != null) {
					insertNewEntryIntoIndexManagerQueue(myUri, m_enhancedRawData.getParentURI(), m_metaAttributes);
				}
			}
		}
		
		/**
		 * Adds attributes to the IMDB movie entry known by the 
		 * SAX handler which are not given by default in the 
		 * IMDB movie XML file. Additionally gets the URI
		 * for this IMDB movie entry based on its source.
		 * Finally returns the IMDB movie URI.
		 * 
		 * @return An URI for this IMDB movie, might be <code>null</code>
		 */
		private URI addSpecialAttributesAndCreateUri() {
			// find source identifier for this imdb entry
			// (this is not good OO code, but it should do it for the moment)
			for (Pair<URI, Object> element : m_metaAttributes) {
				// The loop adds to m_metaAttributes while iterating it; this stays legal only
				// because the method returns right after the additions, before the iterator is
				// advanced again. The first SOURCE pair in the list wins.
				if (element.getKey().equals(AttributeURIs.SOURCE)) {
					// The cast holds because addAttributeIfTranslatable stores the raw text as a
					// String for every URI except the two date attributes, and SOURCE is not one
					// of them.
					String sourceUriString = (String) element.getValue();
					URI sourceUri = new URIImpl(sourceUriString);
					String humanReadableUriString = Catwiesel.getHumanReadableSourceString(sourceUri);
					m_metaAttributes.addLast(new Pair<URI,Object>(AttributeURIs.SOURCE_HUMAN_READABLE, humanReadableUriString));
					
					// add mime type
					m_metaAttributes.addLast(new Pair<URI,Object>(AttributeURIs.MIME_TYPE, "text/html"));
					
					return m_importerHelper.getUriBySource(sourceUriString, m_enhancedRawData.isNoIndexRead());
				}
			}
			// seems like the source is missing, which is error in the IMDB XML file
			getLogger().warning("Could not create URI for IMDB movie element");
			// This unchecked exception is not caught by the handler. It escapes parser.parse and
			// reaches processImdbFile, which wraps it in an ImporterException, so one movie
			// without a URL ends the whole file.
			throw new RuntimeException("Could not create URI for IMDB movie element");
		}
		
		/**
		 * Inserts a newly detected IMDB movie entry into the IndexManager queue.
		 *
		 * @param documentUri The <code>URI</code> pointing to the address of the document (no embedded object).
		 * @param parentUri The <code>URI</code> pointing to the parent category of this URI
		 * @param metaAttributes The meta attributes to be stored finally in this instance of 
		 * 					     <code>AllTypesMultiValueMap</code>
		 */
		private void insertNewEntryIntoIndexManagerQueue(URI documentUri, URI parentUri, Collection<Pair<URI, Object>> metaAttributes) {
			AllTypesMultiValueMap map = AllTypesMultiValueMap.createForDocument(documentUri, metaAttributes.iterator(), m_enhancedRawData.isNoIndexRead());
			AllTypesMultiValueMap.addAdditionalMetaAttributes(map, m_enhancedRawData.getMetaAttributeIterator());
			// The parent is added after the caller's extra meta attributes, under the "structure"
			// group.
			map.add("structure", AttributeURIs.PARENT_URI, parentUri);
			
			getLogger().finer(new StringBuilder(getClass().getName()).append(" is putting map \"").append(map).append("\" of IMDB movie into the IndexManagerQueue").toString());
			m_indexManagerQueue.insert(map);
		}
		
	}
	
	
	
	/************************************************************************
	 * Start: Import of IMDB Movies interface methods for communication with
	 *        the rest of the importer
	 ***********************************************************************/
	
	
	/**
	 * Starts importing an IMDB Movie. Current implementation based on 
	 * this interface, please see description of the main class 
	 * {@link ImdbImporter}.
	 * 
	 * @param importConfiguration
	 *            The config for import
	 * @return The URI identifying this file in the index after the process
	 *         operation
	 * @throws ImporterException
	 *             If the file could not be parsed/imported
	 * @throws ConfigurationException
	 */
	public URI startImport(ImportConfiguration importConfiguration) throws ImporterException, ConfigurationException {
		getLogger().finer("starting import");
		
		String importType = importConfiguration.getImportType();
		if (importType.equals("native/imdb")) {
			try  {
				// get source string
				String pathname = importConfiguration.getUniqueAsString("source");
				String absolutePathname = FileHandling.getNormalizedPath(pathname);
				File file = new File(absolutePathname);
				
				// get parentUri string, pass virtual root node if parentUri names it
			    String parentUriString = importConfiguration.getUniqueAsString("parentUri");
			    URI parentURI;
			    // This marker string selects the virtual root node; any other value is parsed as a
			    // URI.
			    if ("virtual:nonexistentRootNode".equals(parentUriString)) {
			    	parentURI = Catwiesel.VIRTUAL_ROOT_URI;
			    }
			    else {
			    	parentURI = new URIImpl(parentUriString);
			    }

				// get noIndexRead parameter
			    boolean noIndexRead = false;
				String noReadKey = importConfiguration.getFirstAsString("noIndexRead");
				if (noReadKey != null) {
					// parseBoolean is true only for "true", ignoring case. Any other value, like a
					// missing parameter, leaves noIndexRead false.
					noIndexRead = Boolean.parseBoolean(noReadKey);
				}
				
				EnhancedRawData data = m_importerHelper.getEnhancedRawData(file, file.getCanonicalPath(), parentURI, importType, noIndexRead);
				data.addFixedAttributesIfAny(importConfiguration);
				// The boolean from process is ignored. Data is "native/imdb" here, so process
				// either handles the file or throws.
				process(data);
				return data.getURI();
			}
			catch (ConfigurationException e1) {
				throw e1;
			}
			catch (Exception e2) {
				// catch everything that might go wrong 
				getLogger().log(Level.WARNING, "Cannot process given file", e2);
				throw new ImporterException("Importing of given data source failed", e2);
			}
		}
		// Import types other than "native/imdb" are not handled and yield null.
		return null;
	}
	
	/**
	 * Map additionally allowed import parameters to config object
	 */
	public Map<String, ImportConfiguration> getImportCapabilities() {
		return m_importCapabilities;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ImportConfiguration getImportCapabilities(String importType) {
		return m_importCapabilities.get(importType);
	}

	
	/**
	 * Returns the logger for this class.
	 */
	public static Logger getLogger() {
		return m_logger;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void stopImport(Thread thread) {
		// stopImport and reset lock the map while changing it.
		synchronized (m_stopRequests) {
			m_stopRequests.put(thread, Boolean.TRUE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset(Thread thread) {
		synchronized (m_stopRequests) {
			m_stopRequests.remove(thread);
		}
	}
	/************************************************************************
	 * End: Import of IMDB Movies interface methods for communication with
	 *        the rest of the importer
	 ***********************************************************************/
}
