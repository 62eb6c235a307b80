/*
 * Replacement for Aperture's WebDataSource, as Aperture is served by no registry: the web site
 * that a WebCrawler walks.
 */
package org.semanticdesktop.aperture.datasource.web;

import org.semanticdesktop.aperture.datasource.DataSourceBase;

/**
 * A web site: a start URL, a maximum link depth and whether embedded resources are taken.
 */
public class WebDataSource extends DataSourceBase {

	private static final String ROOT_URL = "rootUrl";

	private static final String MAXIMUM_DEPTH = "maximumDepth";

	private static final String INCLUDE_EMBEDDED_RESOURCES = "includeEmbeddedResources";

	/** @param rootUrl the start URL */
	public void setRootUrl(String rootUrl) {
		setValue(ROOT_URL, rootUrl);
	}

	/** @return the start URL */
	public String getRootUrl() {
		return getValue(ROOT_URL);
	}

	/** @param maximumDepth how many links away from the start page the crawl goes (0: the start page only) */
	public void setMaximumDepth(int maximumDepth) {
		setValue(MAXIMUM_DEPTH, String.valueOf(maximumDepth));
	}

	/** @return how many links away from the start page the crawl goes; unbounded if not set */
	public int getMaximumDepth() {
		String depth = getValue(MAXIMUM_DEPTH);
		return depth == null ? Integer.MAX_VALUE : Integer.parseInt(depth);
	}

	/** @param include whether images, scripts and style sheets of the pages are taken too */
	public void setIncludeEmbeddedResources(boolean include) {
		setValue(INCLUDE_EMBEDDED_RESOURCES, String.valueOf(include));
	}

	/** @return whether images, scripts and style sheets of the pages are taken too */
	public boolean getIncludeEmbeddedResources() {
		return Boolean.parseBoolean(getValue(INCLUDE_EMBEDDED_RESOURCES));
	}
}
