/*
 * Part of the replacement of Aperture, which no registry serves: what the crawlers in stubs/
 * share (handler, access data, stopping, reporting objects as new, changed, unchanged or removed).
 */
package org.semanticdesktop.aperture.crawler.base;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.DataObject;
import org.semanticdesktop.aperture.accessor.base.FileAccessData;
import org.semanticdesktop.aperture.accessor.impl.DefaultDataAccessorRegistry;
import org.semanticdesktop.aperture.crawler.Crawler;
import org.semanticdesktop.aperture.crawler.CrawlerHandler;
import org.semanticdesktop.aperture.crawler.ExitCode;
import org.semanticdesktop.aperture.rdf.RDFContainer;

/**
 * Base of the crawlers: subclasses walk their source in crawlObjects and report each object
 * through accessObject and reportObject.
 */
public abstract class CrawlerBase implements Crawler {

	private static Logger m_logger = Logger.getLogger(CrawlerBase.class.getName());

	private CrawlerHandler m_handler;

	private FileAccessData m_accessData;

	private volatile boolean m_stopRequested;

	private Set<String> m_seenUrls = new HashSet<String>();

	/**
	 * @param handler the handler that receives the events
	 */
	public void setCrawlerHandler(CrawlerHandler handler) {
		m_handler = handler;
	}

	/**
	 * @param accessData what is remembered between crawls; without it every object is new
	 */
	public void setAccessData(FileAccessData accessData) {
		m_accessData = accessData;
	}

	/**
	 * @param registry the accessors (unused: the crawlers read their sources themselves)
	 */
	public void setDataAccessorRegistry(DefaultDataAccessorRegistry registry) {
	}

	@Override
	public void crawl() {
		m_stopRequested = false;
		m_seenUrls.clear();
		m_handler.crawlStarted(this);
		ExitCode exitCode;
		try {
			crawlObjects();
			exitCode = m_stopRequested ? ExitCode.STOP_REQUESTED : ExitCode.COMPLETED;
			if (exitCode == ExitCode.COMPLETED && m_accessData != null) {
				for (String url : m_accessData.getStoredUrls()) {
					if (!m_seenUrls.contains(url)) {
						m_accessData.remove(url);
						m_handler.objectRemoved(this, url);
					}
				}
			}
		} catch (Exception e) {
			m_logger.log(Level.WARNING, "Crawl failed", e);
			exitCode = ExitCode.FATAL_ERROR;
		}
		try {
			if (m_accessData != null) {
				m_accessData.store();
			}
		} catch (IOException e) {
			m_logger.log(Level.WARNING, "Could not store access data", e);
		}
		m_handler.crawlStopped(this, exitCode);
	}

	@Override
	public void stop() {
		m_stopRequested = true;
	}

	/**
	 * @return true once stop() was called
	 */
	protected boolean isStopRequested() {
		return m_stopRequested;
	}

	/**
	 * Walks the source, reporting every object parent first.
	 *
	 * @throws Exception if the crawl cannot go on
	 */
	protected abstract void crawlObjects() throws Exception;

	/**
	 * Marks the object as seen. An object whose stamp is the remembered one is reported as not
	 * modified.
	 *
	 * @param url the object
	 * @param stamp its current state
	 * @return a container for the object's metadata, or null if it is not modified
	 */
	protected RDFContainer accessObject(String url, String stamp) {
		m_seenUrls.add(url);
		m_handler.accessingObject(this, url);
		if (m_accessData != null && stamp.equals(m_accessData.get(url))) {
			m_handler.objectNotModified(this, url);
			return null;
		}
		return m_handler.getRDFContainerFactory(this, url).getRDFContainer(new URIImpl(url));
	}

	/**
	 * Hands an object to the handler, as new or as changed, and remembers its stamp.
	 *
	 * @param object the object
	 * @param stamp its current state
	 * @throws IOException if the access data cannot be written
	 */
	protected void reportObject(DataObject object, String stamp) throws IOException {
		String url = object.getID().toString();
		boolean known = m_accessData != null && m_accessData.get(url) != null;
		if (m_accessData != null) {
			m_accessData.put(url, stamp);
		}
		if (known) {
			m_handler.objectChanged(this, object);
		} else {
			m_handler.objectNew(this, object);
		}
	}
}
