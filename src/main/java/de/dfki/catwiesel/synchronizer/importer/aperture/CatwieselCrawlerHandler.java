package de.dfki.catwiesel.synchronizer.importer.aperture;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.FatalImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.CatwieselApertureTranslator;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.MetaData;
import de.dfki.catwiesel.util.SimpleMultiValueMap;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.exception.ModelException;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.TriplePattern;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.DataObject;
import org.semanticdesktop.aperture.accessor.FileDataObject;
import org.semanticdesktop.aperture.accessor.FolderDataObject;
import org.semanticdesktop.aperture.accessor.MessageDataObject;
import org.semanticdesktop.aperture.accessor.RDFContainerFactory;
import org.semanticdesktop.aperture.crawler.Crawler;
import org.semanticdesktop.aperture.crawler.CrawlerHandler;
import org.semanticdesktop.aperture.crawler.ExitCode;
import org.semanticdesktop.aperture.extractor.Extractor;
import org.semanticdesktop.aperture.extractor.ExtractorException;
import org.semanticdesktop.aperture.extractor.ExtractorFactory;
import org.semanticdesktop.aperture.extractor.ExtractorRegistry;
import org.semanticdesktop.aperture.extractor.impl.DefaultExtractorRegistry;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;
import org.semanticdesktop.aperture.mime.identifier.magic.MagicMimeTypeIdentifier;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.rdf.impl.RDFContainerImpl;
import org.semanticdesktop.aperture.util.IOUtil;
import org.semanticdesktop.aperture.vocabulary.NFO;
import org.semanticdesktop.aperture.vocabulary.NIE;

/**
 * This is the crawler handler for the Catwiesel Aperture importer. This
 * handler receives all the DataObjects that are extracted from the given input
 * source.
 */
public class CatwieselCrawlerHandler implements CrawlerHandler, RDFContainerFactory {
	/** Counts the number of the retrieved objects */
	private long m_numberOfObjects = 0;
	/** Records when the crawl process was started */
	private long m_startTime = 0;
	/** Indicates whether this is an archive (flat) import */
	private boolean m_flatMode;
	/** Textfiles bigger than this threshold (MB) are not imported */
	private double m_skipTextfileSize = -1;
	/** mime type identifier (used by Aperture) */
	private MimeTypeIdentifier m_mimeTypeIdentifier;
	/** registry for extractors (used by Aperture) */
	private ExtractorRegistry m_extractorRegistry;
	/**
	 * The IndexManager is used to insert the new objects into the index
	 */
	private IndexManagerQueue m_indexManagerQueue;
	/** This category manager is used for additional validities checks */
	private CategoryManager m_categoryManager;
	/**
	 * This is the default parent category, used for all documents which have no
	 * valid parent (e.g. if only one file is given) category URI
	 */
	private URI m_defaultParentCategoryUri;
	/** Additional parameters (like category names, etc.) */
	private EnhancedRawData m_enhancedRawData;
	/** Private logger */
	private static Logger m_logger = Logger.getLogger(CatwieselCrawlerHandler.class.getName());
	/** translator: Aperture to Catwiesel */
	private CatwieselApertureTranslator m_catwieselApertureTranslator;
	/**
	 * The URI of the first inserted element is stored here. If no element was
	 * inserted, the value is null
	 */
	private URI m_uriOfFirstInsertedElement = null;
	/**
	 * This list contains all the exceptions that occurred during the import
	 * process. After finishing it is processed to give the user information
	 * about possible errors.
	 */
	private LinkedList<Throwable> m_storedExceptions = new LinkedList<Throwable>();
	/** contains all file types that were found during import but not extracted */
	private SimpleMultiValueMap<String, URI> m_unextractableMimetypes = new SimpleMultiValueMap<String, URI>();
	/**
	 * If this attribute is set, documents from aperture are only allowed to use
	 * this URI. All other attributes that are retrieved are thrown away
	 */
	private URI m_fixUri = null;
	/** This is the default mime type to which all text files should belong */
	private static final String MIME_TYPE_TEXT = "text/plain";
	/** Forces the (first) document to use the given URI */
    public static final URI FORCE_URI = new URIImpl("urn:catwiesel:temporary:attribute:force_uri");

	public static Logger getLogger() {
		return m_logger;
	}

	/**
	 * creates a new model
	 */
	public synchronized static Model getNewModel() {
		// The model is returned already open, and the caller owns it.
		Model model = RDF2Go.getModelFactory().createModel();
		model.open();

		return model;
	}

	/**
	 * Creates a handler with the following parameters.
	 * 
	 * @param defaultParentFolder
	 *            the parent category below which all new documents (usually
	 *            there should be only on) are placed
	 * @param importerHelper
	 *            Contains, among others, a connection to the category manager.
	 * @param enhancedRawData
	 * @param categoryManager
	 *            This category manager is used for additional validities
	 *            checks.
	 * @throws FatalImporterException
	 */
	public CatwieselCrawlerHandler(URI defaultParentFolder,
	        ImporterHelper importerHelper, EnhancedRawData enhancedRawData,
	        CategoryManager categoryManager) throws FatalImporterException {
		// The registry built by the delegated constructor from a null file is replaced here by
		// another default registry.
		this(defaultParentFolder, importerHelper, enhancedRawData, categoryManager, null, null, -1);

		m_extractorRegistry = new DefaultExtractorRegistry();
	}

	/**
	 * Constructor that accepts special settings.
	 * 
	 * @param defaultParentCategoryUri
	 *            the parent category below which all new documents (usually
	 *            there should be only on) are placed
	 * @param importerHelper
	 *            Contains, among others, a connection to the category manager.
	 * @param enhancedRawData
	 * @param categoryManager
	 *            This category manager is used for additional validities
	 *            checks.
	 * @param apertureExtractorRegistryConfigurationFile
	 *            If non-null, this file is used for the extractor registry
	 *            configuration. Else, a standard configuration is used
	 * @param apertureMimeConfigurationFile
	 *            If non-null, this file is used to identify mime types.
	 *            Otherwise, a standard method is used.
	 * @param skipTextfileSize
	 *            Textfiles bigger than this threshold (MB) are not imported
	 * @throws FatalImporterException
	 */
	public CatwieselCrawlerHandler(URI defaultParentCategoryUri,
	        ImporterHelper importerHelper, EnhancedRawData enhancedRawData,
	        CategoryManager categoryManager,
	        String apertureExtractorRegistryConfigurationFile,
	        String apertureMimeConfigurationFile, double skipTextfileSize)
	        throws FatalImporterException {
		m_extractorRegistry = getExtractorRegistry(apertureExtractorRegistryConfigurationFile);
		m_mimeTypeIdentifier = getMimeTypeIdentifier(apertureMimeConfigurationFile);
		m_defaultParentCategoryUri = defaultParentCategoryUri;
		m_indexManagerQueue = IndexManagerQueue.getInstance();
		m_categoryManager = categoryManager;
		m_enhancedRawData = enhancedRawData;
		m_catwieselApertureTranslator = new CatwieselApertureTranslator();
		m_skipTextfileSize = skipTextfileSize;

		// check for forced uri
        Collection<Object> forcedUri = enhancedRawData
                .getAttributes(FORCE_URI);

        // Exactly one forced URI is accepted. Two or more values are a fatal configuration error.
        // The single value must be a String.
        if (!forcedUri.isEmpty()) {
            if (forcedUri.size() != 1) {
                getLogger().warning(
                        "Configuration error: Attribute " + FORCE_URI
                                + " is specified more than once");
                throw new FatalImporterException("Configuration error: Attribute "
                        + FORCE_URI + " is specified more than once");
            }

            // The value is converted to a URI once here and reused for every document that
            // extractContent inserts.
            final String fixUri = (String) forcedUri.iterator().next();
            m_fixUri = new URIImpl(fixUri);
        }

        // remove forced uri values so it is not marked as attribute
        enhancedRawData.removeAttributes(FORCE_URI);
    }

	public URI getFirstInsertedUri() {
		return m_uriOfFirstInsertedElement;
	}

	private MimeTypeIdentifier getMimeTypeIdentifier(
	        String apertureMimeConfigurationFile) {
		MimeTypeIdentifier toReturn;
		// Without a configuration file, the identifier's built-in magic configuration is used.
		if (apertureMimeConfigurationFile != null) {
			toReturn = new MagicMimeTypeIdentifier(
			        apertureMimeConfigurationFile);
		} else {
			toReturn = new MagicMimeTypeIdentifier();
		}

		return toReturn;
	}

	private ExtractorRegistry getExtractorRegistry(
	        String apertureExtractorRegistryConfigurationFile)
	        throws FatalImporterException {
		ExtractorRegistry toReturn;
		if (apertureExtractorRegistryConfigurationFile != null) {
			// The path is normalized before opening. If the file cannot be read, the handler
			// cannot be built.
			String absoluteApertureConfigFileName = FileHandling
			        .getNormalizedPath(apertureExtractorRegistryConfigurationFile);
			try {
				toReturn = new DefaultExtractorRegistry(
				        new BufferedInputStream(
				                new FileInputStream(
				                        absoluteApertureConfigFileName)));
			} catch (IOException e) {
				getLogger()
				        .log(
				                Level.WARNING,
				                "Could not create input stream from aperture configuration file "
				                        + absoluteApertureConfigFileName, e);
				throw new FatalImporterException(
				        "Could not create input stream from aperture configuration file "
				                + absoluteApertureConfigFileName, e);
			}
		} else {
			toReturn = new DefaultExtractorRegistry();
		}

		return toReturn;
	}

	public void crawlStarted(Crawler crawler) {
		// Resets the counter used by manageParentUris to detect the first object of this crawl.
		m_startTime = System.currentTimeMillis();
		m_numberOfObjects = 0;
	}

	public void crawlStopped(Crawler crawler, ExitCode exitCode) {
		getLogger().info(
		        "Given resource was processed completely. Crawled "
		                + m_numberOfObjects + " objects (exit code: "
		                + exitCode + ")");
		long finishTime = System.currentTimeMillis();

		// Milliseconds are converted to seconds. For example, 2500 ms is logged as 2.5 sec.
		double duration = (finishTime - m_startTime) / 1000.0;
		getLogger().info("Required time: " + duration + " sec.");

		if (m_storedExceptions.size() > 0) {
			getLogger()
			        .warning(
			                "********* The following exceptions were caught during import process *********");
			Iterator<Throwable> iterator = m_storedExceptions.iterator();
			while (iterator.hasNext()) {
				StringWriter stringWriter = new StringWriter();
				iterator.next().printStackTrace(new PrintWriter(stringWriter));
				getLogger().warning(stringWriter.toString());

				// The separator is written only between two stack traces, not after the last one.
				if (iterator.hasNext()) {
					getLogger().warning("****************************");
				}
			}
			getLogger()
			        .warning(
			                "********* END of exceptions caught during import process *********");
		}

		if (m_unextractableMimetypes.size() > 0) {
			getLogger().info(
			        "********* The following file types could not be extracted *********");

			Iterator<String> iterator = m_unextractableMimetypes.getKeys().iterator();
			while (iterator.hasNext()) {
				getLogger().info("  " + iterator.next());
			}
			getLogger()
			        .warning(
			                "********* END of unextractable file types *********");
		}
	}

	public void accessingObject(Crawler crawler, String url) {
		getLogger().finest("Will access object " + url);
	}

	public RDFContainerFactory getRDFContainerFactory(Crawler crawler,
	        String url) {
		// The handler itself creates the containers for every object.
		return this;
	}

	public void objectNew(Crawler crawler, DataObject object) {
		getLogger().finer(
		        "Got new object with URI " + object.getID());
		m_numberOfObjects++;
		objectNewOrModified(crawler, object);
	}

	private void objectNewOrModified(Crawler crawler, DataObject object) {
		try {
			if (object instanceof FileDataObject) {
				process((FileDataObject) object);
				return;
			}

			if (object instanceof FolderDataObject) {
				process((FolderDataObject) object);
				return;
			}

			if (object instanceof MessageDataObject) {
				process((MessageDataObject) object);
				return;
			}

			getLogger().warning(
			        "Surprisingly got object of type '"
			                + object.getClass().getName() + "'");

			return;
		} catch (IOException e) {
			// IOException and ExtractorException are only logged. Only the generic case below is
			// also stored for the end-of-crawl report.
			getLogger().log(
			        Level.WARNING,
			        "IOException while processing " + object.getID(), e);
		} catch (ExtractorException e) {
			getLogger().log(
			        Level.WARNING,
			        "ExtractorException while processing " + object.getID(), e);
		} catch (ImporterException notRecoverableError) {
			// this exception is ignored to continue with the next document
		} catch (Exception t) {
			Exception unknownException = new Exception(
			        "Uncontrolled exception while processing", t);
			m_storedExceptions.addLast(unknownException);
			getLogger().log(Level.WARNING, "Uncontrolled exception while processing", t);
		} finally {
			// Runs on every path, including the skipped and failed ones. The process methods also
			// dispose the object on their normal path.
			object.dispose();
		}
	}

	public void objectChanged(Crawler crawler, DataObject object) {
		URI id = object.getID();

		// Only objects already known to the category manager are reprocessed. A changed object
		// does not increase the object counter.
		if (m_categoryManager.exists(id)) {
			// document is part of index
			objectNewOrModified(crawler, object);
		} else {
			// document is not stored inside catwiesel -> ignore request
			getLogger().info(
			        "URI '" + id
			                + "' is not part of the index and can therefore "
			                + "not be changed. Ignored");
		}
	}

	public void objectNotModified(Crawler crawler, String url) {
		getLogger().finer(
		        "URI '" + url + "' was reported unmodified by Aperture");
	}

	public void objectRemoved(Crawler crawler, String url) {
		// Removal goes straight to the index queue, without checking whether the URI was ever
		// imported.
		URI toRemove = new URIImpl(url, true);
		m_indexManagerQueue.delete(toRemove);
	}

	public void clearStarted(Crawler crawler) {
		printUnexpectedEventWarning("clearStarted");
	}

	public void clearingObject(Crawler crawler, String url) {
		printUnexpectedEventWarning("clearingObject");
	}

	public void clearFinished(Crawler crawler, ExitCode exitCode) {
		printUnexpectedEventWarning("clearFinished");
	}

	/**
	 * Tries to guess the mime type of the given data. The content has to be
	 * given withing a RDFContainer. If a mime type could be found, the RDF
	 * container is adjusted immediately.
	 * 
	 * @param id
	 *            the identifier of the data object
	 * @param metadata
	 *            the metadata (within a RDF container)
	 * @param minimumArrayLength
	 * @param buffer
	 *            the stream contains the actual data
	 * @return the mime type or null
	 * @throws IOException
	 */
	private String guessMimeTypeFromIdentifierOrMetadata(URI id,
	        RDFContainer metadata, int minimumArrayLength,
	        BufferedInputStream buffer) throws IOException {
		// This consumes up to minimumArrayLength bytes from the stream. Callers must reset the
		// buffer before handing it to an extractor.
		byte[] bytes = IOUtil.readBytes(buffer, minimumArrayLength);

		String mimeType = m_mimeTypeIdentifier.identify(bytes, null, id);
		if (mimeType == null) {
			mimeType = metadata
			        .getString(AttributeURIs.CONTENT_MIME_TYPE);
			if (mimeType == null) {
				mimeType = metadata.getString(AttributeURIs.MIME_TYPE);
			}
		} else {
			// When the identifier finds a type, it is stored under CONTENT_MIME_TYPE only if that
			// attribute already has a value. Otherwise it is stored under MIME_TYPE. The metadata
			// values are read only when identification returns null.
			if (metadata.getString(AttributeURIs.CONTENT_MIME_TYPE) != null) {
				metadata.add(AttributeURIs.CONTENT_MIME_TYPE,
				        mimeType);
			} else {
				metadata.add(AttributeURIs.MIME_TYPE, mimeType);
			}
		}
		return mimeType;
	}

	/**
	 * Wraps the given input stream into a buffered stream that can be used later
	 * for the mime type identification.
	 * 
	 * @param minimumArrayLength
	 * @param dataStream
	 * @return a buffered input stream to be used by later tests
	 * @throws IOException
	 */
	private BufferedInputStream prepareBufferForMimetypeGuessing(
	        int minimumArrayLength, InputStream dataStream) throws IOException {
		// The buffer is at least 8192 bytes and never smaller than the identifier's minimum array
		// length, so the bytes read for identification stay inside the marked region.
		int bufferSize = Math.max(minimumArrayLength, 8192);
		BufferedInputStream buffer = new BufferedInputStream(dataStream,
		        bufferSize);
		// The read limit of bufferSize + 10 keeps the mark valid while the identifier reads its
		// bytes, so extractContent can reset() to the first byte. For example, a minimum length of
		// 2048 gives an 8192-byte buffer and a limit of 8202.
		buffer.mark(bufferSize + 10);

		return buffer;
	}

	/**
	 * Extracts the content from the given data object (as far as possible) and
	 * processes the extracted media type. The content is processed further
	 * regarding the media type and is inserted into the MKM system.
	 * 
	 * @param object
	 *            the data object to process
	 * @throws IOException
	 * @throws MessagingException
	 * @throws ImporterException
	 */
	private void process(MessageDataObject object) throws IOException,
	        MessagingException, ImporterException {
		URI apertureUri = object.getID();
		getLogger().info(
		        "Will process FileDataObject with id " + apertureUri);

		// extract mime type
		RDFContainer metadata = object.getMetadata();
		int minimumArrayLength = m_mimeTypeIdentifier.getMinArrayLength();

		MimeMessage mimeMessage = object.getMimeMessage();
		BufferedInputStream buffer = prepareBufferForMimetypeGuessing(
		        minimumArrayLength, mimeMessage.getInputStream());

		String mimeType = guessMimeTypeFromIdentifierOrMetadata(apertureUri,
		        metadata, minimumArrayLength, buffer);
		if (mimeType != null) {
			extractContent(apertureUri, buffer, mimeType, metadata);
		} else {
			getLogger().warning(
			        "Could not guess mimetype of given data object. Skipped!");
		}

		// just in case an extractor secretly registered a listener, this
		// cleans up again
		object.dispose();
	}

	/**
	 * Tries to extract meta data from the given data and inserts this data into
	 * the MKM system. The caller has to make sure that the buffer is in a valid
	 * state.
	 * 
	 * @param apertureUri
	 *            the URI (ID) of the data
	 * @param buffer
	 *            contains the binary data
	 * @param mimeType
	 *            the mime type of the data
	 * @param metadata
	 *            will contain the meta data
	 * @throws IOException
	 * @throws ImporterException
	 */
	private void extractContent(URI apertureUri, BufferedInputStream buffer,
	        String mimeType, RDFContainer metadata) throws IOException,
	        ImporterException {
		// filter out large text documents
		if (mimeType.equals(MIME_TYPE_TEXT) && isFileTooBig(apertureUri)) {
			getLogger().info(
			        "File '" + apertureUri + "' has a size of more than "
			                + m_skipTextfileSize + " MB and will be skipped.");
			return;
		}

		// process data using the aperture fwk
		buffer.reset();

		// imporvement for the future: identify charset
		Charset charset = null;
		if (extractSafely(apertureUri, buffer, charset, mimeType,
		        metadata)) {
			Model model = metadata.getModel();
			final URI catwieselUri;
			// When a forced URI is configured, every single-document object processed by this
			// handler is stored under that same URI.
			if (m_fixUri != null) {
			    catwieselUri = m_fixUri;
			} else {
			    catwieselUri = metadata.getDescribedUri();
			}

			/**
			 * a file can contain multiple documents in aperture. In that case
			 * we have to treat it as it was archive import
			 */
			if (!multiDocumentProcessing(metadata, catwieselUri,
			        apertureUri, model)) {
				// only one file
				SimpleMultiValueMap<URI, Object> multiValueMap;
				try {
					multiValueMap = m_catwieselApertureTranslator
					        .createMapFromTranslatedMetaData(metadata,
					                apertureUri);
				} catch (ModelException e) {
					getLogger().log(
					        Level.WARNING,
					        "Could not create map from meta data for "
					                + catwieselUri, e);
					throw new ImporterException(
					        "Could not create map from meta data "
					                + catwieselUri, e);
				}
				insertNewDocument(multiValueMap, catwieselUri, apertureUri,
				        model);
			}
		}
	}

	/**
	 * Extracts the content from the given data object (as far as possible) and
	 * processes the extracted media type. The content is processed further
	 * regarding the media type and is inserted into the MKM system.
	 * 
	 * @param object
	 *            the data object to process
	 * @throws IOException
	 * @throws ImporterException
	 */
	private void process(FileDataObject object) throws IOException,
	        ImporterException {
		URI apertureUri = object.getID();
		getLogger().info(
		        "Will process FileDataObject with id " + apertureUri);

		// extract mime type
		RDFContainer metadata = object.getMetadata();
		int minimumArrayLength = m_mimeTypeIdentifier.getMinArrayLength();

		BufferedInputStream buffer = prepareBufferForMimetypeGuessing(
		        minimumArrayLength, object.getContent());

		String mimeType = guessMimeTypeFromIdentifierOrMetadata(apertureUri,
		        metadata, minimumArrayLength, buffer);
		if (mimeType != null) {
			extractContent(apertureUri, buffer, mimeType, metadata);
		} else {
			getLogger().warning(
			        "Could not guess mimetype of given data object. Skipped!");
		}

		// just in case an extractor secretly registered a listener, this
		// cleans up again
		object.dispose();
	}

	/**
	 * Tests, whether a file is allowed to be imported or whether it is skipped
	 * due to its size. If the file size filter is disabled (= no limit is set)
	 * the method will return false any way.
	 * 
	 * @param uri
	 *            the file to test
	 * @return true, if file size filter is enabled AND file exceeds the limit.
	 *         False, otherwise.
	 */
	private boolean isFileTooBig(URI uri) {
		// A limit of zero or below disables the filter. The constructor without settings passes
		// -1. Only files have a size to test; a mail message or other object passes.
		if (m_skipTextfileSize > 0 && "file".equals(uri.asJavaURI().getScheme())) {
			File file = new File(uri.asJavaURI());

			long length = file.length();
			// 1048576 = 1024 * 1024 bytes. For example, a limit of 2.0 and a file of 3,145,728
			// bytes give 3.0 MB, so the file is skipped.
			double lengthInMb = length / 1048576d; // 1024 Byte * 1024

			getLogger().finest(
			        "file size of '" + uri + "' is " + lengthInMb + " MB");

			if (lengthInMb > m_skipTextfileSize) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Tries to extract the content using the first extractor returned by the
	 * extractor registry. Any exception that occurred during extraction is
	 * caught and stored for the report at the end of the crawl.
	 * 
	 * @param idOfExtractedObject
	 *            the id of the object to extract
	 * @param mimeTypeBuffer
	 *            the stream to the data to examine
	 * @param charset
	 *            the well-known charset or null
	 * @param mimeType
	 *            the mime type
	 * @param result
	 *            RDF-container to store extracted data
	 * 
	 * @return True, if a suitable extractor was found for the given mime type
	 *         and the extraction succeeded. False, otherwise
	 */
	private boolean extractSafely(URI idOfExtractedObject,
	        BufferedInputStream mimeTypeBuffer, Charset charset,
	        String mimeType, RDFContainer result) {
		boolean toReturn = false;

		Set<ExtractorFactory> extractors = m_extractorRegistry
		        .getExtractorFactories(mimeType);

		if (!extractors.isEmpty()) {
			// Only the first factory the registry returns is tried. If it fails, no other
			// extractor for the same type is attempted.
			ExtractorFactory factory = extractors.iterator().next();
			Extractor extractor = factory.get();

			try {
				extractor.extract(idOfExtractedObject, mimeTypeBuffer,
				        charset, mimeType, result);
				toReturn = true;
			} catch (ExtractorException e) {
				m_storedExceptions.addLast(e);

			} catch (Throwable t) {
				Exception unknownException = new Exception(
				        "Aperture importer did throw an uncontrolled exception",
				        t);

				m_storedExceptions.addLast(unknownException);

			}
		} else {
			// Types without an extractor are collected and listed when the crawl stops. The object
			// is then not inserted, because this method returns false.
			m_unextractableMimetypes.add(mimeType, idOfExtractedObject);
		}

		return toReturn;
	}

	/**
	 * Creates sub-idenifiers of the given id and checks for content, properties
	 * etc. If additional values are detected, the content is added to the MKM
	 * system. This method checks for all possible sub-identifiers of the given
	 * id. The first missing number is used as criterion for a stop.
	 * 
	 * 
	 * @param metadata
	 *            The description to look for.
	 * @param newUri
	 *            the new uri to use as basis
	 * @param id
	 *            the original id to use as basis
	 * @param model
	 *            The model where the additional properties are searched in.
	 * @return True, if additional values were added. False, if no additional
	 *         values were added.
	 * @throws ImporterException
	 */
	@Deprecated
	private boolean multiDocumentProcessing(RDFContainer metadata, URI newUri,
	        URI id, Model model) throws ImporterException {
		boolean toReturn = false;
		int i = 0;
		while (true) {
			// Sub-documents are probed as id_0, id_1, ... and the loop stops at the first index
			// with no statements. For example, statements for id_0 and id_1 but none for id_2
			// insert two documents, and a gap hides any later indices.
			URI checkId = new URIImpl(id.toString() + "_" + i, false);

			TriplePattern subjectPattern = model.createTriplePattern(checkId,
			        Variable.ANY,
			        Variable.ANY);

			try {
				ClosableIterator<? extends Statement> iterator = model
				        .findStatements((subjectPattern));
				if (iterator.hasNext()) {
					iterator.close(); // close it directly, not needed any more

					toReturn = true;

					SimpleMultiValueMap<URI, Object> multiValueMap = m_catwieselApertureTranslator
					        .createMapFromTranslatedMetaData(metadata, checkId);

					// remove contradicting elements
					multiValueMap.remove(AttributeURIs.SOURCE);
					multiValueMap
					        .remove(AttributeURIs.SOURCE_HUMAN_READABLE);

					// Each sub-document uses its probe id as both Catwiesel and Aperture URI, so
					// m_fixUri is not applied to sub-documents.
					insertNewDocument(multiValueMap, checkId, checkId, model);

					i++;
				} else {
					iterator.close();
					break;
				}
			} catch (ModelException e) {
				getLogger().log(Level.WARNING,
				        "Error while processing metadata", e);
				throw new ImporterException("Error while processing metadata", e);
			}
		}

		return toReturn;
	}

	/**
	 * Extracts content from the given folder (as far as possible) and processes
	 * its files. The content is processed further regarding the media type and
	 * is inserted into the MKM system.
	 * 
	 * @param object
	 *            the folder object to process
	 * @throws IOException
	 * @throws ExtractorException
	 * @throws ImporterException
	 */
	private void process(FolderDataObject object) throws IOException,
	        ExtractorException, ImporterException {
		URI id = object.getID();
		RDFContainer metadata = object.getMetadata();
		Model model = metadata.getModel();

		getLogger().info("Will process FolderDataObject with id " + id);

		insertNewCategory(id, model);

		// just in case an extractor secretly registered a listener, this
		// cleans up again
		object.dispose();
	}

	/**
	 * Inserts the data given by the arguments into the MKM system. The new
	 * category is gathered from the aperture URI and is inserted below its
	 * verified parent categories.
	 * 
	 * @param id
	 *            The identification of the new category.
	 * @param model
	 *            The resource description of the category.
	 * @throws ImporterException
	 */
	private void insertNewCategory(URI id, Model model)
	        throws ImporterException {
		HashSet<URI> parentUris = new HashSet<URI>();

		URI catwieselUri = id;

		AllTypesMultiValueMap toInsert = createCatwieselMetadata(catwieselUri,
		        id, model, parentUris, true);

		m_indexManagerQueue.insert(toInsert);
		// Only the first element inserted in the handler's lifetime, category or document, is
		// recorded.
		if (m_uriOfFirstInsertedElement == null) {
			m_uriOfFirstInsertedElement = id;
		}
	}

	/**
	 * Translates the meta data from the id below the given model into Catwiesel
	 * parameters. This also manages the parent URI.
	 * 
	 * @param catwieselUri
	 *            result
	 * @param apertureUri
	 *            source
	 * @param model
	 *            the model of the meta data
	 * @param parentUris
	 *            will contain all valid parent uris
	 * @param isCategory
	 *            indicates, whether a category is to be created or a document
	 * @return a multi value map for the categories or a multi value map for the
	 *         documents
	 * @throws ImporterException
	 *             if the parent uris of the document could not be found
	 */
	private AllTypesMultiValueMap createCatwieselMetadata(URI catwieselUri,
	        URI apertureUri, Model model, HashSet<URI> parentUris,
	        boolean isCategory) throws ImporterException {
		AllTypesMultiValueMap toReturn;

		try {
			SimpleMultiValueMap<URI, Object> catwieselAttributes = m_catwieselApertureTranslator
			        .createMapFromTranslatedMetaData(model, apertureUri);

			// manageParentUris may rewrite container attributes in catwieselAttributes, replacing
			// document URIs by their parent categories. It must therefore run before the
			// attributes are copied into the result map.
			Set<URI> parentUriCandidates = manageParentUris(catwieselAttributes);
			// parentUris is an output parameter. The callers pass an empty set that this fills.
			parentUris.addAll(parentUriCandidates);

			// check source
			if (!catwieselAttributes.containsKey(AttributeURIs.SOURCE)) {
			    catwieselAttributes.add(AttributeURIs.SOURCE,
						catwieselUri.toString());
			    catwieselAttributes
						.add(AttributeURIs.SOURCE_HUMAN_READABLE,
								Catwiesel.getHumanReadableSourceString(catwieselUri));
			}

			if (isCategory) {
				toReturn = AllTypesMultiValueMap.createForCategory(catwieselAttributes,
				        catwieselUri, m_enhancedRawData.isNoIndexRead());
				getLogger().finer(
				        "Will insert new category with URI " + catwieselUri
				                + " below category with URI " + parentUris);
			} else {
				toReturn = AllTypesMultiValueMap.createForDocument(catwieselAttributes,
				        catwieselUri, m_enhancedRawData.isNoIndexRead());
				getLogger().finer(
				        "Will insert new document with URI " + catwieselUri
				                + " below category with URI " + parentUris);
			}

			// add additional meta attributes to this category
			AllTypesMultiValueMap.addAdditionalMetaAttributes(
			        toReturn, m_enhancedRawData.getMetaAttributeIterator());

			// Parent URIs are added under the "structure" group before the other attributes, after
			// any meta attributes from the raw data.
			toReturn.addAll("structure", AttributeURIs.PARENT_URI,
			        parentUris);

			postprocessAttributesAndAddToMap(catwieselAttributes, toReturn,
			        isCategory);
			getLogger().finer("Metadata was translated");
		} catch (ModelException e) {
			getLogger().log(Level.WARNING, "Internal error in model", e);
			throw new ImporterException("Internal error in model", e);
		}

		return toReturn;
	}

	/**
	 * adds some equalized values to catwiesel map
	 * 
	 * @param catwieselAttributes
	 *            source map
	 * @param map
	 *            target map
	 * @param isCategory
	 *            set to true if target map will be added as category,
	 *            otherwise document
	 */
	private void postprocessAttributesAndAddToMap(
	        SimpleMultiValueMap<URI, Object> catwieselAttributes,
	        AllTypesMultiValueMap map, boolean isCategory) {
		Set<URI> allKeys = catwieselAttributes.getKeys();

		for (URI catwieselUri : allKeys) {
			Set<Object> values = catwieselAttributes.get(catwieselUri);
			for (Object value : values) {
				addToMapIfAllowed(map, catwieselUri, value);

				// equalize fileName >> name
				if (catwieselUri.equals(NFO.fileName)) {
					// For categories, the file name is also stored as the category name. Documents
					// do not get this extra attribute.
					if (isCategory) {
						addToMapIfAllowed(map,
						        AttributeURIs.CATEGORY_NAME, value);
					}
				}
				// add source_human_readable
				else if (catwieselUri.equals(AttributeURIs.SOURCE)) {
					// Every source value also produces a human-readable source value, subject to
					// the uniqueness rule of addToMapIfAllowed.
					String humanReadableString = Catwiesel
					        .getHumanReadableSourceString(new URIImpl(
					                value.toString()));
					addToMapIfAllowed(map,
					        AttributeURIs.SOURCE_HUMAN_READABLE,
					        humanReadableString);
				}
			}
		}
	}

	/**
	 * Inserts the meta data for a new document into the index (using the
	 * {@link IndexManagerQueue} as mediator).
	 * 
	 * @param multiValueMap
	 *            contains all meta data
	 * @param catwieselUri
	 *            the output uri
	 * @param apertureUri
	 *            the original aperture uri
	 * @param model
	 *            meta data model
	 * @throws ImporterException
	 */
	private void insertNewDocument(
	        SimpleMultiValueMap<URI, Object> multiValueMap, URI catwieselUri,
	        URI apertureUri, Model model) throws ImporterException {
		HashSet<URI> parentUris = new HashSet<URI>();

		AllTypesMultiValueMap toInsert = createCatwieselMetadata(catwieselUri,
		        apertureUri, model, parentUris, false);

		m_indexManagerQueue.insert(toInsert);
		// The first URI recorded here is the Catwiesel URI, which may be the forced URI, and not
		// the Aperture id.
		if (m_uriOfFirstInsertedElement == null) {
			m_uriOfFirstInsertedElement = catwieselUri;
		}
	}

	/**
	 * This method sets the parent URIs to correct values. Sub-categories can be
	 * added as parent URI (so that they became a proper parent category).
	 * Documents as parent URIs are replaced by categories.
	 * 
	 * @param multiValueMap
	 * @return all valid parent URIs for the given document/category
	 * @throws ImporterException
	 *             if the parent uris of the document could not be found
	 */
	private Set<URI> manageParentUris(
	        SimpleMultiValueMap<URI, Object> multiValueMap)
	        throws ImporterException {
		Set<URI> verifiedValues; // temporary variable for method's result
		HashSet<URI> parentUriCandidates = new HashSet<URI>();

		// only insert valid and not yet existing values
		verifiedValues = getVerifiedValues(NFO.belongsToContainer,
		        multiValueMap);
		for (URI uri : verifiedValues) {
			if (!parentUriCandidates.contains(uri)) {
				parentUriCandidates.add(uri);
			}
		}

		verifiedValues = getVerifiedValues(NIE.isPartOf,
		        multiValueMap);
		for (URI uri : verifiedValues) {
			if (!parentUriCandidates.contains(uri)) {
				parentUriCandidates.add(uri);
			}
		}

		// the root of the crawl has no verified parent: it goes into the default category
		if (m_numberOfObjects == 1 && parentUriCandidates.isEmpty()) {
			// clear all "useful" parent uris (the content of archive file
			// should be inside default cat)
			parentUriCandidates.clear();
			parentUriCandidates.add(m_defaultParentCategoryUri);
			return parentUriCandidates;
		}

		// only return results if something useful was found
		if (!parentUriCandidates.isEmpty()) {
			// if given uri is a category it was added as valid parent uri
			// if given uri is a document it was replaced it by the mapped
			// category/document
			return parentUriCandidates;
		}

		// in archive mode all unnamed elements needs a category
		if (isFlatMode()) {
			parentUriCandidates.add(m_defaultParentCategoryUri);
			return parentUriCandidates;
		}

		getLogger().warning(
		        "Warning: Could not find valid parent URI");
		// Neither the first object, verified container attributes nor flat mode applied.
		// objectNewOrModified catches this exception and skips the object, so the warning logged
		// here is the only trace of the skip.
		throw new ImporterException("Could not find valid parent URI.");
	}

	/**
	 * Validates the given attribute whether is contains a valid Category URI.
	 * URIs of documents for the given attribute are replaced by the URIs of
	 * their parent categories in the multiValueMap; unknown URIs are skipped.
	 * 
	 * @param attributeToVerify
	 *            e.g. NFO.belongsToContainer, ...
	 * @param multiValueMap
	 * @return set of all valid URIs for the given attribute
	 */
	private Set<URI> getVerifiedValues(URI attributeToVerify,
	        SimpleMultiValueMap<URI, Object> multiValueMap) {
		HashSet<URI> toReturn = new HashSet<URI>();

		if (multiValueMap.containsKey(attributeToVerify)) {
			Set<Object> allValues = multiValueMap.get(attributeToVerify);

			// this list will contain all the "translated" values after the
			// iteration. (This is needed to avoid ConcurrentException!)
			List<Object> toAdd = new LinkedList<Object>();
			List<Object> toRemove = new LinkedList<Object>();

			for (Object valueForAttributeToVerify : allValues) {
				URI current = new URIImpl(
				        valueForAttributeToVerify.toString());
				if (m_categoryManager.exists(current)) {
					// check whether the URI is really a category
					if (m_categoryManager.isCategory(current)) {
						toReturn.add(current);
					} else {
						// replace URI of document with URI of parent category
						Set<Document> result = m_indexManagerQueue.simpleSearch(
						        AttributeURIs.MY_URI,
						        valueForAttributeToVerify.toString());
						// Expects the index search to return at least one document for any URI the
						// category manager reports as an existing non-category.
						Document document = result.iterator().next();

						Set<Category> parents = m_categoryManager
						        .getParentCategories(document.getURI());
						for (Category parent : parents) {
							URI parentURI = parent.getURI();
							toReturn.add(parentURI);
							toAdd.add(parentURI.toString());
						}

						toRemove.add(valueForAttributeToVerify);
					}
				} else {
					getLogger().warning(
					        "Could not verify URI "
					                + current
					                + ": not a valid category URI. "
					                + "Will be skipped");
				}
			}

			// add all the translated values to map
			allValues.addAll(toAdd);

			// remove all the other values
			allValues.removeAll(toRemove);
		}

		return toReturn;
	}

	/**
	 * Adds the attribute to the map. Only non-unique URIs can be added. If a
	 * unique attribute is already stored inside the map, the given attribute is
	 * skipped.
	 * 
	 * @param map
	 *            the "target" map
	 * @param catwieselUri
	 *            the URI that describes the given value
	 * @param value
	 *            the value to insert
	 */
	@SuppressWarnings("unchecked")
	private void addToMapIfAllowed(AllTypesMultiValueMap map, URI catwieselUri,
	        Object value) {
		// An attribute is skipped only when it is already present and MetaData marks it as unique,
		// so the first value of a unique attribute wins. Non-unique attributes collect every
		// value.
		if (!(map.containsAttribute(catwieselUri) && MetaData
		        .isUnique(catwieselUri))) {
			map.add(catwieselUri, value);
		}
	}

	/**
	 * Prints a warning (normally these events should not occur) and indicates,
	 * which unexpected event occurred.
	 * 
	 * @param event
	 *            The name of the unexpected event
	 */
	private void printUnexpectedEventWarning(String event) {
		// These clear events are only logged and change nothing in the index.
		getLogger().warning(
		        "encountered unexpected event (" + event
		                + ") with non-incremental crawler");
	}

	/**
	 * creates a new container for the given url
	 */
	public RDFContainer getRDFContainer(URI uri) {
		// Each container gets its own freshly opened model, so metadata from different objects
		// never share a model.
		Model contextModel = RDF2Go.getModelFactory().createModel();
		contextModel.open();

		return new RDFContainerImpl(contextModel, uri);
	}

	/**
	 * Returns whether this is an archive (flat) import or not
	 */
	public boolean isFlatMode() {
		return m_flatMode;
	}

	/**
	 * Sets whether this is an archive (flat) import or not
	 * 
	 * @param trueOrFalse
	 *            The flat mode which should be set now.
	 */
	public void setFlatMode(boolean trueOrFalse) {
		m_flatMode = trueOrFalse;
	}
}
