/*
 * Replacement for Aperture's FileSystemCrawler, as Aperture is served by no registry: walks a
 * folder of the file system (or takes a single file).
 */
package org.semanticdesktop.aperture.crawler.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.time.Instant;
import java.util.Arrays;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.base.DataObjectBase;
import org.semanticdesktop.aperture.crawler.base.CrawlerBase;
import org.semanticdesktop.aperture.datasource.config.DomainBoundaries;
import org.semanticdesktop.aperture.datasource.filesystem.FileSystemDataSource;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NFO;

/**
 * Reports the root folder, then, in pre-order and by name, every folder and file below it that
 * the domain boundaries (matched against the absolute path, folders ending in '/') let through.
 * Files are changed when their modification time or size changed; folders never change.
 */
public class FileSystemCrawler extends CrawlerBase {

	private static final String FOLDER_STAMP = "folder";

	private FileSystemDataSource m_dataSource;

	private DomainBoundaries m_boundaries;

	/**
	 * @param dataSource the folder or file to crawl
	 */
	public void setDataSource(FileSystemDataSource dataSource) {
		m_dataSource = dataSource;
	}

	@Override
	protected void crawlObjects() throws Exception {
		m_boundaries = m_dataSource.getDomainBoundaries();
		crawl(new File(m_dataSource.getRootFolder()), null);
	}

	private void crawl(File file, URI parent) throws Exception {
		boolean folder = file.isDirectory();
		if (isStopRequested() || !m_boundaries.inDomain(file.getAbsolutePath() + (folder ? "/" : ""))) {
			return;
		}
		URI id = new URIImpl(file.toURI().toString());
		String stamp = folder ? FOLDER_STAMP : file.lastModified() + ":" + file.length();
		RDFContainer metadata = accessObject(id.toString(), stamp);
		if (metadata != null) {
			metadata.add(NFO.fileName, file.getName());
			if (parent != null) {
				metadata.getModel().addStatement(id, NFO.belongsToContainer, parent);
			}
			if (folder) {
				reportObject(new DataObjectBase.Folder(id, metadata), stamp);
			} else {
				metadata.add(NFO.fileLastModified, Instant.ofEpochMilli(file.lastModified()).toString());
				reportObject(new DataObjectBase.File(id, metadata, new FileInputStream(file)), stamp);
			}
		}
		File[] children = folder ? file.listFiles() : null;
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				crawl(child, id);
			}
		}
	}
}
