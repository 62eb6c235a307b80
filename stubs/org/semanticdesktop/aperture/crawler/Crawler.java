/*
 * Replacement for Aperture's Crawler, as Aperture is served by no registry: what a crawler's
 * handler is told about.
 */
package org.semanticdesktop.aperture.crawler;

/**
 * Walks a data source and reports its objects to a CrawlerHandler.
 */
public interface Crawler {

	/**
	 * Crawls the data source, reporting to the handler; returns when done or stopped.
	 */
	void crawl();

	/**
	 * Asks a running crawl (in another thread) to end soon.
	 */
	void stop();
}
