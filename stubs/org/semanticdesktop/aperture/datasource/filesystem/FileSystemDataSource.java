/*
 * Replacement for Aperture's FileSystemDataSource, as Aperture is served by no registry: the
 * folder (or file) that a FileSystemCrawler walks.
 */
package org.semanticdesktop.aperture.datasource.filesystem;

import org.semanticdesktop.aperture.datasource.DataSourceBase;

/**
 * A folder or file of the file system.
 */
public class FileSystemDataSource extends DataSourceBase {

	private static final String ROOT_FOLDER = "rootFolder";

	/**
	 * @param rootFolder the folder (or file) to crawl
	 */
	public void setRootFolder(String rootFolder) {
		setValue(ROOT_FOLDER, rootFolder);
	}

	/**
	 * @return the folder (or file) to crawl
	 */
	public String getRootFolder() {
		return getValue(ROOT_FOLDER);
	}
}
