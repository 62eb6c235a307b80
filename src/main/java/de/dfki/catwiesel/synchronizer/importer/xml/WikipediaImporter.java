/*
 * Imports a MediaWiki XML dump into the index by reading it twice with SAX. The first pass
 * (SaxHandlerForPreprocessing) records every redirect page in m_redirectLinks and creates an index
 * category for each non-redirect category page. It stores each category's lower-cased name and URI
 * in m_wikipediaCategories, then resolves redirected category names to their targets' URIs. The
 * second pass (SaxHandler) relies on those maps: it inserts each article as a document whose
 * parents come from the category links in its text, and moves each category page below its own
 * parents through the CategoryManager. When the dump ends, it deletes categories whose names match
 * the exclusion patterns. startImport prepares the lost-and-found category and the patterns before
 * calling process, and a per-thread stop flag is checked at every element start of either pass.
 */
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
import de.dfki.catwiesel.util.ProfilingHelper;
import de.dfki.catwiesel.util.SaxContext;
import de.dfki.catwiesel.util.SimpleMultiValueMap;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.ByteArrayInputStream;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * process and startImport accept only the import type native/wikipedia and return false or null
 * for any other type. State built during an import stays on the instance between calls.
 */
public class WikipediaImporter implements Importer {

    /**
     * Import types that process accepts; the constructor fills it with native/wikipedia only.
     */
    private List<String> m_typeList;

    /**
     * Maps lower-cased category names to URIs; redirected names share the URI of their target.
     * This map, the redirects and the exclusion patterns are never cleared, so they carry over to
     * later imports on the same instance; only deleted excluded categories leave the map.
     */
    private HashMap<String, URI> m_wikipediaCategories = new HashMap<String, URI>();

    /**
     * Lower-cased names of categories that may have no parent without being moved to the
     * lost-and-found category; moveCategoryToDestinations compares the lower-cased category name
     * against this list.
     */
    private static final LinkedList<String> ROOT_CATEGORY_LIST;

    /**
     * Message of the ImportStoppedException that both handlers throw when the parsing thread has a
     * pending stop request.
     */
    public static final String STOP_REQUEST = "Explicite stop request";

    /**
     * Created in the constructor only when the profiling system property is set; once it exists,
     * isProfilingWanted returns true.
     */
    private ProfilingHelper m_profilingHelper;

    static {
        // Filled once when the class loads, with each entry already lower-cased so it compares
        // directly against lower-cased names.
        ROOT_CATEGORY_LIST = new LinkedList<String>();
        ROOT_CATEGORY_LIST.add("!Hauptkategorie".toLowerCase());
        ROOT_CATEGORY_LIST.add("Categories".toLowerCase());
    }

    /**
     * Each SaxContext is tested against the handlers' current element path through isRepresenting;
     * the constants below are also keys of the attribute mapping table.
     */
    private static final SaxContext PAGE_TAG = new SaxContext("page");

    private static final SaxContext WIKIPEDIA_TAG = new SaxContext("mediawiki");

    private static final SaxContext DATE_TAG = new SaxContext("timestamp");

    private static final SaxContext CREATOR_TAG = new SaxContext("username");

    private static final SaxContext CONTENT_TAG = new SaxContext("text");

    private static final SaxContext COMMENT_TAG = new SaxContext("comment");

    private static final SaxContext BASE_SOURCE_TAG = new SaxContext("base");

    private static final SaxContext SOURCE_PAGE_TITLE = new SaxContext("title");

    /**
     * Built from the two element names page and id, and mapped to WIKIPEDIA_PAGE_ID in the
     * attribute table.
     */
    private static final SaxContext PAGE_ID = new SaxContext("page", "id");

    /**
     * Built once in the constructor with a single entry keyed by native/wikipedia; both
     * getImportCapabilities methods read it.
     */
    private Map<String, ImportConfiguration> m_importCapabilities;

    /**
     * Compiled case-insensitively from the lines of the configured pattern file. Each import
     * appends to this list, and at the end of the second pass the patterns are matched against the
     * lower-cased keys of m_wikipediaCategories.
     */
    private LinkedList<Pattern> m_excludePatterns = new LinkedList<Pattern>();

    /**
     * Every category and document insertion and every deletion of an excluded category goes
     * through this shared queue.
     */
    private IndexManagerQueue m_indexManagerQueue;

    /**
     * Keyed by thread: stopImport adds an entry and reset removes it. The handlers only test
     * whether the current thread is a key, so the stored Boolean is never read.
     */
    private Map<Thread, Boolean> m_stopRequests = Collections.synchronizedMap(new HashMap<Thread, Boolean>());

    private ImporterHelper m_importerHelper;

    private CategoryManager m_categoryManager;

    /**
     * Static and shared by all instances; maps element contexts to the attribute URIs that their
     * text becomes.
     */
    private static SimpleMultiValueMap<SaxContext, URI> m_attributeMappingTable = createAttributeMappingTable();

    /**
     * Maps a redirect destination title, with its anchor stripped, to the titles of all redirect
     * pages pointing there. The first pass fills it, and the second pass appends those titles to
     * the destination page's title.
     */
    private SimpleMultiValueMap<String, String> m_redirectLinks = new SimpleMultiValueMap<String, String>();

    /**
     * Parent for documents that name no known category, and destination for categories without a
     * known parent. It stays null until startImport or the stream branch of process sets it, and
     * moveCategoryToDestinations calls equals on it.
     */
    private URI m_lostAndFoundCategoryUri = null;

    private static Logger m_logger = Logger.getLogger(WikipediaImporter.class.getName());

    /**
     * Creates a wikipedia importer.
     * 
     * @param importerHelper
     *            a helper class to access certain unexported featuers.
     * @throws ImporterException
     */
    public WikipediaImporter(final MultiValueConfiguration multiValueConfiguration,
            final ImporterHelper importerHelper, final CategoryManager categoryManager)
            throws ImporterException {
        m_importerHelper = importerHelper;
        // The queue is a process-wide singleton, so inserts from this importer share it with other
        // users of the index.
        m_indexManagerQueue = IndexManagerQueue.getInstance();
        m_categoryManager = categoryManager;

        m_typeList = new LinkedList<String>();
        m_typeList.add("native/wikipedia");

        // The redirect map gets an initial capacity of 4 and a load factor of 0.75 per entry.
        m_redirectLinks.setInitialCapacityAndLoadFactor(4, 0.75f);

        // Must run before the instance is used, because both getImportCapabilities methods return
        // data from the map built here.
        createImportCapabilities();

        // m_profilingHelper is still null here, so this tests only the system property.
        if (isProfilingWanted()) {
            m_profilingHelper = new ProfilingHelper("Profiling Widget");
        }
    }

    /**
     * Returns true when a profiling helper exists or the profiling system property is set, and
     * false only when neither holds.
     */
    private boolean isProfilingWanted() {
        if ((m_profilingHelper == null)
                && (System.getProperty(ProfilingHelper.PROFILING_PROPERTY) == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Six entries, each mapping one element context to one attribute URI;
     * addAttributeIfTranslatable parses the values of the two date URIs as dates.
     */
    private static SimpleMultiValueMap<SaxContext, URI> createAttributeMappingTable() {
        SimpleMultiValueMap<SaxContext, URI> toReturn = new SimpleMultiValueMap<SaxContext, URI>();
        toReturn.add(DATE_TAG, AttributeURIs.MODIFICATION_DATE);
        toReturn.add(CREATOR_TAG, AttributeURIs.CREATOR);
        toReturn.add(CONTENT_TAG, AttributeURIs.CONTENT);
        toReturn.add(BASE_SOURCE_TAG, AttributeURIs.SOURCE);
        toReturn.add(SOURCE_PAGE_TITLE, AttributeURIs.TITLE);
        toReturn.add(PAGE_ID, AttributeURIs.WIKIPEDIA_PAGE_ID);
        return toReturn;
    }

    /**
     * Each add pairs a configuration key with its description. startImport reads source and
     * parentUri as unique values and the other three keys as optional first values.
     */
    private void createImportCapabilities() {
        m_importCapabilities = new HashMap<String, ImportConfiguration>();

        ImportConfiguration importConfiguration = new ImportConfiguration("native/wikipedia");
        importConfiguration.add("source",
                "The source of the wikipedia entries (currently only a standard dump from "
                        + "Wikipedia is possible, see "
                        + "http://download.wikimedia.org/backup-index.html, choose 'pages-articles.xml.bz2' of the wiki of your choice)");
        importConfiguration.add("parentUri", "The URI of the parent category.");
        importConfiguration
                .add("lostAndFoundCategory",
                        "Set to the name of a category to be used for orphaned wikipedia documents "
                                + "(that is: documents with no wikipedia parent category)."
                                + "The category will be created automatically below the root category of the import.");
        importConfiguration
                .add("wikipediaExclusionPatternFile",
                        "Set to a file containing exclusion patterns for wikipedia pages (that is: pages with titles matching one of the patterns will be excluded).");
        importConfiguration
                .add("noIndexRead",
                        "Set to 'true' to fasten up the import if none of the sources to be imported"
                                + " are already present in the index. "
                                + "MUST be set to 'false' if one of the sources already exists in the index. "
                                + "Note that inserting a new category might be split into two independent steps inside"
                                + " the index manager (depending on the used category manager) "
                                + "and therefore might include a reading access.");
        // Appends the importer-wide default attributes to the same configuration.
        importConfiguration.addDefaultImportAttributes();

        m_importCapabilities.put("native/wikipedia", importConfiguration);
    }

    /**
     * Returns false for import types this importer does not handle, and throws for data that is
     * neither a File nor an InputStream.
     */
    public boolean process(final EnhancedRawData data) throws ImporterException {
        // Only types in m_typeList are handled; for them the result is always true or an
        // exception.
        if (m_typeList.contains(data.getImportType())) {
            Object containedData = data.getData();
            getLogger().fine(new StringBuilder("processing data ").append(data).toString());

            // A File is the path taken from startImport, where m_lostAndFoundCategoryUri has
            // already been set.
            if (containedData instanceof File) {
                return processWikipediaFile(data);
            } else if (containedData instanceof InputStream) {
                // a dump found by another importer (GenericXmlImporter) did not pass
                // startImport: its orphans go to its parent
                m_lostAndFoundCategoryUri = data.getParentURI();
                return processWikipediaFile(data);
            } else {
                getLogger().log(Level.WARNING, "Data is not an instance of a known class");
                throw new ImporterException("Data is not an instance of a known class");
            }
        } else {
            // False tells the caller that this importer does not handle the type.
            return false;
        }
    }

    /**
     * The error names the source of the dump.
     */
    private boolean processWikipediaFile(final EnhancedRawData data) throws ImporterException {
        // The dump is parsed twice, so each pass needs its own stream positioned at the start.
        Object dump = data.getData();

        try {
            if (dump instanceof File) {
                // Two separate FileInputStreams are opened on the same file, one per pass.
                parseFile(new FileInputStream((File) dump), new FileInputStream((File) dump), data);
            } else {
                // both passes read a dump given as a stream from memory
                byte[] bytes = ((InputStream) dump).readAllBytes();
                // Each pass reads its own ByteArrayInputStream over the same bytes, so the whole
                // stream is held in memory once.
                parseFile(new ByteArrayInputStream(bytes), new ByteArrayInputStream(bytes), data);
            }
        } catch (Exception e) {
            throw new ImporterException(new StringBuilder("Could not parse given file '")
                    .append(data.getSource()).append("'").toString(), e);
        }

        return true;
    }

    /**
     * The first pass must finish before the second starts, because the second pass looks up
     * category URIs and redirect titles that only the first pass collects.
     */
    private void parseFile(final InputStream firstPass, final InputStream secondPass, final EnhancedRawData data) throws IOException,
            ParserConfigurationException, SAXException {
        try {
            // One parser serves both passes, one after the other.
            SAXParser parser = createParser();

            SaxHandlerForPreprocessing myPreprocessHandler = new SaxHandlerForPreprocessing(data);
            parser.parse(firstPass, myPreprocessHandler);

            SaxHandler myHandler = new SaxHandler(data);
            parser.parse(secondPass, myHandler);
        } catch (ImportStoppedException e) {
            getLogger().info("Parsing was stopped by explicite user request");
        } finally {
            firstPass.close();
            secondPass.close();
        }
    }

    /**
     * Looks up the attribute URIs for the current element context and appends one pair per URI.
     * Date URIs take the parsed Date, and a value that DateParser cannot parse adds nothing. Any
     * other URI takes the raw text.
     */
    private void addAttributeIfTranslatable(final List<Pair<URI, Object>> attributes,
            final SaxContext saxContext, final String value) throws ImporterException {
        Set<URI> attributeUris = getSetOfMatchingContextElements(saxContext);
        if (attributeUris != null) {
            for (URI element : attributeUris) {
                if (element.equals(AttributeURIs.MODIFICATION_DATE)
                        || element.equals(AttributeURIs.CREATION_DATE)) {
                    Date date = DateParser.parseDateString(value);
                    if (date != null) {
                        attributes.add(new Pair<URI, Object>(element, date));
                        if (element.equals(AttributeURIs.MODIFICATION_DATE)) {

                            // A modification timestamp also yields its hour and minute as a
                            // four-digit string in the JVM's default time zone; a time of 14:05
                            // gives "1405".
                            attributes.add(new Pair<URI, Object>(
                                    AttributeURIs.DYNAQ_SIGNIFICANT_TIME, new SimpleDateFormat(
                                            "HHmm").format(date)));
                        }
                    }
                } else {
                    attributes.add(new Pair<URI, Object>(element, value));
                }
            }
        }
    }

    /**
     * Scans all six keys of the table and merges the URIs of each key that the context represents.
     * It returns an empty set, never null, when the element has no mapping, for example a
     * contributor's id.
     */
    private Set<URI> getSetOfMatchingContextElements(final SaxContext saxContext) {
        SimpleMultiValueMap<SaxContext, URI> translationMap = getAttributeMappingTable();
        Set<URI> toReturn = new HashSet<URI>();
        for (SaxContext element : translationMap.getKeys()) {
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
     * A new factory is created on every call; createParser runs once per parseFile.
     */
    private SAXParser createParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // do not resolve external entities of the imported file
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Parameter entities are turned off as well as general entities.
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        return parserFactory.newSAXParser();
    }

    /**
     * Second pass: collects each page's character data and mapped attributes, then at the page end
     * either inserts the page as a document or places a category page below its parents. At the
     * end of the dump it deletes excluded categories.
     */
    public class SaxHandler extends DefaultHandler {

        /**
         * Holds all character data since the start of the current page or base element, across
         * every child element, so category links are searched in the page's concatenated text.
         */
        private StringBuilder m_textTagContent = new StringBuilder();

        /**
         * Reset at every element start, so at an element end it holds exactly the text of a leaf
         * element such as title or timestamp.
         */
        private StringBuilder m_innerTagContent = new StringBuilder();

        /**
         * Attribute pairs of the current page, reset at each page start and extended at every
         * element end through the mapping table.
         */
        private LinkedList<Pair<URI, Object>> m_metaAttributes = new LinkedList<Pair<URI, Object>>();

        /**
         * Site base URL with its last path segment removed; set when the base element ends and
         * used to build each document's source URI.
         */
        private String m_baseSource;

        private SaxContext m_saxContext = new SaxContext();

        private EnhancedRawData m_enhancedRawData;

        /**
         * Non-null only when the current page's title has a category prefix; it selects category
         * handling in wikipediaPageFinished.
         */
        private String m_categoryName = null;

        /**
         * Counts inserted documents; the profiling helper decides from it when to pause.
         */
        private int m_numberOfInsertedDocuments = 0;

        public SaxHandler(final EnhancedRawData data) {
            m_enhancedRawData = data;
        }

        @Override
        public void startElement(final String uri, final String localname, final String qname,
                final Attributes attributes) throws ImportStoppedException {
            // Checked at every element start, so a stop request takes effect at the next element.
            if (m_stopRequests.containsKey(Thread.currentThread())) {
                getLogger().info("Got stop request");
                throw new ImportStoppedException(STOP_REQUEST);
            }

            // The element is added to the path before the checks below, so isRepresenting sees the
            // element that is just starting.
            m_saxContext.addToContext(qname);

            // Clears the page buffer so that, when base ends, it holds only the base URL.
            if (m_saxContext.isRepresenting(BASE_SOURCE_TAG)) {
                m_textTagContent = new StringBuilder();
            }

            if (m_saxContext.isRepresenting(PAGE_TAG)) {
                // reset content buffer
                m_textTagContent = new StringBuilder();
                // A fresh list per page keeps attributes from leaking into the next page's
                // document.
                m_metaAttributes = new LinkedList<Pair<URI, Object>>();

                m_categoryName = null;
            }

            // Character data arrives in chunks, so both buffers collect it until the element ends.
            m_innerTagContent = new StringBuilder();
        }

        @Override
        public void characters(final char[] text, final int start, final int length) {
            // append every character outside of comments to the text buffers
            if (!m_saxContext.isRepresenting(COMMENT_TAG)) {
                // Text inside a comment element is kept out of both buffers, so edit comments
                // neither become attributes nor add category links.
                m_textTagContent.append(text, start, length);
                m_innerTagContent.append(text, start, length);
            } else {
                getLogger().finest("Will skip comment");
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            // The base element only sets m_baseSource. Every other ending element first checks
            // whether it is a category title, then has its text translated into attributes.
            try {
                if (m_saxContext.isRepresenting(BASE_SOURCE_TAG)) {
                    m_baseSource = getBaseSource(m_textTagContent.toString());
                } else {
                    if (m_saxContext.isRepresenting(SOURCE_PAGE_TITLE)) {
                        String titleContent = m_innerTagContent.toString();
                        if (isTitleRepresentingAWikipediaCategory(titleContent)) {
                            // A title such as "Category: Physics" yields "Physics", which marks
                            // the page as a category entry.
                            m_categoryName = extractNameFromWikipediaCategoryEntry(titleContent);
                        }
                    }
                    addAttributeIfTranslatable(m_metaAttributes, m_saxContext, m_innerTagContent
                            .toString());
                }
            } catch (ImporterException e) {
                // endElement may only throw SAXException, so the importer error is wrapped; the
                // parse then aborts and processWikipediaFile wraps it again.
                throw new SAXException("Importer error while parsing document", e);
            }

            // Runs after the page's last child element has already added its attributes.
            if (m_saxContext.isRepresenting(PAGE_TAG)) {
                wikipediaPageFinished();
            }

            if (m_saxContext.isRepresenting(WIKIPEDIA_TAG)) {
                // Exclusion runs only once all pages are processed, because category moves and
                // document parents in this pass look up the same URIs that are deleted here.
                deleteCategoriesToBeExcluded();

                getLogger().fine("Processing of wikipedia entries is now finished");

                if (isProfilingWanted()) {
                    m_profilingHelper.dispose();
                }
            }

            // remove context
            m_saxContext.removeFromContext(qName);
        }

        /**
         * For each category name, only the first pattern that matches the whole lower-cased name
         * counts. A matching name whose URI is still a category is deleted from the index and
         * removed from the map.
         */
        private void deleteCategoriesToBeExcluded() {
            Iterator<String> categoryNames = m_wikipediaCategories.keySet().iterator();

            while (categoryNames.hasNext()) {
                String categoryName = categoryNames.next();
                for (Pattern pattern : m_excludePatterns) {
                    Matcher matcher = pattern.matcher(categoryName);
                    if (matcher.matches()) {
                        URI documentUri = m_wikipediaCategories.get(categoryName);
                        // Only URIs that are still categories are deleted, and their names leave the map.
                        if (m_categoryManager.isCategory(documentUri)) {
                            m_indexManagerQueue.delete(documentUri);
                            // Removing through the iterator keeps the loop over the key set valid.
                            categoryNames.remove();
                        }
                        // A name is checked against no further patterns after its first match,
                        // even when the URI was not deleted.
                        break;
                    }
                }
            }
        }

        /**
         * A category page is placed in the category tree; any other page with text becomes a
         * document, unless it is a redirect or has no title.
         */
        private void wikipediaPageFinished() {
            if (isCategoryEntry()) {
                moveCategoryToDestinations(m_categoryName);
            } else {
                // A page with no collected character data is skipped.
                if (m_textTagContent.length() != 0) {
                    URI myUri = addSourceAttributeAndCreateUriIfNotRedirectLink();
                    if (myUri != null) {
                        insertNewEntryIntoIndexManagerQueue(myUri, m_enhancedRawData.getParentURI(),
                                m_metaAttributes);
                    }
                }
            }

            // Pauses for the user when profiling is on and the number of inserted documents
            // reaches a point the helper asks for.
            if (isProfilingWanted()
                    && m_profilingHelper.isPointOfInterestReached(m_numberOfInsertedDocuments)) {
                m_profilingHelper.waitForUserOkay();
            }
        }

        /**
         * The category's URI comes from the first pass. The first known parent named in the page
         * text gets a move from the import's parent, and each later known parent gets an add, so
         * the category gets several parents. For links to A, B and C where only B and C are known,
         * the category moves to B and is added to C.
         */
        private void moveCategoryToDestinations(final String categoryName) {
            String content = m_textTagContent.toString();
            // a redirect page names no category of its own: the target's URI must not be moved
            if (handlePossibleRedirection(categoryName)) {
                // A redirected category already shares its target's URI through
                // handleCategoryRedirects.
                return;
            }

            boolean isMoved = false;
            URI source = getUriForWikipediaCategory(categoryName);
            // Null when the first pass created no category under this name.
            if (source == null) {
                getLogger().warning(
                        new StringBuilder("Could not find URI for category '").append(categoryName)
                                .append("'. Ignored").toString());
                return;
            }
            List<String> categories = getWikipediaCategories(content);
            if (categories.size() != 0) {

                if (categories.size() > 1) {
                    getLogger().finer(
                            new StringBuilder("Category '").append(categoryName).append(
                                    "' has more than one parent").toString());
                }

                for (String parentCandidate : categories) {
                    if (isMoved) {
                        URI destination = getUriForWikipediaCategory(parentCandidate);
                        if (destination != null) {
                            getLogger().finer(
                                    new StringBuilder("Will add '").append(categoryName).append(
                                            "' to '").append(parentCandidate).append("' (").append(
                                            destination).append(")").toString());

                            m_categoryManager.add(destination, source);
                        } else {
                            getLogger().warning(
                                    new StringBuilder("Could not find URI for parent category '")
                                            .append(parentCandidate).append("'. Ignored")
                                            .toString());
                        }
                    } else {

                        URI destination = getUriForWikipediaCategory(parentCandidate);
                        if (destination != null) {
                            isMoved = true;

                            getLogger().finer(
                                    new StringBuilder("Will move '").append(categoryName).append(
                                            "' to '").append(parentCandidate).append("' (").append(
                                            destination).append(")").toString());

                            m_categoryManager.move(m_enhancedRawData.getParentURI(), destination,
                                    source);
                        } else {
                            getLogger().warning(
                                    new StringBuilder("Could not find URI for parent category '")
                                            .append(parentCandidate).append("'. Ignored")
                                            .toString());
                        }
                    }
                }

                // If no named parent is known, the category moves to the lost-and-found category,
                // unless that is the import's parent itself; startImport or process must have set
                // the field first.
                if (!isMoved) {
                    // none of the named parent categories is known
                    if (!m_lostAndFoundCategoryUri.equals(m_enhancedRawData.getParentURI())) {
                        getLogger().warning(
                                new StringBuilder("Category '").append(categoryName).append(
                                        "' has no parent category. Will be put into lost-and-found "
                                                + "category.").toString());

                        m_categoryManager.move(m_enhancedRawData.getParentURI(),
                                m_lostAndFoundCategoryUri, source);
                    } else {
                        getLogger().warning(
                                new StringBuilder("Category '").append(categoryName).append(
                                        "' has no parent category. Will remain in root category "
                                                + "of import.").toString());
                    }
                }
                // Categories with parent links never reach the root-category check below.
                return;
            }

            // a category without any parent entry is put into the lost-and-found category,
            // unless it is one of the root categories of the Wikipedia
            if (!ROOT_CATEGORY_LIST.contains(categoryName.toLowerCase())) {
                // Only a category whose page names no parent at all reaches this point; the root
                // names in ROOT_CATEGORY_LIST stay where they are.
                getLogger().warning(
                        new StringBuilder("Category '").append(categoryName).append(
                                "' has no parent category. Will be put into lost-and-found "
                                        + "category.").toString());

                m_categoryManager.move(m_enhancedRawData.getParentURI(),
                        m_lostAndFoundCategoryUri, source);
            }
        }

        /**
         * True exactly when the current page's title has a category prefix.
         */
        private boolean isCategoryEntry() {
            if (m_categoryName != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Appends each redirect title to the title with ";"; for example, "Berlin" with one
         * redirect "Berlin (city)" becomes "Berlin;Berlin (city)". Order follows the HashSet. It
         * returns null when there are no redirects, so the caller keeps the title.
         */
        private String addRedirectsToTitle(final String title) {
            Set<String> redirectNames = getAllRedirectLinksTo(title);
            if (!redirectNames.isEmpty()) {
                String toReturn = title;
                for (String redirectName : redirectNames) {
                    toReturn = new StringBuilder(toReturn).append(";").append(redirectName)
                            .toString();
                }
                getLogger().finest(
                        new StringBuilder("Title '").append(title).append("' was replaced by '")
                                .append(toReturn).append("'").toString());
                return toReturn;
            } else {
                return null;
            }
        }

        /**
         * Merges the redirects stored under up to three spellings: the exact title, the title
         * without its anchor, and that title with underscores and spaces swapped.
         * "New_York#History" looks up "New_York#History", "New_York" and "New York".
         */
        private Set<String> getAllRedirectLinksTo(final String title) {
            HashSet<String> toReturn = new HashSet<String>();
            String temporaryTitle = title;
            Set<String> foundRedirects = m_redirectLinks.get(temporaryTitle);
            toReturn.addAll(foundRedirects);

            // also look up the title without its inner-page anchor
            int index = temporaryTitle.indexOf('#');
            if (index >= 0) {
                temporaryTitle = temporaryTitle.substring(0, index);
                foundRedirects = m_redirectLinks.get(temporaryTitle);
                toReturn.addAll(foundRedirects);
            }

            // Only one direction is tried: underscores become spaces when any exist, otherwise
            // spaces become underscores.
            if (temporaryTitle.contains("_")) {
                String patternStr = "_";
                Pattern underscorePattern = Pattern.compile(patternStr);
                Matcher matcher = underscorePattern.matcher(temporaryTitle);
                temporaryTitle = matcher.replaceAll(" ");
                foundRedirects = m_redirectLinks.get(temporaryTitle);
                toReturn.addAll(foundRedirects);
            } else if (temporaryTitle.contains(" ")) {
                String patternStr = " ";
                Pattern spacePattern = Pattern.compile(patternStr);
                Matcher matcher = spacePattern.matcher(temporaryTitle);
                temporaryTitle = matcher.replaceAll("_");
                foundRedirects = m_redirectLinks.get(temporaryTitle);
                toReturn.addAll(foundRedirects);
            }

            return toReturn;
        }

        /**
         * Removes the final slash and the segment after it, so "a/wiki/Main_Page" becomes
         * "a/wiki". A value with no slash, or ending in one, throws; this aborts the parse and
         * surfaces as an ImporterException.
         */
        private String getBaseSource(final String wikipediaUrlString) {
            String patternStr = "(/[^/]+)$";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(wikipediaUrlString);

            StringBuffer buffer = new StringBuffer();
            if (matcher.find()) {
                matcher.appendReplacement(buffer, "");
                matcher.appendTail(buffer);
                return buffer.toString();
            } else {
                throw new RuntimeException("Could not find base URL in wikipedia data");
            }
        }

        /**
         * Uses the first TITLE pair: unless the page is a redirect, it builds the source URI from
         * the base URL and the title, appends source, human-readable source and MIME type
         * attributes, and extends the title with redirect names. The document URI comes from the
         * helper by source string, using the raw data's noIndexRead setting.
         */
        private URI addSourceAttributeAndCreateUriIfNotRedirectLink() {
            for (Pair<URI, Object> element : m_metaAttributes) {
                if (element.getKey().equals(AttributeURIs.TITLE)) {
                    if (!handlePossibleRedirection((String) element.getValue())) {
                        String title = (String) element.getValue();
                        URI sourceUri = Catwiesel.createUriFromBaseUriString(m_baseSource, title);
                        String humanReadableUriString = Catwiesel
                                .getHumanReadableSourceString(sourceUri);

                        // Appending while iterating is tolerated only because the method returns
                        // before the iterator advances again.
                        m_metaAttributes.addLast(new Pair<URI, Object>(AttributeURIs.SOURCE,
                                sourceUri.toString()));
                        m_metaAttributes.addLast(new Pair<URI, Object>(
                                AttributeURIs.SOURCE_HUMAN_READABLE, humanReadableUriString));
                        m_metaAttributes.addLast(new Pair<URI, Object>(AttributeURIs.MIME_TYPE,
                                "text/html"));
                        String extendedTitle = addRedirectsToTitle(title);
                        if (extendedTitle != null) {
                            element.setValue(extendedTitle);
                        }

                        return m_importerHelper.getUriBySource(sourceUri.toString(),
                                m_enhancedRawData.isNoIndexRead());
                    } else {
                        return null;
                    }
                }
            }

            // Reached when the page had no title element.
            getLogger().warning("Could not create URI for wikipedia page element");
            return null;
        }

        /**
         * Looks only at the first CONTENT attribute and returns true when it starts with a
         * redirect; linkSource appears only in log messages. Without a content attribute, the
         * result is false.
         */
        private boolean handlePossibleRedirection(final String linkSource) {
            for (Pair<URI, Object> element : m_metaAttributes) {
                if (element.getKey().equals(AttributeURIs.CONTENT)) {
                    String content = (String) element.getValue();
                    String redirectDestination = getRedirectDestination(content);
                    if (redirectDestination != null) {
                        getLogger().fine(
                                new StringBuilder("'").append(linkSource).append(
                                        "' is redirected to '").append(redirectDestination).append(
                                        "' and will be skipped").toString());
                        return true;
                    } else {
                        getLogger().finest(
                                new StringBuilder("'").append(linkSource).append(
                                        "' is not a redirect link").toString());
                        break;
                    }
                }
            }

            return false;
        }

        /**
         * Builds the document map from the page attributes and the raw data's extra attributes.
         * Every category link in the page text with a known URI becomes a parent; a link such as
         * [[Kategorie:Physik|P]] is looked up as "physik". With no known parent, the
         * lost-and-found category is used.
         */
        private void insertNewEntryIntoIndexManagerQueue(final URI documentUri, final URI parentUri,
                final Collection<Pair<URI, Object>> metaAttributes) {
            AllTypesMultiValueMap map = AllTypesMultiValueMap.createForDocument(documentUri,
                    metaAttributes.iterator(), m_enhancedRawData.isNoIndexRead());

            AllTypesMultiValueMap.addAdditionalMetaAttributes(map, m_enhancedRawData
                    .getMetaAttributeIterator());

            String content = m_textTagContent.toString();
            List<String> categories = getWikipediaCategories(content);

            boolean hasParent = false;

            for (String parentCandidate : categories) {
                URI destination = getUriForWikipediaCategory(parentCandidate);
                if (destination != null) {
                    map.add("structure", AttributeURIs.PARENT_URI, destination);
                    hasParent = true;
                } else {
                    getLogger().warning(
                            new StringBuilder("Could not find URI for parent category '").append(
                                    parentCandidate).append("'. Ignored").toString());
                }
            }

            if (!hasParent) {
                getLogger()
                        .info(
                                new StringBuilder("Document '").append(documentUri).append(
                                        "' has no parent category. Will be put into lost-and-found "
                                                + "category.").toString());

                map.add("structure", AttributeURIs.PARENT_URI, m_lostAndFoundCategoryUri);
            }

            m_numberOfInsertedDocuments++;
            getLogger().finer(
                    new StringBuilder(getClass().getName()).append(" is putting map \"").append(map)
                            .append("\" of wikipedia page into the IndexManagerQueue").toString());
            // The counter is incremented before the insert, so profiling counts include this
            // document.
            m_indexManagerQueue.insert(map);
        }
    }

    /**
     * Collects all redirect links of the Wikipedia dump and creates the Wikipedia categories
     * found in it.
     */
    public class SaxHandlerForPreprocessing extends DefaultHandler {

        /**
         * Reset only when a text element starts, not at page start, so it may also hold character
         * data that follows the text element within the page.
         */
        private StringBuilder m_textTagContent;

        /**
         * Null outside a title element; characters are appended only while it is set.
         */
        private StringBuilder m_titleTagContent;

        private SaxContext m_saxContext = new SaxContext();

        /**
         * Set only from a non-empty title and cleared at each title start. A page with an empty
         * title leaves it null, and wikipediaPageFinished then skips the page.
         */
        private String m_title;

        private EnhancedRawData m_enhancedRawData;

        /**
         * Maps a redirected category name, as extracted with its case, to the lower-cased name of
         * its destination category.
         */
        private HashMap<String, String> m_categoryRedirects = new HashMap<String, String>();

        /**
         * Counts pages that are not redirects, for the summary log at the end of the dump.
         */
        private int m_numberOfNonRedirectedPages = 0;

        public SaxHandlerForPreprocessing(final EnhancedRawData data) {
            m_textTagContent = new StringBuilder();
            m_enhancedRawData = data;
        }

        @Override
        public void startElement(final String uri, final String localname, final String qname,
                final Attributes attributes) throws ImportStoppedException {
            // The same per-thread stop check as in the second pass.
            if (m_stopRequests.containsKey(Thread.currentThread())) {
                getLogger().info("Got stop request");
                throw new ImportStoppedException(STOP_REQUEST);
            }

            // store context level
            m_saxContext.addToContext(qname);

            if (m_saxContext.isRepresenting(CONTENT_TAG)) {
                // reset content buffer
                m_textTagContent = new StringBuilder();
            }

            if (m_saxContext.isRepresenting(SOURCE_PAGE_TITLE)) {
                // reset content buffer
                m_titleTagContent = new StringBuilder();
                // Cleared so that an empty title leaves no title from the previous page.
                m_title = null;
            }
        }

        @Override
        public void characters(final char[] text, final int start, final int length) {
            // append every character to a text buffer
            m_textTagContent.append(text, start, length);
            // Title text is collected only between the start and end of a title element.
            if (m_titleTagContent != null) {
                m_titleTagContent.append(text, start, length);
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            // Keeps only a non-empty title; nulling the buffer stops collection until the next
            // title starts.
            if (m_saxContext.isRepresenting(SOURCE_PAGE_TITLE)) {
                if (m_titleTagContent.length() != 0) {
                    m_title = m_titleTagContent.toString();
                }
                m_titleTagContent = null;
            }

            if (m_saxContext.isRepresenting(PAGE_TAG)) {
                wikipediaPageFinished();
            }

            if (m_saxContext.isRepresenting(WIKIPEDIA_TAG)) {
                // Resolving must wait for the dump's end, because a redirect may point to a
                // category page that appears later.
                handleCategoryRedirects();

                getLogger().info(
                        new StringBuilder("Preprocessing is now finished. Found ").append(
                                m_redirectLinks.size()).append(" different redirect destinations")
                                .append(" and ").append(m_wikipediaCategories.size()).append(
                                        " wikipedia categories.").toString());
                getLogger().info(
                        new StringBuilder("Wikipedia file contains ").append(
                                m_numberOfNonRedirectedPages).append(" pages (redirects excluded).")
                                .toString());

                if (isProfilingWanted()) {
                    m_profilingHelper.waitForUserOkay();
                }
            }

            m_saxContext.removeFromContext(qName);
        }

        /**
         * Resolves redirects in rounds: each round maps every redirected name whose destination
         * already has a URI to that URI, so chains such as A to B to C resolve over several
         * rounds. A round without progress logs the remaining entries, including cycles such as A
         * to B and B to A, and clears them, which ends the loop.
         */
        private void handleCategoryRedirects() {
            int lastNumberOfElements = m_categoryRedirects.size();

            while (m_categoryRedirects.size() > 0) {
                Set<String> keys = m_categoryRedirects.keySet();
                for (Iterator<String> redirectIterator = keys.iterator(); redirectIterator
                        .hasNext();) {
                    String redirectedCategoryName = redirectIterator.next();
                    String destinationNameRaw = m_categoryRedirects.get(redirectedCategoryName);

                    String destinationName = destinationNameRaw.toLowerCase();

                    URI uriToBeUsed = getUriForWikipediaCategory(destinationName);
                    if (uriToBeUsed != null) {
                        getLogger().info(
                                new StringBuilder("Category '").append(redirectedCategoryName)
                                        .append("' was redirected to ").append(destinationName)
                                        .append(" (").append(uriToBeUsed).append(")").toString());

                        m_wikipediaCategories.put(redirectedCategoryName.toLowerCase(), uriToBeUsed);
                        redirectIterator.remove();
                    }
                }

                // No entry was resolved in this round, so further rounds cannot change anything.
                if (lastNumberOfElements <= m_categoryRedirects.size()) {
                    for (String string : m_categoryRedirects.keySet()) {
                        getLogger().warning(
                                new StringBuilder("Category '").append(string).append(
                                        "' was redirected to a non existing destination: ").append(
                                        m_categoryRedirects.get(string)).toString());
                    }
                    m_categoryRedirects.clear();
                }

                lastNumberOfElements = m_categoryRedirects.size();
            }
        }

        /**
         * A redirect page records its anchor-stripped destination and, for a category title, a
         * category redirect. A non-redirect category page creates its category under the import's
         * parent.
         */
        private void wikipediaPageFinished() {
            if (m_textTagContent.length() != 0 && m_title != null) {
                String content = m_textTagContent.toString();
                String destination = getRedirectDestination(content);
                if (destination != null) {
                    int index = destination.indexOf('#');
                    if (index >= 0) {
                        destination = destination.substring(0, index);
                    }
                    m_redirectLinks.add(destination, m_title);
                    // The map's size counts distinct destinations, so progress is logged each time
                    // that count reaches a multiple of 10000.
                    if (m_redirectLinks.size() % 10000 == 0) {
                        getLogger().info(
                                new StringBuilder("Processed: ").append(m_redirectLinks.size())
                                        .append(" redirects in total").toString());
                    }
                    if (isTitleRepresentingAWikipediaCategory(m_title)) {
                        addCategoryRedirect(extractNameFromWikipediaCategoryEntry(m_title),
                                destination);
                    }
                } else {
                    if (isTitleRepresentingAWikipediaCategory(m_title)) {
                        addWikipediaToplevelCategory(
                                extractNameFromWikipediaCategoryEntry(m_title), m_enhancedRawData
                                        .getParentURI(), m_enhancedRawData.isNoIndexRead());
                    }
                    m_numberOfNonRedirectedPages++;
                }
            }
        }

        /**
         * The non-strict match also accepts a leading colon, so a destination ":Category:Physics"
         * yields "Physics". A destination without a category prefix is kept as it is, and a
         * category redirecting to its own name (compared case-sensitively) is ignored.
         */
        private void addCategoryRedirect(final String categoryName, final String redirectNameRaw) {
            String redirectName = extractNameFromWikipediaCategoryEntry(redirectNameRaw, false);
            if (redirectName == null) {
                redirectName = redirectNameRaw;
            }
            if (!redirectName.equals(categoryName)) {
                m_categoryRedirects.put(categoryName, redirectName.toLowerCase());
            }
        }
    }

    /**
     * Reads the source path and parent URI, where the special value virtual:nonexistentRootNode
     * selects the virtual root, plus the optional noIndexRead flag. It then builds the raw data,
     * creates the lost-and-found category and loads the exclusion patterns before processing.
     * ConfigurationException passes through unchanged; every other failure becomes an
     * ImporterException.
     */
    public URI startImport(final ImportConfiguration importConfiguration)
            throws ImporterException, ConfigurationException {
        getLogger().finer("starting import");

        String importType = importConfiguration.getImportType();
        if (importType.equals("native/wikipedia")) {
            try {
                String pathname = importConfiguration.getUniqueAsString("source");
                String absolutePathname = FileHandling.getNormalizedPath(pathname);

                File file = new File(absolutePathname);
                String parentUriString = importConfiguration.getUniqueAsString("parentUri");
                URI parentURI;
                if ("virtual:nonexistentRootNode".equals(parentUriString)) {
                    parentURI = Catwiesel.VIRTUAL_ROOT_URI;
                } else {
                    parentURI = new URIImpl(parentUriString);
                }

                boolean noIndexRead = false;
                String noReadKey = importConfiguration.getFirstAsString("noIndexRead");
                if (noReadKey != null) {
                    noIndexRead = Boolean.parseBoolean(noReadKey);
                }

                EnhancedRawData data = m_importerHelper.getEnhancedRawData(file, file
                        .getCanonicalPath(), parentURI, importType, noIndexRead);

                String lostAndFound = importConfiguration.getFirstAsString("lostAndFoundCategory");
                if (lostAndFound != null) {
                    // Created under the import's parent before parsing, so it is registered in
                    // m_wikipediaCategories. A dump category with the same name, compared
                    // case-insensitively, then reuses its URI.
                    m_lostAndFoundCategoryUri = addWikipediaToplevelCategory(lostAndFound,
                            parentURI, noIndexRead);
                } else {
                    // Without this setting, orphans stay directly under the import's parent.
                    m_lostAndFoundCategoryUri = parentURI;
                }

                establishExclusionPatterns(importConfiguration);

                data.addFixedAttributesIfAny(importConfiguration);

                process(data);

                return data.getURI();
            } catch (ConfigurationException configException) {
                throw configException;
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Cannot process given file", e);
                throw new ImporterException("Importing of given data source failed", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Each line of the UTF-8 pattern file becomes one case-insensitive pattern. An I/O error
     * becomes an ImporterException, and an invalid regular expression fails in startImport as an
     * ImporterException.
     */
    private void establishExclusionPatterns(final ImportConfiguration importConfiguration)
            throws ImporterException, ConfigurationException {
        String exclusionPatternFile = importConfiguration
                .getFirstAsString("wikipediaExclusionPatternFile");

        if (exclusionPatternFile != null) {
            try {
                List<String> exclusionPatterns = FileHandling.getLinesOfFileAsList(
                        exclusionPatternFile, "UTF-8");
                for (String patternString : exclusionPatterns) {
                    Pattern toAdd = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);

                    m_excludePatterns.add(toAdd);
                }
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Error while trying to establish exclude patterns",
                        e);
                throw new ImporterException("Error while trying to establish exclude patterns", e);
            }
        }
    }

    /**
     * Matches text that starts, after optional whitespace, with "#redirect" in any case, then up
     * to five characters, then a [[...]] link. It returns the first link's content, so "#REDIRECT
     * [[Target#Sec]]" gives "Target#Sec", and returns null for any other text.
     */
    private static String getRedirectDestination(final String content) {
        String patternStr = "^\\s*#Redirect.{0,5}\\[\\[(.*?)\\]\\].*\\s*";
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE
                | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Finds every [[Prefix:Name]] link and every {{Prefix Name}} template with either category
     * prefix, case-insensitively, and cuts each name at its first pipe. "[[Kategorie:Physik|Q]]
     * {{Category Foo}}" yields Physik and Foo; names are not trimmed or lower-cased here.
     */
    private static List<String> getWikipediaCategories(final String content) {
        LinkedList<String> toReturn = new LinkedList<String>();

        Set<String> categoryPrefixes = getCategoryPrefixes();
        String orPattern = getOrPattern(categoryPrefixes);

        String patternStr = new StringBuilder("(?:\\[\\[(?:").append(orPattern).append(
                "):(.*?)\\]\\]|\\{\\{(?:").append(orPattern).append(") (.*?)\\}\\})").toString();
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE
                | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String wikipediaCategory = matcher.group(1);
            if (wikipediaCategory == null) {
                wikipediaCategory = matcher.group(2);
            }

            int pipeIndex = wikipediaCategory.indexOf("|");
            if (pipeIndex >= 0) {
                wikipediaCategory = wikipediaCategory.substring(0, pipeIndex);
            }

            // An empty name, as from "[[Category:|x]]", is skipped.
            if (wikipediaCategory.length() > 0) {
                toReturn.add(wikipediaCategory);
            } else {
                getLogger().warning("Illegal Category name of length zero. Ignored");
            }
        }

        return toReturn;
    }

    /**
     * Strict form: the whole string must be a prefix, a colon and a name.
     */
    private static String extractNameFromWikipediaCategoryEntry(final String content) {
        return extractNameFromWikipediaCategoryEntry(content, true);
    }

    /**
     * The whole string must match, apart from an optional leading colon in non-strict mode; the
     * name is trimmed. "category:  Foo " gives "Foo", while "Talk:Foo" or a name that trims to
     * nothing gives null.
     */
    private static String extractNameFromWikipediaCategoryEntry(final String content,
            final boolean strictFlag) {
        String toReturn = null;

        Set<String> categoryPrefixes = getCategoryPrefixes();
        String orPattern = getOrPattern(categoryPrefixes);

        String patternStr;
        if (strictFlag) {
            patternStr = new StringBuilder("(").append(orPattern).append("):(.+?)").toString();
        } else {
            patternStr = new StringBuilder(":?(").append(orPattern).append("):(.+?)").toString();
        }

        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE
                | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        if (matcher.matches()) {
            toReturn = matcher.group(2);
            toReturn = toReturn.trim();
            if (toReturn.length() == 0) {
                toReturn = null;
                getLogger().warning("Found empty category name. Ignored");
            }
        }

        return toReturn;
    }

    /**
     * Joins the prefixes with "|" in the set's iteration order, for example "Category|Kategorie";
     * the prefixes are inserted into the regular expressions as they are.
     */
    private static String getOrPattern(final Set<String> categoryPrefixes) {
        String toReturn = "";

        for (String categoryName : categoryPrefixes) {
            if (toReturn.length() > 0) {
                toReturn = new StringBuilder(toReturn).append("|").toString();
            }

            toReturn = new StringBuilder(toReturn).append(categoryName).toString();
        }

        return toReturn;
    }

    /**
     * True when the title has a category prefix followed by a name that is not blank.
     */
    private static boolean isTitleRepresentingAWikipediaCategory(final String title) {
        if (extractNameFromWikipediaCategoryEntry(title) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The two accepted category prefixes; a new set is built on every call.
     */
    private static Set<String> getCategoryPrefixes() {
        HashSet<String> toReturn = new HashSet<String>();

        toReturn.add("Kategorie");
        toReturn.add("Category");

        return toReturn;
    }

    /**
     * Keys are lower-cased, so names differing only in case share one category and the first one
     * created wins. A new category is inserted with its name in its original case and the given
     * parent, then registered under its lower-cased key.
     */
    private URI addWikipediaToplevelCategory(final String name, final URI parentUri,
            final boolean noIndexReadFlag) {
        URI toReturn;

        String canonicalName = name.toLowerCase();
        if (m_wikipediaCategories.containsKey(canonicalName)) {
            getLogger().warning(
                    new StringBuilder("Key '").append(canonicalName).append(
                            "' exists more than once: first occurency wins!").toString());
            toReturn = m_wikipediaCategories.get(canonicalName);
        } else {
            URI newUri = m_importerHelper.createURI();

            AllTypesMultiValueMap allTypesMap = AllTypesMultiValueMap.createForCategory(newUri,
                    AllTypesMultiValueMap.EMPTY_COLLECTION_OF_PAIRS.iterator(), noIndexReadFlag);
            allTypesMap.add(AttributeURIs.CATEGORY_NAME, name);
            allTypesMap.add("structure", AttributeURIs.PARENT_URI, parentUri);

            getLogger().finer(
                    new StringBuilder("Will create new Wikipedia category '").append(name).append(
                            "' in index").toString());
            m_indexManagerQueue.insert(allTypesMap);

            m_wikipediaCategories.put(canonicalName, newUri);

            toReturn = newUri;
        }

        return toReturn;
    }

    /**
     * Trims and lower-cases the name to match the stored keys, so " Physik " finds "physik".
     */
    private URI getUriForWikipediaCategory(final String parentCandidate) {
        String key = parentCandidate.trim().toLowerCase();

        return m_wikipediaCategories.get(key);
    }

    public Map<String, ImportConfiguration> getImportCapabilities() {
        return m_importCapabilities;
    }

    /**
     * Returns null for any type other than native/wikipedia.
     */
    public ImportConfiguration getImportCapabilities(final String importType) {
        return m_importCapabilities.get(importType);
    }

    public static Logger getLogger() {
        return m_logger;
    }

    /**
     * The flag stays set until reset is called for the thread, so a later import on the same
     * thread would stop at its first element.
     */
    public void stopImport(final Thread thread) {
        synchronized (m_stopRequests) {
            m_stopRequests.put(thread, Boolean.TRUE);
        }
    }

    /**
     * Clears a stop request so the thread can import again.
     */
    public void reset(final Thread thread) {
        synchronized (m_stopRequests) {
            m_stopRequests.remove(thread);
        }
    }
}
