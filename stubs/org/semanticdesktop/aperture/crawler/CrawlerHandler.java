/*
 * Replacement for Aperture's CrawlerHandler, as Aperture is served by no registry: the callbacks
 * of a crawl.
 */
package org.semanticdesktop.aperture.crawler;

import org.semanticdesktop.aperture.accessor.DataObject;
import org.semanticdesktop.aperture.accessor.RDFContainerFactory;

/**
 * Receives the events of a crawl. Objects come parent first; objectRemoved follows for the known
 * objects that were not found again.
 */
public interface CrawlerHandler {

	/** @param crawler the crawler that starts */
	void crawlStarted(Crawler crawler);

	/** @param crawler the crawler that ended @param exitCode how it ended */
	void crawlStopped(Crawler crawler, ExitCode exitCode);

	/** @param crawler the crawler @param url the object that is accessed now */
	void accessingObject(Crawler crawler, String url);

	/**
	 * @param crawler the crawler
	 * @param url the object whose metadata needs a container
	 * @return the factory of that container
	 */
	RDFContainerFactory getRDFContainerFactory(Crawler crawler, String url);

	/** @param crawler the crawler @param object an object not seen before */
	void objectNew(Crawler crawler, DataObject object);

	/** @param crawler the crawler @param object an object that changed since the last crawl */
	void objectChanged(Crawler crawler, DataObject object);

	/** @param crawler the crawler @param url an object unchanged since the last crawl */
	void objectNotModified(Crawler crawler, String url);

	/** @param crawler the crawler @param url an object of the last crawl that is gone */
	void objectRemoved(Crawler crawler, String url);

	/** @param crawler the crawler that starts to clear its access data */
	void clearStarted(Crawler crawler);

	/** @param crawler the crawler @param url the object that is cleared */
	void clearingObject(Crawler crawler, String url);

	/** @param crawler the crawler @param exitCode how clearing ended */
	void clearFinished(Crawler crawler, ExitCode exitCode);
}
