package de.dfki.catwiesel.synchronizer.importer.xml;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.synchronizer.importer.ImporterInputQueue;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * Recognizes the root element of an XML document and puts the same bytes back on the import queue
 * under a more specific import type. Only "rss" and "mediawiki" roots are forwarded.
 */
public class GenericXmlImporter implements Importer {

	private List<String> m_typeList;

	private Map<String, ImportConfiguration> m_importCapabilities;

	private ImporterHelper m_importerHelper;

	private ImporterInputQueue m_importerInputQueue;

	private static Logger m_logger = Logger.getLogger(GenericXmlImporter.class
			.getName());

	/**
	 * Keyed by thread. stopImport and reset change it only while holding its lock.
	 */
	private Map<Thread, Boolean> m_stopRequests = Collections.synchronizedMap(new HashMap<Thread, Boolean>());

	/**
	 * Constructor of the GenericXmlImporter.
	 * 
	 * @param configuration
	 *            the configuration of the Importer
	 * @param importerHelper
	 *            the importerHelper which offers some useful methods.
	 * @param categoryManager
	 *            the reference to the CategoryManager.
	 */
	public GenericXmlImporter(MultiValueConfiguration configuration,
			ImporterHelper importerHelper, CategoryManager categoryManager)
			throws ImporterException {
		m_importerHelper = importerHelper;
		m_importerInputQueue = ImporterInputQueue.getInstance();
		m_typeList = new LinkedList<String>();
		m_typeList.add("native/text/xml");

		createImportCapabilities();
	}

	/**
	 * Create the importConfiguration of the xmlImporter.
	 */
	private void createImportCapabilities() {
		// There is one capability, keyed by its import type.
		m_importCapabilities = new HashMap<String, ImportConfiguration>();

		ImportConfiguration importConfiguration = new ImportConfiguration(
				"native/text/xml");
		importConfiguration
				.add("source",
						"The pathname of the xml file.");
		importConfiguration.add("parentUri",
				"The URI of the parent category.");

		importConfiguration.addDefaultImportAttributes();

		m_importCapabilities.put(importConfiguration.getImportType(),
				importConfiguration);
	}

	/**
	 * @see de.dfki.catwiesel.synchronizer.importer.Importer#getImportCapabilities(java.lang.String)
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public ImportConfiguration getImportCapabilities(String importType) {
		return m_importCapabilities.get(importType);
	}

	/**
	 * @see de.dfki.catwiesel.synchronizer.importer.Importer#process(de.dfki.catwiesel.synchronizer.importer.EnhancedRawData)
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean process(EnhancedRawData data) throws ImporterException {
		// Data of any other import type, or data that is neither a File nor an InputStream,
		// returns false.
		if (m_typeList.contains(data.getImportType())) {
			// A stopped thread returns true without reading the data. The flag stays until reset
			// is called for that thread.
			if (m_stopRequests.containsKey(Thread.currentThread())) {
				getLogger().fine("We were stopped, processing stops");
				return true;
			}
			Object containedData = data.getData();
			getLogger()
					.fine(new StringBuilder("processing data ").append(data)
							.toString());
			if (containedData instanceof File) {
				// a file stream supports no marks, so it is read into memory and can be closed
				try (InputStream fileStream = new FileInputStream((File) containedData)) {
					return processXmlStream(fileStream, data);
				} catch (IOException e) {
					throw new ImporterException(
							new StringBuilder(
									"Could not create a stream from given file ")
									.append(((File) containedData).getName())
									.toString(), e);
				}
			} else if (containedData instanceof InputStream) {
				return processXmlStream((InputStream) containedData, data);
			}
		}
		return false;
	}

	/**
	 * Process the given xmlStream.
	 * 
	 * @param containedData
	 *            the given xml-(inputStream).
	 * @param enhancedRawData
	 *            the enhancedRawData which contains the inputstream and further
	 *            useful data.
	 * @return true once the stream has been processed.
	 * @throws ImporterException
	 *             if the stream could not be processed.
	 */
	private boolean processXmlStream(InputStream containedData,
			EnhancedRawData enhancedRawData) throws ImporterException {
		try {
			String importType;
			InputStream streamToBeForwarded;
			if (containedData.markSupported()) {
				// mark the stream so it can be rewound after detecting the root node.
				containedData.mark(65536);
				// The reset below works only while the parse has read no more than 65536 bytes
				// since the mark. Otherwise reset throws, and the error surfaces through the catch
				// below as an ImporterException. The parser closes what it reads, so it gets a
				// wrapper that leaves the stream open for the reset.
				importType = parseStream(new FilterInputStream(containedData) {
					public void close() {
					}
				});
				containedData.reset();
				streamToBeForwarded = containedData;
			} else {
				// Streams without mark support are read fully into memory so the bytes can be
				// parsed once and then forwarded unchanged.
				byte[] savedStream = saveStream(containedData);
				importType = parseStream(new ByteArrayInputStream(
						savedStream));
				streamToBeForwarded = new ByteArrayInputStream(savedStream);
			}
			// An unknown or unreadable root gives null. Nothing is queued in that case, yet the
			// method still returns true.
			if (importType != null) {
				EnhancedRawData newData = m_importerHelper
						.getEnhancedRawData(streamToBeForwarded, enhancedRawData
								.getSource(), enhancedRawData.getParentURI(),
								importType, false);
				// Meta attributes of the incoming data are carried over to the forwarded data.
				EnhancedRawData.addAdditionalMetaAttributes(newData,
						enhancedRawData.getMetaAttributeIterator());
				m_importerInputQueue.process(newData);
			}
		} catch (Throwable e) {
			getLogger().log(Level.WARNING,
					"Could not process given input stream.", e);
			throw new ImporterException("Could not process given input stream.",
					e);
		}
		return true;
	}

	/**
	 * Reads the whole stream into a byte array.
	 * 
	 * @param toSave
	 *            the stream to read.
	 * @return the content of the stream.
	 * @throws IOException
	 */
	private byte[] saveStream(InputStream toSave) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] bytes = new byte[32 * 1024];
		int howManyBytesRead;
		// read returns -1 at end of stream. A zero-byte read appends nothing and the loop
		// continues.
		while ((howManyBytesRead = toSave.read(bytes, 0, bytes.length)) >= 0) {
			outStream.write(bytes, 0, howManyBytesRead);
		}
		return outStream.toByteArray();
	}

	/**
	 * Parse the xmlStream to find the root node and map it to an import type.
	 * 
	 * @param inStream
	 *            the inputStream of the xml.
	 * @return the import type for the root node, or null if it is unknown.
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private String parseStream(InputStream inStream)
			throws MalformedURLException, ParserConfigurationException,
			SAXException, IOException {
		// Each parse has a handler of its own, so a parse that finds no element yields null and
		// parses in other threads keep their roots.
		RootNodeRecognizerHandler handler = new RootNodeRecognizerHandler();
		parseXmlStream(inStream, handler, false);
		return translateToInnerMimeType(handler.m_nameOfRootNode);
	}

	/**
	 * Maps the name of the root node to the matching import type.
	 * 
	 * @param nameOfRootNode
	 *            the name of the root node.
	 * @return the import type, or null if the root node is unknown.
	 */
	private String translateToInnerMimeType(String nameOfRootNode) {
		// The literal comes first, so a null root name is handled here. Matching ignores case.
		if ("rss".equalsIgnoreCase(nameOfRootNode)) {
			return "native/rssFeed";
		} else if ("mediawiki".equalsIgnoreCase(nameOfRootNode)) {
			return "native/wikipedia";
		}
		return null;
	}

	private class RootNodeRecognizerHandler extends DefaultHandler {

		private String m_nameOfRootNode;

		@Override
		public void startElement(String uri, String localname, String qname,
				Attributes attributes) throws SAXException {
			// The qualified name keeps any prefix, so "x:rss" does not match in
			// translateToInnerMimeType. The exception message must stay equal to the one checked
			// in parseXmlStream.
			m_nameOfRootNode = qname;
			// abort parsing once the root node is known
			throw new SAXException("noError");
		}
	}

	/**
	 * Parse the xmlStream and call the handler.
	 * 
	 * @param inStream
	 *            the inputStream of the xml.
	 * @param handler
	 *            the defaultHandler which handles the xmlStream.
	 * @param validate
	 *            true if the xml should be validated, otherwise false.
	 */
	private static void parseXmlStream(InputStream inStream,
			DefaultHandler handler, boolean validate) {
		// Every exception from setup or parsing ends here and is dropped, so the caller only sees
		// the root name left null.
		try {
			/* Create a parser factory */
			SAXParserFactory factory = SAXParserFactory.newInstance();

			/* Set whether to validate */
			factory.setValidating(validate);

			/* Do not resolve external entities or DTDs */
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			try {
				/* Create a SAX parser */
				SAXParser saxParser = factory.newSAXParser();

				/* Parse the input */
				saxParser.parse(inStream, handler);
			} catch (SAXException e) {
				// The marker exception thrown by RootNodeRecognizerHandler means the root was
				// found. It is the normal way out of the parse.
				if (!e.getMessage().equals("noError")) {
					throw e;
				}
			}
		} catch (SAXException | ParserConfigurationException | IOException e) {
		}

	}

	/**
	 * @see de.dfki.catwiesel.synchronizer.importer.Importer#startImport(de.dfki.catwiesel.synchronizer.importer.ImportConfiguration)
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public URI startImport(ImportConfiguration importConfiguration)
			throws ImporterException {
		getLogger().finer("starting import");
		String importType = importConfiguration.getImportType();
		// Other import types are not handled and give null.
		if (importType.equals("native/text/xml")) {

			try {
				String pathname = importConfiguration
						.getUniqueAsString("source");
				String absolutePathname = FileHandling
						.getNormalizedPath(pathname);
				File file = new File(absolutePathname);

				String parentUriString = importConfiguration
						.getUniqueAsString("parentUri");
				final URI parentURI;

				// This fixed string selects the virtual root instead of being parsed as a URI.
				if ("virtual:nonexistentRootNode".equals(parentUriString)) {
					parentURI = Catwiesel.VIRTUAL_ROOT_URI;
				} else {
					parentURI = new URIImpl(parentUriString);
				}

				// The canonical path is recorded as the source of the data. The file stream supports
				// no marks, so process reads it into memory, and it can be closed afterwards.
				try (InputStream fileStream = new FileInputStream(file)) {
					EnhancedRawData data = m_importerHelper.getEnhancedRawData(
							fileStream, file.getCanonicalPath(),
							parentURI, importType, false);
					data.addFixedAttributesIfAny(importConfiguration);
					// The result of process is not used. The URI of the wrapping data is returned
					// even if nothing was queued.
					process(data);

					return data.getURI();
				}
			} catch (Exception e) {
				getLogger().log(Level.WARNING, "Cannot read file", e);
				throw new ImporterException(e);
			}

		} else {
			return null;
		}
	}

	/**
	 * @see de.dfki.catwiesel.synchronizer.importer.Importer#getImportCapabilities()
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ImportConfiguration> getImportCapabilities() {
		return m_importCapabilities;
	}

	/**
	 * Returns the logger object for this importer.
	 * 
	 * @return the logger object for the importer.
	 */
	public static Logger getLogger() {
		return m_logger;
	}

	/**
	 * Requests the given thread to stop processing.
	 * 
	 * @param thread
	 *            the thread to stop.
	 */
	@Override
	public void stopImport(Thread thread) {
		synchronized (m_stopRequests) {
			m_stopRequests.put(thread, Boolean.TRUE);
		}
	}

	/**
	 * Removes a stop request for the given thread.
	 * 
	 * @param thread
	 *            the thread to reset.
	 */
	@Override
	public void reset(Thread thread) {
		synchronized (m_stopRequests) {
			m_stopRequests.remove(thread);
		}
	}
}
