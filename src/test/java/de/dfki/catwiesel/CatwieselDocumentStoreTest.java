/*
 * Runs the document store end to end from the shipped configuration, with its database and index
 * directories redirected into a temporary folder through ShippedStore. The first test checks
 * search, and that data written before shutDown, including data written in write-only mode, is
 * found again after reopening. The second checks that the store is empty after reinitialization
 * and still works. The third checks that a configuration without a category manager class is
 * refused with a CatwieselException.
 */
package de.dfki.catwiesel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.index.IndexManagerQueue;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatwieselDocumentStoreTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void storeStartsFromShippedConfigurationAndFindsWhatItHolds() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.getRoot());
		Category animals = store.addRootCategory("Animals");
		Document fox = animals.addNewDocument("The quick brown fox jumps over the lazy dog");
		animals.addNewDocument("Cats sleep all day long on the sofa");

		ResultList result = store.search(new StringQuery("fox"));
		// "fox" occurs in just one of the two texts, so exactly one hit is expected, and it must
		// be that document.
		assertEquals(1, result.size());
		assertEquals(fox, result.getDocument(0).getDocument());
		// what is written in write-only mode is kept when the store shuts down
		IndexManagerQueue.getInstance().setWriteonlyMode(true);
		animals.addNewDocument("Owls hunt at night");
		store.shutDown();

		// The index directory below the test folder shows that the system property override took
		// effect instead of the configured path.
		assertTrue(new File(m_folder.getRoot(), "index").isDirectory());
		CatwieselDocumentStore reopened = ShippedStore.start(m_folder.getRoot());
		// Only the Animals category was created, so the reopened store must report exactly one
		// root category.
		assertEquals(1, reopened.getRootCategories().size());
		assertEquals(1, reopened.search(new StringQuery("sofa")).size());
		// Finding the owl text proves that the document added after switching to write-only mode
		// survived shutDown and reopening.
		assertEquals(1, reopened.search(new StringQuery("owls")).size());
		reopened.shutDown();
	}

	@Test
	public void reinitializedStoreIsEmptyAndWorks() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.getRoot());
		Category animals = store.addRootCategory("Animals");
		Document fox = animals.addNewDocument("The quick brown fox");

		store.deleteAllDocumentsAndCategoryStructureAndReinitialize();

		assertTrue(store.getRootCategories().isEmpty());
		// Both the category structure and the document must be gone, so exists and search are
		// checked separately.
		assertFalse(store.exists(fox.getURI()));
		assertEquals(0, store.search(new StringQuery("fox")).size());
		// The same name and text are added again, and the new document must be the one search
		// returns.
		Document again = store.addRootCategory("Animals").addNewDocument("The quick brown fox");
		assertEquals(again, store.search(new StringQuery("fox")).getDocument(0).getDocument());
		store.shutDown();
	}

	@Test
	public void configurationLackingRequiredEntryIsRefused() throws Exception {
		File configuration = m_folder.newFile("incomplete.conf");
		// The shipped configuration is read relative to the working directory, so the test must
		// run from the project root.
		String shipped = new String(Files.readAllBytes(Paths.get("config/catwiesel.conf")), "UTF-8");
		// The multiline flag makes the pattern match each line that sets categoryManagerClass,
		// leading whitespace included, and replaces it with an empty line.
		Files.write(configuration.toPath(), shipped.replaceAll("(?m)^\\s*categoryManagerClass = .*$", "").getBytes("UTF-8"));
		MultiValueConfiguration incomplete = new MultiValueConfiguration();
		incomplete.loadFromFile(configuration.getPath());
		try {
			// getInstance with an explicit configuration must fail on the missing entry instead of
			// starting a store.
			CatwieselDocumentStore.getInstance(incomplete);
			fail("a store without a category manager started");
		} catch (CatwieselException e) {
			// expected
		}
	}
}
