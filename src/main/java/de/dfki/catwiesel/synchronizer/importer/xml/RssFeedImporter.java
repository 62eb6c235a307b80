/*
 * Parses an RSS file into one category for its channel and one document per item, and queues all
 * of them on the IndexManagerQueue singleton. startImport turns the "source" and "parentUri"
 * entries of an ImportConfiguration into EnhancedRawData and hands it to process, which parses the
 * XML without loading external entities or DTDs, inserts the category, then inserts items until
 * the calling thread has a stop request. Stop requests are kept per thread in a synchronized map:
 * stopImport adds one, and reset removes it. For any other import type, process returns false and
 * startImport returns null, so the caller can try other importers.
 */
package de.dfki.catwiesel.synchronizer.importer.xml;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.synchronizer.importer.EnhancedRawData;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.Importer;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImporterHelper;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.catwiesel.util.Pair;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.catwiesel.vocabulary.StringConstants;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Imports an RSS feed, the import type that GenericXmlImporter hands on for XML with the root
 * element "rss": the channel becomes a category below the parent, each item a document in it
 * (title, description as content, link as source).
 */
public class RssFeedImporter implements Importer {

	private ImporterHelper m_importerHelper;

	private IndexManagerQueue m_indexManagerQueue;

	/**
	 * Holds a single entry, keyed by the RSS import type and filled in the constructor; both
	 * getImportCapabilities methods hand out this map or its entry without copying them.
	 */
	private Map<String, ImportConfiguration> m_importCapabilities;

	/**
	 * An entry stays until reset is called for that thread.
	 */
	private Map<Thread, Boolean> m_stopRequests = Collections.synchronizedMap(new HashMap<Thread, Boolean>());

	private static Logger m_logger = Logger.getLogger(RssFeedImporter.class.getName());

	/**
	 * @param configuration the configuration of this importer (not used)
	 * @param importerHelper the helper that creates URIs and raw data
	 * @param categoryManager the category manager (not used)
	 */
	public RssFeedImporter(MultiValueConfiguration configuration, ImporterHelper importerHelper, CategoryManager categoryManager) {
		m_importerHelper = importerHelper;
		// The queue is fetched once, and every category and item insert of this importer goes
		// through it.
		m_indexManagerQueue = IndexManagerQueue.getInstance();
		m_importCapabilities = new HashMap<String, ImportConfiguration>();
		ImportConfiguration importConfiguration = new ImportConfiguration(StringConstants.IMPORT_TYPE_RSS_FEED);
		// These two keys are the ones startImport reads with getUniqueAsString, so a renamed key
		// here must be renamed there too.
		importConfiguration.add("source", "The pathname of the RSS file.");
		importConfiguration.add("parentUri", "The URI of the parent category.");
		importConfiguration.addDefaultImportAttributes();
		m_importCapabilities.put(StringConstants.IMPORT_TYPE_RSS_FEED, importConfiguration);
	}

	/**
	 * Reads the feed from a File or an InputStream.
	 */
	@Override
	public boolean process(EnhancedRawData data) throws ImporterException {
		// Data of another import type is left untouched and reported as not handled.
		if (!StringConstants.IMPORT_TYPE_RSS_FEED.equals(data.getImportType())) {
			return false;
		}
		// getData() must be a File or an InputStream; any other object fails the cast, and that
		// failure is wrapped in an ImporterException below. Try-with-resources also closes an
		// InputStream that the caller passed in.
		try (InputStream feedStream = data.getData() instanceof File ? new FileInputStream((File) data.getData()) : (InputStream) data.getData()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Only the first channel element is used. If there is none, item(0) returns null and
			// the next use of channel throws a NullPointerException, which ends up as an
			// ImporterException.
			Element channel = (Element) factory.newDocumentBuilder().parse(feedStream).getElementsByTagName("channel").item(0);

			AllTypesMultiValueMap category = AllTypesMultiValueMap.createForCategory(data);
			category.add(AttributeURIs.CATEGORY_NAME, getChildText(channel, "title"));
			AllTypesMultiValueMap.addAdditionalMetaAttributes(category, data.getMetaAttributeIterator());
			// The category goes below data.getParentURI(), while insertItem puts each item below
			// data.getURI().
			category.add("structure", AttributeURIs.PARENT_URI, data.getParentURI());
			// The category is queued before any item, so a stop request during the loop still
			// leaves the category in the queue.
			m_indexManagerQueue.insert(category);

			// Unlike getChildText, getElementsByTagName matches item elements at any depth below
			// the channel, not only direct children.
			NodeList items = channel.getElementsByTagName("item");
			// The stop check runs before each item. A stop keeps the items already queued and
			// still returns true, and the entry stays until reset, so later imports on that thread
			// queue no items.
			for (int i = 0; i < items.getLength() && !m_stopRequests.containsKey(Thread.currentThread()); i++) {
				insertItem((Element) items.item(i), data);
			}
			return true;
		} catch (Exception e) {
			// Items queued before the failure stay in the queue; only the exception tells the
			// caller that the import was incomplete.
			getLogger().log(Level.WARNING, "Could not import RSS feed " + data.getSource(), e);
			throw new ImporterException("Could not import RSS feed " + data.getSource(), e);
		}
	}

	/**
	 * The title attribute is added only if present. Content falls back to the title, and
	 * String.valueOf turns a missing title into the text "null". For example, an item with title
	 * "News" and no description gets content "News".
	 */
	private void insertItem(Element item, EnhancedRawData data) {
		List<Pair<URI, Object>> attributes = new LinkedList<Pair<URI, Object>>();
		String title = getChildText(item, "title");
		String description = getChildText(item, "description");
		String link = getChildText(item, "link");
		if (title != null) {
			attributes.add(new Pair<URI, Object>(AttributeURIs.TITLE, title));
		}
		attributes.add(new Pair<URI, Object>(AttributeURIs.CONTENT, description != null ? description : String.valueOf(title)));
		URI uri;
		// An item with a link gets its URI from the helper by that link, with the noIndexRead flag
		// of the data; an item without a link gets a URI from createURI.
		if (link != null) {
			attributes.add(new Pair<URI, Object>(AttributeURIs.SOURCE, link));
			uri = m_importerHelper.getUriBySource(link, data.isNoIndexRead());
		} else {
			uri = m_importerHelper.createURI();
		}
		AllTypesMultiValueMap document = AllTypesMultiValueMap.createForDocument(uri, attributes.iterator(), data.isNoIndexRead());
		AllTypesMultiValueMap.addAdditionalMetaAttributes(document, data.getMetaAttributeIterator());
		document.add("structure", AttributeURIs.PARENT_URI, data.getURI());
		m_indexManagerQueue.insert(document);
	}

	/**
	 * Looks only at direct children and returns the trimmed text of the first one whose node name
	 * equals the given name exactly, so a prefixed name such as "dc:title" does not match "title".
	 * Returns null if no child matches.
	 */
	private static String getChildText(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (name.equals(children.item(i).getNodeName())) {
				return children.item(i).getTextContent().trim();
			}
		}
		return null;
	}

	@Override
	public URI startImport(ImportConfiguration importConfiguration) throws ImporterException, ConfigurationException {
		if (!StringConstants.IMPORT_TYPE_RSS_FEED.equals(importConfiguration.getImportType())) {
			return null;
		}
		try {
			// The source path is resolved against the base directory, and its canonical path is
			// passed on as the source string at the next step.
			File file = new File(FileHandling.getNormalizedPath(importConfiguration.getUniqueAsString("source")));
			String parentUriString = importConfiguration.getUniqueAsString("parentUri");
			// This fixed string selects the virtual root instead of being parsed as a URI.
			URI parentURI = Catwiesel.VIRTUAL_ROOT_STRING.equals(parentUriString) ? Catwiesel.VIRTUAL_ROOT_URI : new URIImpl(parentUriString);
			EnhancedRawData data = m_importerHelper.getEnhancedRawData(file, file.getCanonicalPath(), parentURI, StringConstants.IMPORT_TYPE_RSS_FEED, false);
			data.addFixedAttributesIfAny(importConfiguration);
			// The return value is not checked, because the data was built with the RSS import type
			// and process therefore always handles it.
			process(data);
			return data.getURI();
		} catch (ConfigurationException e) {
			throw e;
		} catch (ImporterException e) {
			throw e;
		} catch (Exception e) {
			getLogger().log(Level.WARNING, "Cannot read file", e);
			throw new ImporterException(e);
		}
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
	public void stopImport(Thread thread) {
		// Locks the map itself, which is the same lock that Collections.synchronizedMap uses for
		// its own methods.
		synchronized (m_stopRequests) {
			m_stopRequests.put(thread, Boolean.TRUE);
		}
	}

	@Override
	public void reset(Thread thread) {
		// A thread that was stopped must be reset before it runs another import; otherwise the
		// item loop in process skips every item.
		synchronized (m_stopRequests) {
			m_stopRequests.remove(thread);
		}
	}

	/**
	 * @return the logger of this class
	 */
	public static Logger getLogger() {
		return m_logger;
	}
}
