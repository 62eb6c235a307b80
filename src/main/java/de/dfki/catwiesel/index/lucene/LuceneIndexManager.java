/*
 * Stores entries as attribute maps in a Lucene index and answers lookups, attribute edits and
 * searches against it. Reads and writes borrow a reader, writer or searcher from a
 * ReadWriteCoordinator and hand it back when done, mostly in finally blocks. Configuration drives
 * the behaviour. Each attribute's first configured value picks its index type (keyword, text or
 * unindexed), keys ending in the analyzer suffix pick per-field analyzers, and copyAttribute keys
 * send values on into further attributes. Entries are found by the exact term in their MY_URI
 * field, so an update reads the stored document, changes it in memory, then deletes by that term
 * and adds it again. Searches go through the parse overloads, which build Lucene queries, and are
 * run with a fixed hit cap.
 */
package de.dfki.catwiesel.index.lucene;

import de.dfki.catwiesel.document.DocumentFactory;
import de.dfki.catwiesel.index.IndexLightweightAccess;
import de.dfki.catwiesel.index.IndexManager;
import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.index.IndexSynchronizationException;
import de.dfki.catwiesel.index.MultiValueMap;
import de.dfki.catwiesel.search.query.ANDQuery;
import de.dfki.catwiesel.search.query.ElementaryQuery;
import de.dfki.catwiesel.search.query.ORQuery;
import de.dfki.catwiesel.search.query.Query;
import de.dfki.catwiesel.search.query.SimilarityQuery;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.search.query.StringSimilarityQuery;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.Pair;
import de.dfki.catwiesel.util.RankedItem;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.util.SimpleMultiValueMap;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;
import de.dfki.inquisition.lucene.IndexAccessor;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * Serves both as the full index manager and as the lightweight access view over one index; init
 * sets all the state below, and it can run again when the index is wiped.
 */
public class LuceneIndexManager
    implements IndexManager, IndexLightweightAccess
{
    /**
     * Builds Analyzer instances from a class name and an optional stopword file name; only
     * setAnalyzers uses it.
     */
    private LuceneAnalyzerFactory m_analyzerFactory;
    
    /**
     * Per-field wrapper built by setAnalyzers; the same instance goes to the query parser, the
     * coordinator and each writer acquired here, so text is tokenized the same way when written
     * and when queried.
     */
    private Analyzer              m_analyzer;
    /**
     * Parses the field-prefixed phrase strings built in parse(StringQuery); a term with no field
     * prefix would be looked up in the CONTENT attribute.
     */
    private QueryParser           m_queryParser;
    
    /**
     * Maps a source attribute URI to the attribute URIs its values are also written into;
     * setAnalyzers fills it from copyAttribute.* configuration keys.
     */
    private SimpleMultiValueMap<String, String> m_attributesToBeCopied = new SimpleMultiValueMap<String, String>();

    /**
     * Turns an entry URI into the application's document object for getDocuments, getDocument and
     * search results.
     */
    private DocumentFactory                     m_documentFactory;
    /**
     * Filled by loadSimilarityMeasures from class names in the configuration and handed out
     * unchanged by getSimilarityMeasures.
     */
    private Set<SimilarityMeasure>              m_similarityMeasures;
    
    /**
     * Configuration key whose values are fully qualified class names; each class needs a public
     * constructor that takes a ReadWriteCoordinator.
     */
    private static final String  SIMILARITY_MEASURE_KEY                = "similarityMeasureClass";
    
    
    /**
     * The single info document holding index-wide values carries this value in the
     * INFO_DOCUMENT_ATTRIBUTE_NAME field, and getIndexSpecialValues finds it by that exact term.
     */
    static final String                         INFO_DOCUMENT_NAME                     = "CatwieselInfoDocument";
    static final String                         INFO_DOCUMENT_ATTRIBUTE_NAME           = "CatwieselInfoDocumentName";
    /**
     * Field of the info document holding the highest document number as decimal text, read back
     * with Long.parseLong.
     */
    static final String                         INFO_DOCUMENT_ATTRIBUTE_MAX_NUMBER     = "CatwieselInfoDocumentMaxNumber";
    // unique identifier of the index
    static final String                         INFO_DOCUMENT_ATTRIBUTE_UNIQUE_ID     = "CatwieselInfoDocumentUniqueId";
    
    /**
     * Prefix of configuration keys that name a source attribute; a key copyAttribute.X lists the
     * attributes that X's values are copied into.
     */
    public static final String                  COPY_ATTRIBUTE_BASENAME                = "copyAttribute";
    
    /**
     * completeMyConfiguration gives these three types to the URI, checksum and source attributes,
     * so their values are stored as single untokenized terms that the exact Term lookups below can
     * match.
     */
    private static final String                 INDEX_PROCESSING_TYPE_URI_ATTRIBUTE        = "keyword";
    private static final String                 INDEX_PROCESSING_TYPE_CHECKSUM_ATTRIBUTE   = "keyword";
    private static final String                 INDEX_PROCESSING_TYPE_SOURCE_ATTRIBUTE     = "keyword";
        
    /**
     * Index type that addField uses for any attribute without its own configuration entry.
     */
    public static final String                  DEFAULT_ATTRIBUTE_KEY                  = "attribute_default";
    /**
     * The default analyzer class and its stopword file; checkConfigurationIntegrity requires each
     * to be present exactly once.
     */
    public static final String                  DEFAULT_ANALYZER_KEY                   = "default_analyzer";
    public static final String                  DEFAULT_ANALYZER_STOPWORDS_KEY         = "default_analyzer_stopwords";
    
    /**
     * A key "<attribute>:analyzer" names that attribute's analyzer class, and
     * "<attribute>:stopwords" names its stopword file.
     */
    public static final String                  ANALYZER_KEY_SUFFIX                    = ":analyzer";
    public static final String                  STOPWORD_KEY_SUFFIX                    = ":stopwords";
    
    /**
     * Any configuration key whose first value equals this string also gets a KeywordAnalyzer,
     * assigned after the per-attribute analyzers.
     */
    private static final Object KEYWORD_VALUE                     = "keyword";
    
    // limits for selecting the typical terms of a document
    private final int MIN_TERM_FREQUENCY                                          = 2;
    /**
     * getTypicalTerms skips a term if it occurs in fewer than 1% of all documents, in 50% or more
     * of them, or fewer than MIN_TERM_FREQUENCY times in the entry itself.
     */
    private final double MIN_RELATIVE_DOCUMENT_FREQUENCY                          = 0.01;                             // 1%
    private final double MAX_RELATIVE_DOCUMENT_FREQUENCY                          = 0.5;                              // 50%
    /**
     * Upper bound on the ranked list from getTypicalTerms; after each insertion the list is
     * trimmed back to this size.
     */
    private final int MAX_TYPICAL_TERMS                                           = 20;
    
    /**
     * Hands out and takes back readers, writers and searchers for the index directory; init
     * creates it from the configuration and the per-field analyzer.
     */
    private ReadWriteCoordinator                m_coordinator;
    
    /**
     * The configuration passed in, extended by completeMyConfiguration; it holds per-attribute
     * index types, copy rules and the directory name read when reinitializing.
     */
    private MultiValueConfiguration             m_myConfiguration;
    
    /**
     * Shared by all instances and exposed through getLogger.
     */
    private static Logger                       m_logger                               = Logger
                                                                                        .getLogger(LuceneIndexManager.class
                                                                                            .getName());
    
    /**
     * All setup is delegated to init so that deleteAllDocumentsAndReinitialize can repeat it on
     * the same object.
     */
    public LuceneIndexManager(MultiValueConfiguration multiValueConfiguration, DocumentFactory documentFactory)
    {
        init(multiValueConfiguration, documentFactory);
    }
    
    /**
     * The order matters. The configuration is checked first, then given the keyword types for URI,
     * checksum and source before setAnalyzers reads it, so those fields also get a
     * KeywordAnalyzer. The query parser and the coordinator both need the finished analyzer, and
     * the similarity measures need the coordinator for their constructors. Configuration,
     * synchronization and illegal-argument failures all reach the caller as IndexManagerException.
     */
    private void init(MultiValueConfiguration multiValueConfiguration, DocumentFactory documentFactory)
    {
        try
        {
            // Throws IndexManagerException itself; none of the catch blocks below handle that
            // type, so it reaches the caller unchanged.
            checkConfigurationIntegrity(multiValueConfiguration);
            m_myConfiguration = multiValueConfiguration;
            completeMyConfiguration();
            m_analyzerFactory = new LuceneAnalyzerFactory();
            setAnalyzers();
            m_queryParser = new QueryParser(AttributeURIs.CONTENT.toString(), m_analyzer);
            m_documentFactory = documentFactory;
            m_coordinator = new ReadWriteCoordinator(multiValueConfiguration, m_analyzer);
            loadSimilarityMeasures(multiValueConfiguration);
        }
        catch(IllegalArgumentException e)
        {
            throw new IndexManagerException("Coordination of Read/Write processing not possible due to configuration error");
        }
        catch(IndexSynchronizationException e)
        {
            getLogger().warning("Coordination of Read/Write processing not possible (perhaps synchronization server is not started?)");
            throw new IndexManagerException("Coordination of Read/Write processing not possible (perhaps synchronization server is not started?)");
        }
        catch(ConfigurationException e)
        {
            getLogger().log(Level.SEVERE, "Configuration error", e);
            throw new IndexManagerException("Configuration error", e);
        }
    }
    
    /**
     * Each configured class name is loaded by reflection and built with the coordinator. Any
     * failure, such as an unknown class, a missing constructor or a class that is not a
     * SimilarityMeasure, ends the loop with IndexManagerException, so one bad entry stops the
     * whole manager from starting.
     */
    private void loadSimilarityMeasures(MultiValueConfiguration multiValueConfiguration)
    {
        // A new set on each call, so reinitializing replaces the measures rather than adding to
        // them.
        m_similarityMeasures = new HashSet<SimilarityMeasure>();
        
        Collection<ConfigurationValue> configForSimilarity = multiValueConfiguration.get(SIMILARITY_MEASURE_KEY);
        
        for(ConfigurationValue configValue : configForSimilarity)
        {
            try
            {
                String similarityClassName = configValue.getValueAsString();
                Class<?> similarityClass = Class.forName(similarityClassName);
                Constructor<?> constructor = similarityClass.getConstructor(ReadWriteCoordinator.class);
                
                SimilarityMeasure similarityMeasure = (SimilarityMeasure)constructor.newInstance(m_coordinator);
                
                m_similarityMeasures.add(similarityMeasure);
            }
            catch(Exception e)
            {
                getLogger().log(Level.WARNING, "Error when trying to load similarity measures", e);
                throw new IndexManagerException("Error when trying to load similarity measures", e);
            }
        }
    }
    
    /**
     * Strips the first "copyAttribute." from the key to get the source URI, then records each
     * value of that key as a target. For example, key copyAttribute.urn:a with values urn:b and
     * urn:c maps urn:a to both.
     */
    private void markAsToBeCopied(String attributeString) throws ConfigurationException
    {
        URI attributeToBeCopied = new URIImpl(attributeString.replaceFirst(COPY_ATTRIBUTE_BASENAME + ".", ""));
        Collection<ConfigurationValue> configurationValues = m_myConfiguration.get(attributeString);
        
        for(ConfigurationValue value : configurationValues)
        {
            m_attributesToBeCopied.add(attributeToBeCopied.toString(), value.getValueAsString());
        }
    }
    
    /**
     * For each target of attributeUri, the value is added under the target using the target's own
     * index type, and then the target's own targets are followed recursively, so a chain a to b to
     * c fills both b and c. insert checks containsKey before its first call here.
     */
    private void copyAttribute(Document document, URI attributeUri, Object value) throws URISyntaxException
    {
        Set<String> toBeCopied = m_attributesToBeCopied.get(attributeUri.toString());
        
        Iterator<String> iterator = toBeCopied.iterator();
        
        while(iterator.hasNext())
        {
            String element = iterator.next();
            URI newAttributeUri = new URIImpl(element);
            addField(document, newAttributeUri, value);
            copyAttribute(document, newAttributeUri, value);
        }
    }
    
    /**
     * The default analyzer covers every field not registered by name. The first pass over all keys
     * collects copy rules and the ":analyzer" entries. The second pass gives a KeywordAnalyzer to
     * each key whose first value is "keyword"; because it runs later, it replaces an analyzer
     * registered for the same field name in the first pass.
     */
    private void setAnalyzers() throws ConfigurationException
    {
        getLogger().finer("setting Analyzers");
        
        String defaultAnalyzerName = m_myConfiguration.getUniqueAsString(DEFAULT_ANALYZER_KEY);
        String stopWordFileName = m_myConfiguration.getUniqueAsString(DEFAULT_ANALYZER_STOPWORDS_KEY);
        
        Analyzer defaultAnalyzer = m_analyzerFactory.createAnalyzer(defaultAnalyzerName, stopWordFileName);
        
        PerFieldAnalyzerWrapper perFieldAnalyzer = new PerFieldAnalyzerWrapper(defaultAnalyzer);
        
        Set<String> allKeys = m_myConfiguration.keySet();
        
        for(String key : allKeys)
        {
            // Copy rules are gathered here as a side effect, which is why init must run
            // setAnalyzers before any insert.
            if(key.startsWith(COPY_ATTRIBUTE_BASENAME + "."))
            {
                markAsToBeCopied(key);
            }
            
            if(key.endsWith(ANALYZER_KEY_SUFFIX))
            {
                String analyzerClassName = m_myConfiguration.getUniqueAsString(key);
                // Cuts at the last occurrence so that an attribute URI containing ":analyzer"
                // keeps its full name; for example, "urn:x:analyzer" gives "urn:x".
                String attributeName = key.substring(0, key.lastIndexOf(ANALYZER_KEY_SUFFIX));
                
                // Reuses the local variable; the default analyzer was already built with the
                // default stopword file, so only this attribute's analyzer sees the value read
                // here.
                stopWordFileName = m_myConfiguration.getFirstAsString(attributeName + STOPWORD_KEY_SUFFIX);
                
                Analyzer analyzer = m_analyzerFactory.createAnalyzer(analyzerClassName, stopWordFileName);
                
                getLogger().finest("setting Analyzer " + analyzerClassName + " for attribute " + attributeName);
                
                perFieldAnalyzer.addAnalyzer(attributeName, analyzer);
            }
        }
        
        KeywordAnalyzer keywordAnalyzer = new KeywordAnalyzer();
        
        for(String key : allKeys)
        {
            // Keys without values are skipped, and isStringValue keeps non-string configuration
            // values out of the comparison.
            ConfigurationValue value = m_myConfiguration.getFirst(key);
            if(value == null)
                continue;
            if(value.isStringValue() && KEYWORD_VALUE.equals(value.getValueAsString()))
            {
                perFieldAnalyzer.addAnalyzer(key, keywordAnalyzer);
            }
        }
        
        // Assigned only after all fields are registered, so the query parser and coordinator built
        // next in init see the complete mapping.
        m_analyzer = perFieldAnalyzer;
    }
    
    /**
     * Runs on each init, including reinitialization, against the same configuration object.
     */
    private void completeMyConfiguration()
    {
        m_myConfiguration.add(AttributeURIs.MY_URI.toString(), INDEX_PROCESSING_TYPE_URI_ATTRIBUTE);
        m_myConfiguration.add(AttributeURIs.CHECKSUM.toString(), INDEX_PROCESSING_TYPE_CHECKSUM_ATTRIBUTE);
        m_myConfiguration.add(AttributeURIs.SOURCE.toString(), INDEX_PROCESSING_TYPE_SOURCE_ATTRIBUTE);
    }
    
    /**
     * Borrows a reader just for this one lookup and releases it even if the lookup throws; if
     * acquiring the reader failed, release is called with null.
     */
    private Document getLuceneDocument(URI uri)
    {
        Document toReturn = null;
        IndexReader temporaryReader = null;
        
        getLogger().finest("reading document " + uri + " from index");
        try
        {
            temporaryReader = m_coordinator.getIndexReader();
            toReturn = getLuceneDocument(uri, temporaryReader);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
        
        return toReturn;
    }
    
    /**
     * Looks the entry up by its exact MY_URI term and returns the first matching document with its
     * stored fields, or null if none matches; any further matches are ignored. The caller owns the
     * reader, and I/O errors become IndexManagerException.
     */
    private Document getLuceneDocument(URI uri, IndexReader reader)
    {
        getLogger().finest("reading document " + uri + " from index");
        
        try
        {
            Document toReturn = null;
            
            Term term = new Term(AttributeURIs.MY_URI.toString(), uri.toString());
            TermDocs termDocs = reader.termDocs(term);
            
            if(termDocs.next())
            {
                toReturn = reader.document(termDocs.doc());
            }
            
            return toReturn;
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "IOException when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
    }
    
    /**
     * Merges data into an existing entry or creates a new one. Each attribute present in data
     * replaces all of that attribute's values on the document, while attributes missing from data
     * keep their stored values, and copy targets receive each value as well. An existing entry is
     * deleted by its URI term and added again; a new one is only added. Returns true or throws.
     */
    @Override
    public boolean insert(MultiValueMap data)
    {
        getLogger().finer("inserting data " + data + " into index");
        Document document = null;
        IndexReader temporaryReader = null;
        // Starts as true and is cleared only when no stored document was found; when isNoIndexRead
        // is set the read is skipped, document stays null and the entry is written as new without
        // deleting any older copy.
        boolean existent = true;
        Term term;
        
        // check existence of Document data
        try
        {
            if(!data.isNoIndexRead())
            {
                temporaryReader = m_coordinator.getIndexReader();
                document = getLuceneDocument(data.getUri(), temporaryReader);
                // Released straight away because the rest of the method needs no reader; setting
                // it to null keeps the catch below from releasing it a second time.
                m_coordinator.releaseIndexReader(temporaryReader);
                temporaryReader = null;
            }
            
            if(document == null)
            {
                existent = false;
                document = new Document();
            }
            
            Set<URI> keySet = data.attributeSet();
            term = new Term(AttributeURIs.MY_URI.toString(), data.getUri().toString());
            
            for(URI attributeUri : keySet)
            {
                Set<Object> values = data.get(attributeUri);
                
                // Old values are cleared first; for example, stored keyword values [a, b] followed
                // by data values [c] end up as [c], not [a, b, c].
                document.removeFields(attributeUri.toString());
                
                Iterator<Object> valueIterator = values.iterator();
                
                while(valueIterator.hasNext())
                {
                    Object value = valueIterator.next();
                    
                    addField(document, attributeUri, value);
                    
                    if(m_attributesToBeCopied.containsKey(attributeUri.toString()))
                    {
                        copyAttribute(document, attributeUri, value);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // temporaryReader is non-null here only if the failure came between acquiring and the
            // normal release above.
            m_coordinator.releaseIndexReader(temporaryReader);
            getLogger().log(Level.WARNING, "Exception while inserting data into Lucene index", e);
            throw new IndexManagerException("Exception while inserting data into Lucene index", e);
        }
        // write document to index
        try
        {
            // term was set in the first block; if that block failed, this one is never reached.
            if(existent)
            { // replace previous document
                deleteTermAndRewrite(term, m_analyzer, document);
            }
            else
            {
                writeDocument(m_analyzer, document);
            }
            
            // data must hold a MY_URI value at this point; otherwise this line throws after the
            // document was written, and the catch reports it as a failed insert.
            getLogger().info("Indexed document '" + data.get(AttributeURIs.MY_URI).iterator().next() + "'.");
            getLogger().finest("index version: " + IndexReader.getCurrentVersion(m_coordinator.getIndexDirectory()));
        }
        catch(Exception e)
        {
            getLogger().log(Level.WARNING, "Exception while inserting data into Lucene index", e);
            throw new IndexManagerException(e);
        }
        
        return true;
    }
    
    /**
     * Replaces an entry: every document carrying the term is deleted and then the given document
     * is added, both through one writer that is released in finally.
     */
    private void deleteTermAndRewrite(Term term, Analyzer analyzer, Document document) throws IOException
    {
        IndexWriter temporaryWriter = null;
        
        try
        {
            temporaryWriter = m_coordinator.getIndexWriter(analyzer);
            temporaryWriter.deleteDocuments(term);
            temporaryWriter.addDocument(document);
        }
        finally
        {
            m_coordinator.releaseIndexWriter(temporaryWriter);
        }
    }
    
    /**
     * insert uses this only when no stored entry was found, since it deletes nothing first.
     */
    private void writeDocument(Analyzer analyzer, Document document) throws IOException
    {
        IndexWriter temporaryWriter = m_coordinator.getIndexWriter(analyzer);
        
        try
        {
            temporaryWriter.addDocument(document);
        }
        finally
        {
            m_coordinator.releaseIndexWriter(temporaryWriter);
        }
    }
    
    /**
     * Only checks that the three default keys each resolve to a single value; the values
     * themselves are not validated here.
     */
    private void checkConfigurationIntegrity(MultiValueConfiguration multiValueConfiguration) throws IndexManagerException
    {
        
        try
        {
            multiValueConfiguration.getUniqueAsString(DEFAULT_ANALYZER_KEY);
            multiValueConfiguration.getUniqueAsString(DEFAULT_ANALYZER_STOPWORDS_KEY);
            multiValueConfiguration.getUniqueAsString(DEFAULT_ATTRIBUTE_KEY);
        }
        catch(ConfigurationException e)
        {
            getLogger().log(Level.SEVERE, "Configuration error", e);
            throw new IndexManagerException("Configuration error", e);
        }
    }
    
    /**
     * The index type is the attribute's first configured value, or the default type if the
     * attribute has no entry. The type and the value's Java class together decide how the field is
     * built; a combination not handled below throws IndexManagerException.
     */
    private void addField(Document document, URI attributeUri, Object value)
    {
        ConfigurationValue indexType = m_myConfiguration.getFirst(attributeUri.toString());
        String attribute;
        
        try
        {
            // With no entry for the attribute, the default applies; for example, if
            // attribute_default is "text", a string in an unconfigured attribute is tokenized and
            // stored compressed.
            if(indexType == null)
            {
                attribute = m_myConfiguration.getUniqueAsString(DEFAULT_ATTRIBUTE_KEY);
            }
            else
            {
                attribute = indexType.getValueAsString();
            }
        }
        catch(ConfigurationException e)
        {
            getLogger().log(Level.SEVERE, "Configuration error: no default attribute specified", e);
            throw new IndexManagerException("Configuration error: no default attribute specified", e);
        }
        
        if(attribute.equals("keyword"))
        {
            if(value instanceof String)
            {
                // Stored and indexed as one whole term, so exact Term lookups and termDocs can
                // find it; term vectors with positions and offsets are kept.
                document.add(new Field(attributeUri.toString(),
                    (String)value,
                    Field.Store.YES,
                    Field.Index.NOT_ANALYZED,
                    Field.TermVector.WITH_POSITIONS_OFFSETS));
            }
            else if(value instanceof Date)
            { // alternatively, this operation could be done with a "pseudo analyzer"
                // DateTools at minute resolution writes text in the yyyyMMddHHmm form, so the
                // lexical order of stored strings matches time order and seconds are dropped.
                document.add(new Field(attributeUri.toString(),
                    DateTools.dateToString((Date)value, DateTools.Resolution.MINUTE),
                    Field.Store.YES,
                    Field.Index.NOT_ANALYZED,
                    Field.TermVector.WITH_POSITIONS_OFFSETS));
            }
            else
            {
                wrongType(attributeUri.toString(), value, attribute);
            }
        }
        else if(attribute.equals("text"))
        {
            if(value instanceof String)
            {
                // Tokenized by the field's analyzer and stored compressed; getValues returns the
                // original text, not the tokens.
                document.add(new Field(attributeUri.toString(),
                    (String)value,
                    Field.Store.COMPRESS,
                    Field.Index.ANALYZED,
                    Field.TermVector.WITH_POSITIONS_OFFSETS));
            }
            else
            {
                wrongType(attributeUri.toString(), value, attribute);
            }
        }
        else if(attribute.equals("unindexed"))
        {
            if(value instanceof String)
            {
                // Stored only: the value can be read back, but no term is indexed, so searches,
                // termDocs and getTypicalItems find nothing in this field.
                document.add(new Field(attributeUri.toString(),
                    (String)value,
                    Field.Store.YES,
                    Field.Index.NO,
                    Field.TermVector.NO));
            }
            else
            {
                wrongType(attributeUri.toString(), value, attribute);
            }
        }
        else
        {
            // Any other configured type is rejected; the type is looked up per value, so one bad
            // attribute entry makes each write touching that attribute fail.
            getLogger().warning("Undefined attribute " + attribute);
            throw new IndexManagerException("Undefined attribute " + attribute);
        }
    }
    
    /**
     * Always throws; it puts the field name, the value's class and the configured type into one
     * message for addField.
     */
    private void wrongType(String attributeName, Object value, String attributeType)
    {
        getLogger().warning("Wrong attribute value type for " + attributeName +
            "! MultiValueMaps of type text do not allow values of type "
            + value.getClass() + " in " + attributeType + " attributes");
        throw new IndexManagerException("Wrong attribute value type for " + attributeName
            + "! MultiValueMaps of type text do not allow values of type "
            + value.getClass() + " in " + attributeType + " attributes");
    }
    
    /**
     * Returns the stored values as strings in stored order, with duplicates collapsed by the set;
     * an attribute the entry lacks gives an empty set, while an unknown entry throws.
     */
    @Override
    public Set<Object> getValues(URI entryUri, URI attributeUri)
    {
        getLogger().finest("returning values of attribute " + attributeUri + " from document " + entryUri);
        
        Document document = getLuceneDocument(entryUri);
        if(document != null)
        {
            String[] values = document.getValues(attributeUri.toString());
            Set<Object> valueSet = new LinkedHashSet<Object>();
            
            if(values != null)
            {
                for(int i = 0; i < values.length; i++)
                {
                    valueSet.add(values[i]);
                }
            }
            else
            {
                return valueSet; // is empty
            }
            
            return valueSet;
        }
        else
        {
            getLogger().warning("URI " + entryUri.toString() + " does not exist in Lucene index.");
            throw new IndexManagerException("URI " + entryUri.toString() + " does not exist in Lucene index.");
        }
    }
    
    /**
     * Names of the stored fields in order; a multi-valued attribute appears once because the set
     * drops repeats.
     */
    @Override
    public Set<URI> getAttributes(URI uri)
    {
        getLogger().finest("returning all attributes of document " + uri);
        
        Set<URI> attributes = new LinkedHashSet<URI>();
        Document document = getLuceneDocument(uri);
        
        if(document != null)
        {
            List<?> fields = document.getFields();
            
            for(Object fieldAsObject : fields)
            {
                Field field = (Field)fieldAsObject;
                URI attributeUri = new URIImpl(field.name());
                
                attributes.add(attributeUri);
            }
            
            return attributes;
        }
        else
        {
            getLogger().warning("URI " + uri.toString() + " does not exist in Lucene index.");
            throw new IndexManagerException("URI " + uri.toString() + " does not exist in Lucene index.");
        }
    }
    
    /**
     * Returns true as soon as one document carries the URI term; the stored document itself is not
     * loaded.
     */
    public boolean exists(URI uri)
    {
        IndexReader temporaryReader = null;
        
        try
        {
            boolean toReturn = false;
            temporaryReader = m_coordinator.getIndexReader();
            
            Term term = new Term(AttributeURIs.MY_URI.toString(), uri.toString());
            TermDocs termDocs = temporaryReader.termDocs(term);
            
            if(termDocs.next() == true)
            {
                toReturn = true;
            }
            
            return toReturn;
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
    }
    
    /**
     * Delegates to testEntry, which returns false and logs a warning when the entry does not
     * exist.
     */
    public boolean isCategory(URI uri)
    {
        return testEntry(uri, "category");
    }
    
    /**
     * Exact-term lookup on CHECKSUM that returns the URI of the first match, or null when no
     * document has that checksum; a second match is only logged, and the first one is still
     * returned.
     */
    @Override
    public URI getUriByChecksum(String checksum)
    {
        IndexReader temporaryReader = null;
        
        try
        {
            URI toReturn = null;
            Term term = new Term(AttributeURIs.CHECKSUM.toString(), checksum);
            temporaryReader = m_coordinator.getIndexReader();
            TermDocs termDocs = temporaryReader.termDocs(term);
            
            if(termDocs.next() == true)
            {
                Document document = temporaryReader.document(termDocs.doc());
                
                if(termDocs.next() == true)
                { // corrupted index
                    getLogger().info("More than one Document with checksum " + checksum + " in Lucene index!");
                }
                
                toReturn = new URIImpl(document.get(AttributeURIs.MY_URI.toString()));
            }
            
            return toReturn;
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
    }
    
    /**
     * Same lookup as getUriByChecksum but on SOURCE; duplicates are logged at severe level and the
     * first match is returned.
     */
    @Override
    public URI getUriBySource(String source)
    {
        IndexReader temporaryReader = null;
        
        try
        {
            URI toReturn = null;
            Term term = new Term(AttributeURIs.SOURCE.toString(), source);
            temporaryReader = m_coordinator.getIndexReader();
            TermDocs termDocs = temporaryReader.termDocs(term);
            
            if(termDocs.next() == true)
            {
                Document document = temporaryReader.document(termDocs.doc());
                
                if(termDocs.next() == true)
                { // corrupted index
                    getLogger().severe("More than one Document with source " + source + " in Lucene index!");
                }
                
                toReturn = new URIImpl(document.get(AttributeURIs.MY_URI.toString()));
            }
            
            return toReturn;
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
    }
    
    /**
     * @return the highest document-number
     * @deprecated use getIndexSpecialValues()
     */
    @Override
    @Deprecated
    public long getMaxURINumber()
    {
        // Each deprecated getter reads the info document again, so a caller needing both values
        // should call getIndexSpecialValues once.
        Pair<Long, String> specialValues = getIndexSpecialValues();
        return specialValues.getFirst();
    }
    
    @Override
    @Deprecated
    public String getUniqueIdOfIndex()
    {
        Pair<Long, String> specialValues = getIndexSpecialValues();
        return specialValues.getSecond();
    }
    
    /**
     * Finds the info document by its name field and returns the max number and the unique id as a
     * pair. A missing info document throws IndexManagerException, while a missing or non-numeric
     * max-number field makes Long.parseLong throw NumberFormatException, which is not caught here.
     * A missing unique-id field gives null.
     */
    public Pair<Long, String> getIndexSpecialValues()
    {
        Pair<Long, String> toReturn = null;
        IndexReader temporaryReader = null;
        
        try
        {
            Term term = new Term(INFO_DOCUMENT_ATTRIBUTE_NAME, INFO_DOCUMENT_NAME);
            temporaryReader = m_coordinator.getIndexReader();
            TermDocs termDocs = temporaryReader.termDocs(term);
            
            if(termDocs.next() == false)
            {
                getLogger().severe("Corrupt index! Could not find info document.");
                throw new IndexManagerException("Corrupt index! Could not find info document.");
            }
            
            Document document = temporaryReader.document(termDocs.doc());
            
            long maxNumber = Long.parseLong(document.get(INFO_DOCUMENT_ATTRIBUTE_MAX_NUMBER));
            String uniqueId = document.get(INFO_DOCUMENT_ATTRIBUTE_UNIQUE_ID);
            getLogger().finer("Returning max URI number " + maxNumber);
            
            toReturn = new Pair<Long, String>(maxNumber, uniqueId);
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
        
        return toReturn;
    }
    
    public static Logger getLogger()
    {
        return m_logger;
    }
    
    /**
     * Only String values are looked up, as exact terms, so in a text attribute the value must
     * match a single token exactly as the analyzer produced it; a Date or other value type gives
     * an empty set. Each hit is mapped through its stored MY_URI to a factory document, kept in
     * index order.
     */
    @Override
    public Set<de.dfki.catwiesel.document.Document> getDocuments(URI attributeUri, Object value)
    {
        getLogger().finest("returning all documents with value " + value + " in attribute " + attributeUri);
        Set<de.dfki.catwiesel.document.Document> documents = new LinkedHashSet<de.dfki.catwiesel.document.Document>();
        
        if(value instanceof String)
        {
            IndexReader temporaryReader = null;
            
            try
            {
                temporaryReader = m_coordinator.getIndexReader();
                
                Term term = new Term(attributeUri.toString(), (String)value);
                TermDocs termDocs = temporaryReader.termDocs(term);
                
                while(termDocs.next() == true)
                {
                    Document doc = temporaryReader.document(termDocs.doc());
                    // reconstruct DocumentUri
                    URI uri = new URIImpl(doc.get(AttributeURIs.MY_URI.toString()));
                    de.dfki.catwiesel.document.Document document = m_documentFactory.getDocument(uri);
                    documents.add(document);
                }
            }
            catch(IOException e)
            {
                getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
                throw new IndexManagerException("Error when trying to read from Lucene index", e);
            }
            finally
            {
                m_coordinator.releaseIndexReader(temporaryReader);
            }
        }
        
        return documents;
    }
    
    /**
     * Converts the query, runs it for at most 10000 top-scored hits, and hands a LuceneResultList
     * to the query; more matches than that are cut off. The searcher is released in finally once
     * the result list has been built.
     */
    @Override
    public void search(Query query)
    {
        getLogger().fine("searching for " + query);
        
        org.apache.lucene.search.Query parsedQuery = (org.apache.lucene.search.Query)query.letParse(this);
        IndexSearcher temporarySearcher = null;
        
        try
        {
            temporarySearcher = m_coordinator.getIndexSearcher();
            TopDocs topDocs = temporarySearcher.search(parsedQuery, null, 10000);
            ResultList results = new LuceneResultList(topDocs, m_documentFactory, temporarySearcher, m_coordinator);
            query.setResults(results);
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to search Lucene index", e);
            throw new IndexManagerException("Error when trying to search Lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexSearcher(temporarySearcher);
        }
    }
    
    /**
     * Fallback for query types that have no overload of their own; it always throws.
     */
    public Object parse(Query query)
    {
        getLogger().warning("Unknown Query type: " + query.getClass().getName() + ". Unable to parse.");
        throw new IndexManagerException("Unknown Query type: " + query.getClass().getName() + ". Unable to parse.");
    }
    
    /**
     * Each sub-query becomes a MUST clause, so a document must match all of them; with no
     * sub-queries the BooleanQuery is empty and matches nothing. Lucene's clause limit, 1024 by
     * default, applies to the number of sub-queries.
     */
    @Override
    public Object parse(ANDQuery query)
    {
        getLogger().finest("parsing ANDQuery: " + query.toString());
        BooleanQuery toReturn = new BooleanQuery();
        
        List<Query> subQueries = query.getSubQueries();
        Iterator<Query> iterator = subQueries.iterator();
        
        while(iterator.hasNext() == true)
        {
            Query subQuery = iterator.next();
            org.apache.lucene.search.Query parsedQuery = (org.apache.lucene.search.Query)subQuery.letParse(this);
            
            toReturn.add(parsedQuery, BooleanClause.Occur.MUST);
        }
        
        return toReturn;
    }
    
    /**
     * Sub-queries become SHOULD clauses and there is no MUST clause, so a document needs at least
     * one match, and matching more of them raises its score.
     */
    @Override
    public Object parse(ORQuery query)
    {
        getLogger().finest("parsing ORQuery: " + query.toString());
        BooleanQuery toReturn = new BooleanQuery();
        
        List<Query> subQueries = query.getSubQueries();
        Iterator<Query> iterator = subQueries.iterator();
        
        while(iterator.hasNext() == true)
        {
            Query subQuery = iterator.next();
            org.apache.lucene.search.Query parsedQuery = (org.apache.lucene.search.Query)subQuery.letParse(this);
            
            toReturn.add(parsedQuery, BooleanClause.Occur.SHOULD);
        }
        
        return toReturn;
    }
    
    /**
     * Builds one phrase query per attribute and joins them as optional clauses; for example, the
     * text red car over attributes A and B becomes A:"red car" OR B:"red car", each phrase
     * analyzed by its field's analyzer. completeQuery then adds inversion and category handling,
     * and the query's boost is applied to the outer query.
     */
    @Override
    public Object parse(StringQuery query)
    {
        getLogger().finest("parsing StringQuery: " + query.toString());
        BooleanQuery booleanQuery = new BooleanQuery();
        String searchString = query.getSearchString();
        
        // The search string is wrapped in a phrase of its own, so inner quotes are dropped; for
        // example, say "hi" becomes say hi.
        if(searchString.indexOf("\"") >= 0)
        {
            getLogger().warning("Use of quotation marks is permitted, quotation marks will be removed from search string");
            searchString = searchString.replaceAll("\"", "");
        }
        
        Collection<URI> attributes = query.getAttributes();
        org.apache.lucene.search.Query parsedQuery;
        
        try
        {
            for(URI attributeUri : attributes)
            {
                // Escaping the attribute URI stops its colons and slashes from being read as query
                // syntax before the field separator.
                parsedQuery = m_queryParser.parse(QueryParser.escape(attributeUri.toString()) + ":\"" + searchString + "\"");
                booleanQuery.add(parsedQuery, BooleanClause.Occur.SHOULD);
            }
        }
        catch(ParseException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to parse StringQuery " + query, e);
            throw new IndexManagerException("Error when trying to parse StringQuery " + query, e);
        }
        
        BooleanQuery toReturn = completeQuery(query, booleanQuery);
        toReturn.setBoost((float)query.getBoost());
        
        return toReturn;
    }
    
    /**
     * Wraps an elementary query according to its flags. A plain query becomes a MUST clause. An
     * inverted one becomes MUST_NOT alongside optional entry-type clauses. For example, an
     * inverted query with categories excluded gives MUST_NOT q, SHOULD type document and MUST_NOT
     * type category.
     */
    private BooleanQuery completeQuery(ElementaryQuery query, org.apache.lucene.search.Query luceneQuery)
    {
        BooleanQuery toReturn = new BooleanQuery();
        
        if(query.isInverted() == true)
        {
            toReturn.add(luceneQuery, BooleanClause.Occur.MUST_NOT);
            // A Lucene BooleanQuery with only MUST_NOT clauses matches nothing, so these optional
            // entry-type clauses supply the set to subtract from: documents, plus categories
            // unless they are excluded.
            toReturn.add(new TermQuery(new Term(AttributeURIs.ENTRY_TYPE.toString(), "document")), BooleanClause.Occur.SHOULD);
            if(query.categoriesExcluded() == false)
            {
                toReturn.add(new TermQuery(new Term(AttributeURIs.ENTRY_TYPE.toString(),
                    "category")),
                    BooleanClause.Occur.SHOULD);
            }
        }
        else
        {
            toReturn.add(luceneQuery, BooleanClause.Occur.MUST);
        }
        
        // Applies to inverted and plain queries alike, keeping category entries out of the
        // results.
        if(query.categoriesExcluded() == true)
        {
            toReturn.add(new TermQuery(new Term(AttributeURIs.ENTRY_TYPE.toString(),
                "category")),
                BooleanClause.Occur.MUST_NOT);
        }
        
        return toReturn;
    }
    
    /**
     * For each example document found by its URI term, MoreLikeThis builds a query from that
     * document's characteristic terms in the configured fields, and the queries are joined as
     * optional clauses. Documents missing from the index are logged and skipped.
     */
    @Override
    public Object parse(SimilarityQuery query)
    {
        getLogger().finest("parsing SimilarityQuery: " + query.toString());
        IndexReader temporaryReader = null;
        BooleanQuery toReturn = null;
        
        try
        {
            temporaryReader = m_coordinator.getIndexReader();
            MoreLikeThis moreLikeThis = createMoreLikeThis(query, temporaryReader);
            Collection<de.dfki.catwiesel.document.Document> allDocuments = query.getDocuments();
            
            for(de.dfki.catwiesel.document.Document document : allDocuments)
            {
                Term term = new Term(AttributeURIs.MY_URI.toString(), document.getURI().toString());
                TermDocs termDocs = temporaryReader.termDocs(term);
                
                if(termDocs.next() == true)
                {
                    int doc = termDocs.doc();
                    org.apache.lucene.search.Query luceneQuery = moreLikeThis.like(doc);
                    
                    if(toReturn == null)
                    {
                        toReturn = new BooleanQuery();
                    }
                    // each document's query is an optional clause
                    toReturn.add(luceneQuery, BooleanClause.Occur.SHOULD);
                }
                else
                {
                    getLogger().warning("Document URI '" + document.getURI() + "' does not exist in Lucene index");
                }
            }
            
            // If none of the documents was found, the method falls through to an empty
            // BooleanQuery that matches nothing; completeQuery is skipped in that case, so
            // inversion and category exclusion do not apply.
            if(toReturn != null)
            {
                toReturn = completeQuery(query, toReturn);
                toReturn.setBoost((float)query.getBoost());
                return toReturn;
            }
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index.", e);
            throw new IndexManagerException("Error when trying to read from Lucene index.", e);
        }
        finally
        {
            // Also runs after the early return above, so the reader is released on every path.
            m_coordinator.releaseIndexReader(temporaryReader);
        }
        
        return new BooleanQuery(); // returns empty BooleanQuery
    }
    
    /**
     * Uses the same MoreLikeThis setup on free text. No analyzer is set on MoreLikeThis, so the
     * string is tokenized with its built-in default rather than the per-field analyzer.
     */
    @Override
    public Object parse(StringSimilarityQuery query)
    {
        getLogger().finest("parsing StringSimilarityQuery: " + query.toString());
        IndexReader temporaryReader = null;
        
        try
        {
            temporaryReader = m_coordinator.getIndexReader();
            MoreLikeThis moreLikeThis = createMoreLikeThis(query, temporaryReader);
            org.apache.lucene.search.Query luceneQuery = moreLikeThis.like(new StringReader(query.getString()));
            
            BooleanQuery toReturn = completeQuery(query, luceneQuery);
            toReturn.setBoost((float)query.getBoost());
            return toReturn;
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index.", e);
            throw new IndexManagerException("Error when trying to read from Lucene index.", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
    }
    
    /**
     * Field names follow the attributes' iteration order. Words shorter than five characters are
     * ignored (for example, "data" is dropped but "index" is kept). A minimum term frequency of 0
     * keeps terms that occur only once in the source. A minimum document frequency of 1 requires
     * the term to occur in at least one indexed document.
     */
    private MoreLikeThis createMoreLikeThis(ElementaryQuery query, IndexReader reader)
    {
        Collection<URI> attributes = query.getAttributes();
        String[] fieldNames = new String[attributes.size()];
        int i = 0;
        
        Iterator<URI> iter = attributes.iterator();
        
        while(iter.hasNext() == true)
        {
            URI attribute = iter.next();
            fieldNames[i] = attribute.toString();
            i++;
        }
        
        MoreLikeThis moreLikeThis = new MoreLikeThis(reader);
        moreLikeThis.setFieldNames(fieldNames);
        // configuration of the MoreLikeThis object regarding the index querying
        moreLikeThis.setMinWordLen(5);
        moreLikeThis.setMinTermFreq(0);
        moreLikeThis.setMinDocFreq(1);
        
        return moreLikeThis;
    }
    
    /**
     * Removes every document carrying the URI term, and an unknown URI changes nothing; the writer
     * is released in the inner finally before the log line runs.
     */
    @Override
    public void delete(URI uri)
    {
        try
        {
            Term term = new Term(AttributeURIs.MY_URI.toString(), uri.toString());
            
            IndexWriter temporaryWriter = null;
            try
            {
                temporaryWriter = m_coordinator.getIndexWriter(m_analyzer);
                temporaryWriter.deleteDocuments(term);
            }
            finally
            {
                m_coordinator.releaseIndexWriter(temporaryWriter);
            }
            getLogger().fine("Document '" + uri + "' deleted.");
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
    }
    
    /**
     * Appends one value to the attribute, keeps its existing values and rewrites the whole entry;
     * unlike insert, copy rules are not applied. Returns true, or throws for an unknown entry.
     */
    @Override
    public boolean addAttribute(URI entryUri, URI attributeUri, Object value)
    {
        Document document = getLuceneDocument(entryUri);
        if(document != null)
        {
            try
            {
                addField(document, attributeUri, value);
                Term term = new Term(AttributeURIs.MY_URI.toString(), entryUri.toString());
                deleteTermAndRewrite(term, m_analyzer, document);
                getLogger().fine("added value " + value + " to attribute " + attributeUri + " in document " + entryUri);
            }
            catch(IOException e)
            {
                getLogger().log(Level.WARNING, "Error when trying to write to Lucene index", e);
                throw new IndexManagerException("Error when trying to write to Lucene index", e);
            }
        }
        else
        {
            getLogger().warning("No entry with URI '" + entryUri + "' in Lucene index.");
            throw new IndexManagerException("No entry with URI '" + entryUri + "' in Lucene index.");
        }
        
        return true;
    }
    
    /**
     * Returns true only when the stored entry type equals entryType exactly; an unknown URI logs a
     * warning and returns false.
     */
    private boolean testEntry(URI uri, String entryType)
    {
        IndexReader temporaryReader = null;
        Term term = new Term(AttributeURIs.MY_URI.toString(), uri.toString());
        
        try
        {
            temporaryReader = m_coordinator.getIndexReader();
            
            TermDocs termDocs = temporaryReader.termDocs(term);
            
            if(termDocs.next() == true)
            {
                Document document = temporaryReader.document(termDocs.doc());
                String type = document.get(AttributeURIs.ENTRY_TYPE.toString());
                
                return type.equals(entryType);
            }
            else
            {
                getLogger().warning("No entry with URI '" + uri + "' in Lucene index.");
            }
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from Lucene index", e);
            throw new IndexManagerException("Error when trying to read from Lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
        
        return false;
    }
    
    /**
     * The coordinator holds this manager's index resources; deleteAllDocumentsAndReinitialize
     * calls this before deleting the index files.
     */
    @Override
    public void close()
    {
        m_coordinator.close();

        getLogger().fine("LuceneIndexManager was closed");
    }
    
    /**
     * Rebuilds the attribute from its stored strings, skipping each one equal to value; for
     * example, [a, b, a] with a removed leaves [b]. The comparison is String.equals against value,
     * so a Date or other non-String value never matches and false is returned. False also comes
     * back when the attribute is absent, and nothing is written in either case.
     */
    @Override
    public boolean removeAttributeValue(URI entryUri, URI attributeUri, Object value)
    {
        Document document = getLuceneDocument(entryUri);
        if(document != null)
        {
            boolean change = false;
            try
            {
                String[] values = document.getValues(attributeUri.toString());
                
                if(values == null)
                { // attribute does not exist
                    return false;
                }
                
                document.removeFields(attributeUri.toString());
                
                for(int i = 0; i < values.length; i++)
                {
                    if(values[i].equals(value) == true)
                    { // skipping attribute to remove
                        change = true;
                        continue;
                    }
                    
                    addField(document, attributeUri, values[i]);
                }
                
                // The in-memory document has already been rebuilt, but it is discarded without
                // being written.
                if(change == false)
                { // no value removed
                    return false;
                }
                
                Term term = new Term(AttributeURIs.MY_URI.toString(), entryUri.toString());
                deleteTermAndRewrite(term, m_analyzer, document);
                
                getLogger().fine("removed attribute '" + attributeUri + " from document '" + entryUri + "'.");
            }
            catch(IOException e)
            {
                getLogger().log(Level.WARNING, "Error when trying to write to Lucene index", e);
                throw new IndexManagerException("Error when trying to write to Lucene index", e);
            }
        }
        else
        {
            getLogger().warning("No entry with URI '" + entryUri + "' in Lucene index.");
            throw new IndexManagerException("No entry with URI '" + entryUri + "' in Lucene index.");
        }
        
        return true;
    }
    
    /**
     * Drops all values of the attribute and rewrites the entry; getFields returns an empty array
     * for an absent field name, which gives false with no write.
     */
    @Override
    public boolean removeAttribute(URI entryUri, URI attributeUri)
    {
        Document document = getLuceneDocument(entryUri);
        if(document != null)
        {
            try
            {
                if(document.getFields(attributeUri.toString()).length == 0)
                { // attribute does not exist
                    return false;
                }
                
                document.removeFields(attributeUri.toString());
                Term term = new Term(AttributeURIs.MY_URI.toString(), entryUri.toString());
                deleteTermAndRewrite(term, m_analyzer, document);
                
                getLogger().fine("removed attribute '" + attributeUri + " from document '" + entryUri + "'.");
            }
            catch(IOException e)
            {
                getLogger().log(Level.WARNING, "Error when trying to write to Lucene index", e);
                throw new IndexManagerException("Error when trying to write to Lucene index", e);
            }
        }
        else
        {
            getLogger().warning("No entry with URI '" + entryUri + "' in Lucene index.");
            throw new IndexManagerException("No entry with URI '" + entryUri + "' in Lucene index.");
        }
        
        return true;
    }
    
    /**
     * Ranks terms from the attribute's term vector. The list is empty when the entry is unknown or
     * the field has no term vector, as with unindexed fields.
     */
    @Override
    public List<RankedItem> getTypicalItems(URI documentUri, URI attributeUri)
    {
        Term term = new Term(AttributeURIs.MY_URI.toString(), documentUri.toString());
        IndexReader temporaryReader = null;
        
        try
        {
            temporaryReader = m_coordinator.getIndexReader();
            TermDocs termDocs = temporaryReader.termDocs(term);
            List<RankedItem> toReturn;
            
            if(termDocs.next() == true)
            {
                TermFreqVector termVector = temporaryReader.getTermFreqVector(termDocs.doc(), attributeUri.toString());
                
                if(termVector == null)
                { // attribute does not exist
                    toReturn = new LinkedList<RankedItem>();
                }
                else
                {
                    toReturn = getTypicalTerms(termVector, attributeUri, temporaryReader);
                }
            }
            else
            {
                toReturn = new LinkedList<RankedItem>(); // document doesn't exist
            }
            
            return toReturn;
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error when trying to read from lucene index", e);
            throw new IndexManagerException("Error when trying to read from lucene index", e);
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
    }
    
    /**
     * Keeps terms that pass the frequency limits and ranks them by a normalized tf-idf score, at
     * most MAX_TYPICAL_TERMS of them, highest first. Example: with 1000 documents, a term
     * occurring 3 times among 100 tokens and found in 50 documents has a relative document
     * frequency of 0.05 and passes, scoring 3*1000/(100*(50+1000-1)) = 3000/104900, about 0.0286;
     * a term in 500 documents (50%) is skipped.
     */
    private List<RankedItem> getTypicalTerms(TermFreqVector termVector,
        URI attributeUri,
        IndexReader reader) throws IOException
    {
        String[] terms = termVector.getTerms();
        int[] frequencies = termVector.getTermFrequencies();
        int numDocuments = reader.numDocs();
        int numTerms = 0; // counter for all term occurrences in the document
        ArrayList<RankedItem> toReturn = new ArrayList<RankedItem>(MAX_TYPICAL_TERMS + 1);
        
        for(int i = 0; i < frequencies.length; i++)
        {
            // The field's total token count, which includes terms later filtered out by the
            // limits.
            numTerms = numTerms + frequencies[i];
        }
        
        for(int i = 0; i < terms.length; i++)
        {
            Term term = new Term(attributeUri.toString(), terms[i]);
            int docFreq = reader.docFreq(term);
            double documentFrequency = (double)docFreq / numDocuments;
            
            if(documentFrequency >= MAX_RELATIVE_DOCUMENT_FREQUENCY
                || documentFrequency < MIN_RELATIVE_DOCUMENT_FREQUENCY
                || frequencies[i] < MIN_TERM_FREQUENCY) // too less or too much
            {
                continue;
            }
            
            // The denominator is computed in int arithmetic; for the example above it is
            // 100*(50+1000-1) = 104900.
            double tfidf = (double)frequencies[i] * numDocuments / (numTerms * (docFreq + numDocuments - 1));
            RankedItem currentItem = new RankedItem(terms[i], tfidf);
            boolean added = false;
            // searching for position of current item in a sorted list with item with highest tfidf value as first entry
            for(int j = 0; j < toReturn.size(); j++)
            {
                RankedItem item = toReturn.get(j);
                
                // The new item goes before the first entry it ranks above, so the list stays in
                // descending order, and an item tying an existing one goes after it.
                if(currentItem.compareTo(item) > 0)
                {
                    toReturn.add(j, currentItem);
                    added = true;
                    break;
                }
            }
            
            if(added == false)
            {
                toReturn.add(currentItem);
            }
            
            if(toReturn.size() > MAX_TYPICAL_TERMS)
            { // only MAX_TYPICAL_TERMS terms need to be returned
                // The list grows by at most one item per round, so the entry at index
                // MAX_TYPICAL_TERMS is the single surplus, lowest-ranked one.
                toReturn.remove(MAX_TYPICAL_TERMS);
            }
        }

        return toReturn;
    }
    
    /**
     * Returns Lucene's text form of the term vector, or null when the entry is unknown or the
     * field has no term vector; unlike most methods here, I/O errors reach the caller as
     * IOException.
     */
    public String getTermFrequencyVector(URI documentUri, URI attributeUri) throws IOException
    {
        String toReturn = null;
        IndexReader temporaryReader = null;
        
        try
        {
            temporaryReader = m_coordinator.getIndexReader();
            
            Term term = new Term(AttributeURIs.MY_URI.toString(), documentUri.toString());
            TermDocs termDocs = temporaryReader.termDocs(term);
            
            if(termDocs.next() == true)
            {
                TermFreqVector termVector = temporaryReader.getTermFreqVector(termDocs.doc(), attributeUri.toString());
                if(termVector != null)
                { // attribute without term vector yields null
                    toReturn = termVector.toString();
                }
            }
        }
        finally
        {
            m_coordinator.releaseIndexReader(temporaryReader);
        }
        
        return toReturn;
    }
    
    /**
     * Existence is checked through a reader first, so an unknown URI throws instead of being
     * passed to the factory; the check and the factory call are separate steps.
     */
    @Override
    public de.dfki.catwiesel.document.Document getDocument(URI uri) throws IndexManagerException
    {
        getLogger().finer("returning document " + uri);
        
        if(exists(uri) == true)
        {
            return m_documentFactory.getDocument(uri);
        }
        else
        {
            getLogger().warning("URI " + uri + " does not exist!");
            throw new IndexManagerException("URI " + uri + " does"
                + " not exist in the index!");
        }
    }
    
    /**
     * The index is identified by the text of the coordinator's directory.
     */
    @Override
    public String getIdentificationString()
    {
        return m_coordinator.getIndexDirectory().toString();
    }
    
    /**
     * Steps in order: the directory key is read first, so a missing key throws before anything is
     * closed. Then the coordinator is closed, the cached reader for the normalized path is
     * dropped, the plain files below the directory are deleted, and init runs again with the same
     * configuration and factory, rebuilding the analyzers, coordinator and similarity measures.
     */
    @Override
    public void deleteAllDocumentsAndReinitialize()
    {
        String indexDirectoryAsString;
        
        try
        {
            indexDirectoryAsString = m_myConfiguration.getUniqueAsString("directory");
            close();
            // now delete files
            IndexAccessor.removeReaderFromCache(FileHandling.getNormalizedPath(indexDirectoryAsString));
            // Both calls use the same normalized path, so the cache entry removed matches the
            // directory whose files are deleted.
            FileHandling.deletePlainFilesBelowDirectory(FileHandling.getNormalizedPath(indexDirectoryAsString));
            // now reinitialize
            init(m_myConfiguration, m_documentFactory);
        }
        catch(ConfigurationException e)
        {
            getLogger().log(Level.WARNING, "Error in IndexManager configuration", e);
            throw new IndexManagerException("Error in IndexManager configuration", e);
        }
        catch(IOException e)
        {
            getLogger().log(Level.WARNING, "Error while trying to delete index files", e);
            throw new IndexManagerException("Error while trying to delete index files", e);
        }
    }

    /**
     * Returns the field's own set; init assigns a new set on reinitialization rather than clearing
     * this one.
     */
    @Override
    public Set<SimilarityMeasure> getSimilarityMeasures()
    {
        return m_similarityMeasures;
    }

    /**
     * Forwards the flag to the coordinator; this class keeps no mode of its own.
     */
    @Override
    public void setWriteonlyMode(boolean yesOrNo)
    {
        m_coordinator.setWriteonlyMode(yesOrNo);        
    }
}
