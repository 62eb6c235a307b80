/*
 * Replacement for Aperture's ExitCode, as Aperture is served by no registry: how a crawl ended.
 */
package org.semanticdesktop.aperture.crawler;

/**
 * How a crawl ended.
 */
public enum ExitCode {
	/** every object was crawled */
	COMPLETED,
	/** stop() ended the crawl early */
	STOP_REQUESTED,
	/** an error ended the crawl early */
	FATAL_ERROR
}
