/*
 * Tests two importers that hand their input on to others. One walks a directory and passes each
 * file on by its type or by a configured extension mapping. The other fetches a web address and
 * passes the body on by a configured content type. Each test starts a shipped store, adds a root
 * category and runs importData with a configuration built by the configuration helper. It then
 * checks search hits and category nesting. The store is started inside each test because shutDown
 * uses m_store and, for the directory test, the store must start only after its configuration
 * property is set.
 */
package de.dfki.catwiesel.synchronizer.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.synchronizer.importer.xml.XmlImportersTest;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.ResultList;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The importers of native/directory and native/webAddress.
 */
public class NativeImportersTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	@After
	public void shutDown() {
		// Clearing the property keeps later tests from reading this test's configuration file,
		// which TemporaryFolder removes after the test.
		System.clearProperty(Catwiesel.CATWIESEL_CONFIGURATION_FILENAME_KEY);
		m_store.shutDown();
	}

	/**
	 * Builds the smallest import configuration: the type picks the importer, the source is a path
	 * or address, and the parent URI is where imported categories and documents go.
	 */
	private ImportConfiguration configuration(String importType, String source, Category parent) {
		ImportConfiguration configuration = new ImportConfiguration(importType);
		configuration.add(ImportConfiguration.SOURCE_KEY, source);
		configuration.add(ImportConfiguration.PARENT_URI_KEY, parent.getURI().toString());
		return configuration;
	}

	@Test
	public void directoryWalkHandsFilesOnByTypeOrExtension() throws Exception {
		File exclusions = m_folder.newFile("exclusions.txt");
		// The exclusion file holds one regular expression, old\..*, and the walruses feed written
		// to old.xml must not be imported.
		Files.write(exclusions.toPath(), "old\\..*\n".getBytes(StandardCharsets.UTF_8));
		File configuration = m_folder.newFile("catwiesel.conf");
		// Appends a FileSystemImporter section to the shipped configuration, naming the exclusion
		// file above and an extensionMapping that hands files ending in .movies to the imdb
		// importer.
		Files.write(configuration.toPath(), (new String(Files.readAllBytes(Paths.get("config/catwiesel.conf")), StandardCharsets.UTF_8)
				+ "de.dfki.catwiesel.synchronizer.importer.FileSystemImporter = {\n\texclusion = " + exclusions.getPath()
				+ "\n\textensionMapping = {\n\t\tmovies = imdb\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));
		// Must be set before ShippedStore.start so that the store reads this configuration.
		System.setProperty(Catwiesel.CATWIESEL_CONFIGURATION_FILENAME_KEY, configuration.getPath());
		m_store = ShippedStore.start(m_folder.newFolder("data"));
		Category root = m_store.addRootCategory("Files");
		File directory = m_folder.newFolder("notes", "feeds");
		Files.write(new File(directory, "zoo.xml").toPath(), XmlImportersTest.FEED.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(directory, "old.xml").toPath(), XmlImportersTest.FEED.replace("penguins", "walruses").getBytes(StandardCharsets.UTF_8));
		// Four bytes that are not XML, so the IMDB importer chosen by the mapping fails on them;
		// the test expects a logged warning while the rest of the walk still completes.
		Files.write(new File(directory, "list.movies").toPath(), new byte[] {0, 1, 2, 3});
		// A thread-safe list, since publish runs on whichever thread logs.
		final List<String> warnings = new CopyOnWriteArrayList<String>();
		ImporterInputQueue.getLogger().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		// The source is the notes folder, so feeds is walked as a subfolder; the assertions below
		// expect a feeds category that holds the feed's own category.
		m_store.importData(configuration("native/directory", directory.getParent(), root));
		// No file in feeds may still be held open once importData returns.
		assertTrue(XmlImportersTest.openFilesIn(directory).isEmpty());

		ResultList penguins = m_store.search(new StringQuery("antarctica"));
		assertEquals(1, penguins.size());
		// The RSS feed becomes a category named after its channel title, nested in the category
		// made for the feeds folder.
		Category feed = penguins.getDocument(0).getDocument().getParentCategories().iterator().next();
		assertEquals("Zoo news", feed.getName());
		assertEquals("feeds", feed.getParentCategories().iterator().next().getName());
		assertEquals(0, m_store.search(new StringQuery("walruses")).size());
		// The warning names the importer class and the file's canonical path, so the expected text
		// is built with getCanonicalPath rather than the path as written.
		assertTrue(warnings.toString(), warnings.toString().contains("importer de.dfki.catwiesel.synchronizer.importer.xml.ImdbImporter while importing file '" + new File(directory, "list.movies").getCanonicalPath()));
	}

	@Test
	public void webAddressIsFetchedAndHandedOnByItsContentType() throws Exception {
		m_store = ShippedStore.start(m_folder.getRoot());
		Category root = m_store.addRootCategory("Web");
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URL
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] feed = XmlImportersTest.FEED.getBytes(StandardCharsets.UTF_8);
		server.createContext("/feed", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			// without keep-alive the client's stream supports marks, as from many servers
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.start();
		try {
			ImportConfiguration configuration = configuration("native/webAddress", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed", root);
			// Names the importer that receives the fetched body, here the native XML importer.
			configuration.add(WebImporter.CONTENT_TYPE_KEY, "native/text/xml");
			m_store.importData(configuration);
		} finally {
			// Stopped in finally so that a failing import does not leave the server running.
			server.stop(0);
		}

		Document giraffe = m_store.search(new StringQuery("calf")).getDocument(0).getDocument();
		assertEquals("Giraffe birth", giraffe.getValue(de.dfki.catwiesel.vocabulary.AttributeURIs.TITLE));
		// Both feed items end up in the same feed category.
		assertEquals(2, giraffe.getParentCategories().iterator().next().getDocuments().size());
	}
}
