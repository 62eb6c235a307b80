/*
 * Checks the import control of a store that is started fresh in a temporary folder for each test.
 * The import capabilities must match the import types named in the configuration, an unknown
 * import type must be refused, and a running import must stop when another thread calls the import
 * stopper. In the last test, a log handler on the index manager's logger releases a latch, which
 * lets the stopping thread act only once indexing has begun.
 */
package de.dfki.catwiesel.synchronizer.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.index.lucene.LuceneIndexManager;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.inquisition.collections.ConfigurationValue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportControlTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	@Before
	public void startStore() throws Exception {
		m_store = ShippedStore.start(m_folder.newFolder("data"));
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	@Test
	public void capabilitiesListEveryConfiguredImportType() throws Exception {
		Set<String> configured = new HashSet<String>();
		// Collects every importType value of every importerClass entry in the store's
		// configuration section.
		for (ConfigurationValue importer : Catwiesel.getConfiguration().getFirstAsConfiguration(CatwieselDocumentStore.class.getName()).get("importerClass")) {
			for (ConfigurationValue importType : importer.getDescription().get("importType")) {
				configured.add(importType.getValueAsString());
			}
		}
		Map<String, ImportConfiguration> capabilities = m_store.getImportCapabilities();
		// Each configured type yields exactly one capability, keyed by that type.
		assertEquals(configured, capabilities.keySet());
		for (Map.Entry<String, ImportConfiguration> capability : capabilities.entrySet()) {
			assertEquals(capability.getKey(), capability.getValue().getImportType());
			// Every capability lists PARENT_URI_KEY, so each import can be told where to place its
			// documents.
			assertTrue(capability.getKey(), capability.getValue().containsKey(ImportConfiguration.PARENT_URI_KEY));
		}
	}

	@Test
	public void unknownImportTypeIsRefused() throws Exception {
		try {
			m_store.importData(new ImportConfiguration("native/unknown"));
			fail("imported an unknown type");
		} catch (ImporterException e) {
			// expected
		}
	}

	@Test
	public void stopperEndsARunningImportFromAnotherThread() throws Exception {
		StringBuilder movies = new StringBuilder("<movies>");
		// 2000 entries make the import long enough to be stopped part way.
		for (int i = 0; i < 2000; i++) {
			movies.append("<movie><Title>Movie ").append(i).append("</Title><URL>http://imdb.test/title/").append(i).append("</URL></movie>");
		}
		File file = m_folder.newFile("movies.xml");
		Files.write(file.toPath(), movies.append("</movies>").toString().getBytes("UTF-8"));
		Category root = m_store.addRootCategory("Movies");
		ImportConfiguration configuration = new ImportConfiguration("native/imdb");
		configuration.add(ImportConfiguration.SOURCE_KEY, file.getPath());
		configuration.add(ImportConfiguration.PARENT_URI_KEY, root.getURI().toString());

		final CountDownLatch firstMovieIndexed = new CountDownLatch(1);
		Handler indexed = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Any record from the index manager's logger counts as a sign that indexing has
				// begun; later records leave the count at zero.
				firstMovieIndexed.countDown();
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		final ImportStopper stopper = m_store.getImportStopper();
		Thread stopping = new Thread(() -> {
			try {
				firstMovieIndexed.await();
				// Called from this thread while importData is still running on the test thread.
				stopper.stopImport();
			} catch (InterruptedException e) {
				// the test fails below
			}
		});
		stopping.start();
		// The handler is attached only after the stopping thread is waiting, and it is removed in
		// finally so later tests do not feed the latch.
		LuceneIndexManager.getLogger().addHandler(indexed);
		try {
			// Returns once the import ends, whether it finished or was stopped.
			m_store.importData(configuration);
		} finally {
			LuceneIndexManager.getLogger().removeHandler(indexed);
		}
		stopping.join();

		int imported = m_store.getCategory(root.getURI()).getDocuments().size();
		// Some but not all entries are expected: at least one was indexed before the stop, and the
		// stop came before the end.
		assertTrue("imported " + imported, imported > 0 && imported < 2000);
	}
}
