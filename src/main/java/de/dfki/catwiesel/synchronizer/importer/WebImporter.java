/*
 * Imports web addresses of type native/webAddress. startImport records the content types given for
 * a URL in the importer configuration, wraps the URL in an EnhancedRawData and hands it to
 * process. process opens a connection, looks up the content type recorded for that URL and reads
 * the content as a stream. It then puts a new EnhancedRawData carrying that stream and content
 * type into the ImporterInputQueue. A per-thread stop flag, set by stopImport and cleared by
 * reset, makes process skip the fetch for that thread.
 */
package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.catwiesel.categorymanager.CategoryManager;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.ConfigurationValue;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class WebImporter implements Importer {

	/**
	 * Holds the importer configuration; startImport writes content-type entries into it keyed by
	 * the URL string, and process reads the first entry for that key back.
	 */
	private MultiValueConfiguration m_myConfiguration;

	public static final String CONTENT_TYPE_KEY = "contentType";

	private ImporterInputQueue m_importerInputQueue;

	private ImporterHelper m_importerHelper;

	/**
	 * Import types this importer accepts; process and startImport both ignore data of any other
	 * type.
	 */
	private List<String> m_typeList;

	private Map<String, ImportConfiguration> m_importCapabilities;

	/** Threads for which a stop of processing has been requested */
	private Map<Thread, Boolean> m_stopRequests = Collections.synchronizedMap(new HashMap<Thread, Boolean>());

	private static Logger m_logger = Logger.getLogger(WebImporter.class.getName());

	// ============================================ constructors ==============================================

	public WebImporter(MultiValueConfiguration configuration, ImporterHelper importerHelper, CategoryManager categoryManager) throws ImporterException {

		m_importerHelper = importerHelper;
		// Shared queue instance into which process puts the fetched content.
		m_importerInputQueue = ImporterInputQueue.getInstance();
		m_myConfiguration = configuration;
		m_typeList = new LinkedList<String>();
		m_typeList.add("native/webAddress");
		createImportCapabilities();
	}

	// ============================================ methods ===================================================

	private void createImportCapabilities() {

		m_importCapabilities = new HashMap<String, ImportConfiguration>();
		ImportConfiguration websiteConfiguration = new ImportConfiguration("native/webAddress");
		websiteConfiguration.add("source", "The URL of the website of interest.");
		websiteConfiguration.add("parentUri", "The URI of the parent category.");
		websiteConfiguration.addDefaultImportAttributes();
		m_importCapabilities.put("native/webAddress", websiteConfiguration);
	}

	@Override
	public boolean process(EnhancedRawData data) throws ImporterException, FatalImporterException {

		// Returning false tells the caller that this importer did not handle data of another type.
		if(m_typeList.contains(data.getImportType())) {

			// A stop request stays in the map until reset is called for the thread, so every later
			// call from that thread also returns true without fetching anything.
			if(m_stopRequests.containsKey(Thread.currentThread())) {
				getLogger().info("Got stop request, processing stops");
				return true;
			}
			getLogger().fine(getClass().getName()+" is processing data source "+data.getSource());
			// startImport stores the URL object itself as the item's data, which is what this cast
			// relies on.
			URL url = (URL) data.getData();
			try {

				URLConnection connection = url.openConnection();
				// the content type first, so no stream is opened for a URL without one
				String contentType = getContentType(connection, url.toString());
				InputStream inStream = getUrlStream(connection, url.toString());
				if (inStream != null && contentType != null) {

					// The new item carries the fetched stream, with the configured content type in
					// place of the web-address import type, and keeps the original source and
					// parent.
					EnhancedRawData newData = m_importerHelper.getEnhancedRawData(inStream, data.getSource(), data.getParentURI(), contentType, false);
					// Meta attributes of the incoming item are copied so they travel with the
					// fetched content.
					EnhancedRawData.addAdditionalMetaAttributes(newData,  data.getMetaAttributeIterator());
					getLogger().finer(getClass().getName()+" is putting data from "+newData.getSource()+" into the ImporterQueue");
					m_importerInputQueue.process(newData);

				} else {

					getLogger().warning("Error while trying to process data "+data);
					throw new ImporterException("Error while trying to process data "+data);
				}

			} catch (IOException e) {

				getLogger().log(Level.WARNING, "Error while trying to process url "+url, e);
				throw new ImporterException("Error while trying to process url "+url, e);
			}

			return true;

		} else {

			return false;
		}
	}

	private InputStream getUrlStream(URLConnection connection, String urlString) throws ImporterException {

		InputStream toReturn = null;
		try {
			// getContent returns whatever object the protocol handler builds; anything other than
			// an InputStream is refused.
			Object whatWeGot = connection.getContent();
			if (whatWeGot instanceof InputStream) {
				toReturn = (InputStream) whatWeGot;
			} else {
				throw new ImporterException("Unexpected object returned while fetching URL "+urlString);
			}
		} catch (IOException e) {
			throw new ImporterException("Error while trying to fetch data from "+urlString, e);
		}
		return toReturn;
	}

	private String getContentType(URLConnection connection, String url) throws ImporterException {

		// The content type comes only from the configuration, not from the connection; a URL with
		// no stored entry gives null and fails here.
		String toReturn =  getContentTypeFromConfiguration(url);
		if(toReturn == null) {
			throw new ImporterException("Could not guess content type of URL '"+url+"'");
		}
		return toReturn;
	}

	private String getContentTypeFromConfiguration(String url) throws ImporterException {

		String toReturn = null;
		try {
			toReturn = m_myConfiguration.getFirstAsString(url);
		} catch (ConfigurationException e) {
			getLogger().warning("Illegal entry for '"+url+"' in configuration");
			throw new ImporterException("Illegal entry for '"+url+"' in configuration");
		}

		return toReturn;
	}

	@Override
	public URI startImport(ImportConfiguration importConfiguration) throws ImporterException, ConfigurationException {


		String importType = importConfiguration.getImportType();
		if (m_typeList.contains(importType)) {
			try {
				String urlString = importConfiguration.getUniqueAsString("source");
				URL url = new URL(urlString);
				Collection<ConfigurationValue> contentTypes = importConfiguration.get(CONTENT_TYPE_KEY);
				// the content types given now replace those of an earlier import of the URL
				boolean replace = true;
				// Example: content types text/html and text/plain give set(url, text/html) and
				// then add(url, text/plain), so process later uses text/html as the first value.
				// With no content types the configuration keeps whatever an earlier import stored,
				// and process fails if there is none.
				for (ConfigurationValue contentType : contentTypes) {
					if (replace) {
						m_myConfiguration.set(url.toString(), contentType.getValueAsString());
					} else {
						m_myConfiguration.add(url.toString(), contentType.getValueAsString());
					}
					replace = false;
				}
				String parentUriString = importConfiguration.getUniqueAsString("parentUri");
				URI parentURI;
				// The placeholder string stands for the virtual root category instead of a real
				// URI.
				if ("virtual:nonexistentRootNode".equals(parentUriString)) {
					parentURI = Catwiesel.VIRTUAL_ROOT_URI;
				} else {
					parentURI = new URIImpl(parentUriString);
				}
				EnhancedRawData data = m_importerHelper.getEnhancedRawData(url, urlString, parentURI, importType, false);
				data.addFixedAttributesIfAny(importConfiguration);
				// The boolean result is not used; failures arrive as exceptions, with
				// FatalImporterException wrapped as ImporterException below.
				process(data);
				return data.getURI();

			} catch (FatalImporterException e) {
				throw new ImporterException(e);
			} catch (MalformedURLException e) {
				throw new ImporterException(e);
			}
		}
		// Null signals an import type this importer does not handle.
		return null;
	}

	@Override
	public Map<String, ImportConfiguration> getImportCapabilities() {

		return m_importCapabilities;
	}

	@Override
	public ImportConfiguration getImportCapabilities(String importType) {

		return m_importCapabilities.get(importType);
	}

	public static Logger getLogger() {
		return m_logger;
	}

	@Override
	public void stopImport(Thread thread) {

		synchronized(m_stopRequests) {
			m_stopRequests.put(thread, Boolean.TRUE);
		}
	}

	@Override
	public void reset(Thread thread) {

		synchronized(m_stopRequests) {
			m_stopRequests.remove(thread);
		}
	}

}
