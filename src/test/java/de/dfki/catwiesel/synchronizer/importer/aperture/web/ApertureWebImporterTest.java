/*
 * Tests the Aperture web crawler against a local HTTP server serving four linked pages: index
 * links to a.html and excluded.html, and a.html links to b.html. The crawl starts at index with
 * depth 1, embedded resources off and an exclusion pattern. The test expects only index and a.html
 * to be stored: b.html is two links away, and excluded.html matches the pattern.
 */
package de.dfki.catwiesel.synchronizer.importer.aperture.web;

import static org.junit.Assert.assertEquals;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ApertureWebImporterTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private HttpServer m_server;

	private CatwieselDocumentStore m_store;

	@Before
	public void start() throws Exception {
		// Port 0 picks a free port; page registers its contexts before the server starts.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page("/index.html", "Welcome to the zoo", "a.html", "excluded.html");
		page("/a.html", "Giraffes have long necks", "b.html");
		page("/b.html", "Zebras have stripes");
		page("/excluded.html", "Crocodiles bite");
		m_server.start();
		m_store = ShippedStore.start(m_folder.getRoot());
	}

	@After
	public void stop() {
		m_store.shutDown();
		m_server.stop(0);
	}

	/**
	 * Serves a fixed HTML page with one paragraph of text and a relative link for each given name;
	 * the body is built once and sent on every request.
	 */
	private void page(String path, String text, String... links) {
		StringBuilder html = new StringBuilder("<html><body><p>" + text + "</p>");
		for (String link : links) {
			html.append("<a href=\"").append(link).append("\">link</a>");
		}
		byte[] content = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		m_server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, content.length);
			exchange.getResponseBody().write(content);
			exchange.close();
		});
	}

	@Test
	public void crawlsTheSiteToTheDepthWithinThePatterns() throws Exception {
		Category web = m_store.addRootCategory("Web");
		ImportConfiguration configuration = new ImportConfiguration("apertureWebAddress");
		configuration.add(ApertureWebImporter.START_URL, "http://127.0.0.1:" + m_server.getAddress().getPort() + "/index.html");
		configuration.add(ApertureWebImporter.DEPTH, "1");
		configuration.add(ApertureWebImporter.INCLUDE_EMBEDDED_RESOURCES, "false");
		configuration.add(ImportConfiguration.PARENT_URI_KEY, web.getURI().toString());
		// Matches any URL containing excluded, which drops excluded.html even though it is within
		// the depth.
		configuration.add("exclusionList", "excluded");
		m_store.importData(configuration);

		// Depth 1 covers the start page plus pages one link away, here index and a.html.
		assertEquals(2, web.getDocuments().size());
		assertEquals(1, m_store.search(new StringQuery("zoo")).size());
		assertEquals(1, m_store.search(new StringQuery("giraffes")).size());
		assertEquals(0, m_store.search(new StringQuery("zebras")).size());
		assertEquals(0, m_store.search(new StringQuery("crocodiles")).size());
	}
}
