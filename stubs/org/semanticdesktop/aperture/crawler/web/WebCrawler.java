/*
 * Replacement for Aperture's WebCrawler, as Aperture is served by no registry: fetches a web site
 * over http and https with the JDK.
 */
package org.semanticdesktop.aperture.crawler.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.semanticdesktop.aperture.accessor.base.DataObjectBase;
import org.semanticdesktop.aperture.crawler.base.CrawlerBase;
import org.semanticdesktop.aperture.datasource.config.DomainBoundaries;
import org.semanticdesktop.aperture.datasource.web.WebDataSource;
import org.semanticdesktop.aperture.hypertext.linkextractor.impl.DefaultLinkExtractorRegistry;
import org.semanticdesktop.aperture.mime.identifier.MimeTypeIdentifier;
import org.semanticdesktop.aperture.rdf.RDFContainer;
import org.semanticdesktop.aperture.vocabulary.NIE;

/**
 * Fetches the start page and, breadth first, the pages it links to up to the maximum depth (and
 * the embedded resources of the pages when asked), within the domain boundaries (matched against
 * the URL). A page is changed when its content changed.
 */
public class WebCrawler extends CrawlerBase {

	private static Logger m_logger = Logger.getLogger(WebCrawler.class.getName());

	private WebDataSource m_dataSource;

	private MimeTypeIdentifier m_mimeTypeIdentifier;

	private DefaultLinkExtractorRegistry m_linkExtractorRegistry;

	/** the depth of an embedded resource, whose links are not followed */
	private static final int EMBEDDED = -1;

	private Set<String> m_queued = new HashSet<String>();

	private Deque<String> m_urls = new ArrayDeque<String>();

	private Deque<Integer> m_depths = new ArrayDeque<Integer>();

	/** @param dataSource the site to crawl */
	public void setDataSource(WebDataSource dataSource) {
		m_dataSource = dataSource;
	}

	/** @param mimeTypeIdentifier identifies the MIME type of the fetched content */
	public void setMimeTypeIdentifier(MimeTypeIdentifier mimeTypeIdentifier) {
		m_mimeTypeIdentifier = mimeTypeIdentifier;
	}

	/** @param linkExtractorRegistry finds the links of the fetched pages */
	public void setLinkExtractorRegistry(DefaultLinkExtractorRegistry linkExtractorRegistry) {
		m_linkExtractorRegistry = linkExtractorRegistry;
	}

	@Override
	protected void crawlObjects() throws Exception {
		DomainBoundaries boundaries = m_dataSource.getDomainBoundaries();
		int maximumDepth = m_dataSource.getMaximumDepth();
		boolean embedded = m_dataSource.getIncludeEmbeddedResources();
		m_queued.clear();
		m_urls.clear();
		m_depths.clear();
		queue(Collections.singleton(m_dataSource.getRootUrl()), 0);
		while (!m_urls.isEmpty() && !isStopRequested()) {
			String url = m_urls.poll();
			int depth = m_depths.poll();
			if (!boundaries.inDomain(url)) {
				continue;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			byte[] content;
			try (InputStream in = connection.getInputStream()) {
				content = in.readAllBytes();
			} catch (IOException e) {
				m_logger.log(Level.WARNING, "Could not fetch " + url, e);
				continue;
			}
			byte[] head = Arrays.copyOf(content, Math.min(content.length, m_mimeTypeIdentifier.getMinArrayLength()));
			String mimeType = m_mimeTypeIdentifier.identify(head, null, new URIImpl(url));
			if (mimeType == null && connection.getContentType() != null) {
				mimeType = connection.getContentType().replaceFirst(";.*$", "").trim();
			}
			if (depth != EMBEDDED && depth < maximumDepth) {
				queue(m_linkExtractorRegistry.extractLinks(mimeType, content, url, false), depth + 1);
			}
			if (depth != EMBEDDED && embedded) {
				queue(m_linkExtractorRegistry.extractLinks(mimeType, content, url, true), EMBEDDED);
			}
			String stamp = String.valueOf(Arrays.hashCode(content));
			RDFContainer metadata = accessObject(url, stamp);
			if (metadata != null) {
				if (mimeType != null) {
					metadata.add(NIE.mimeType, mimeType);
				}
				reportObject(new DataObjectBase.File(new URIImpl(url), metadata, new ByteArrayInputStream(content)), stamp);
			}
		}
	}

	private void queue(Collection<String> urls, int depth) {
		for (String url : urls) {
			if (m_queued.add(url)) {
				m_urls.add(url);
				m_depths.add(depth);
			}
		}
	}
}
