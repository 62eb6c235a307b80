/*
 * Checks how documents keep attributes: adding them, reading them back through the store, removing
 * single values or whole attributes, refusing changes to protected ones, keeping an unindexed
 * attribute out of search, and ranking the terms most typical of one document. A root category
 * Animals is created in a fresh store before each test, and the store is shut down after it. One
 * test replaces that store with its own.
 */
package de.dfki.catwiesel.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.util.Catwiesel;
import de.dfki.catwiesel.util.RankedItem;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	private Category m_animals;

	@Before
	public void startStore() throws Exception {
		m_store = ShippedStore.start(m_folder.getRoot());
		m_animals = m_store.addRootCategory("Animals");
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	@Test
	public void attributesAreAddedReadAndRemoved() throws Exception {
		Document lion = m_animals.addNewDocument("The lion sleeps");
		assertTrue(lion.addAttribute(AttributeURIs.KEYWORDS, "cat"));
		assertTrue(lion.addAttribute(AttributeURIs.KEYWORDS, "predator"));
		assertTrue(lion.addAttribute(AttributeURIs.TITLE, "Lion"));

		Document reread = m_store.getDocument(lion.getURI());
		// KEYWORDS holds several values at once, and getValues returns all of them.
		assertEquals(new HashSet<Object>(Arrays.asList("cat", "predator")), reread.getValues(AttributeURIs.KEYWORDS));
		assertEquals("Lion", reread.getValue(AttributeURIs.TITLE));
		// CONTENT holds the text the document was created with, without a separate addAttribute
		// call.
		assertEquals("The lion sleeps", reread.getValue(AttributeURIs.CONTENT));
		assertTrue(reread.getAttributes().containsAll(Arrays.asList(AttributeURIs.KEYWORDS, AttributeURIs.TITLE, AttributeURIs.CONTENT)));

		// removeAttributeValue drops only the named value and leaves the other keyword in place.
		assertTrue(reread.removeAttributeValue(AttributeURIs.KEYWORDS, "cat"));
		assertEquals(new HashSet<Object>(Arrays.asList("predator")), reread.getValues(AttributeURIs.KEYWORDS));
		assertTrue(reread.removeAttribute(AttributeURIs.TITLE));
		assertTrue(reread.getValues(AttributeURIs.TITLE).isEmpty());
		assertFalse(reread.getAttributes().contains(AttributeURIs.TITLE));
		// With no TITLE value left, a second removal reports false.
		assertFalse(reread.removeAttribute(AttributeURIs.TITLE));
	}

	@Test
	public void unindexedAttributeIsStoredButNotSearched() throws Exception {
		// The default store is shut down first so the test can start another one with its own
		// configuration. The @After method then shuts down the replacement held in m_store.
		m_store.shutDown();
		File configuration = m_folder.newFile("catwiesel.conf");
		// The shipped configuration is read relative to the working directory. The extra line is
		// inserted only if that file contains the exact text being replaced.
		String shipped = new String(Files.readAllBytes(Paths.get("config/catwiesel.conf")), StandardCharsets.UTF_8);
		Files.write(configuration.toPath(), shipped.replace("attribute_default = text",
				"attribute_default = text\n\t" + AttributeURIs.DESCRIPTION + " = unindexed").getBytes(StandardCharsets.UTF_8));
		// The property points the next start at the edited file. It is cleared in finally so that
		// later tests read the shipped configuration again.
		System.setProperty(Catwiesel.CATWIESEL_CONFIGURATION_FILENAME_KEY, configuration.getPath());
		try {
			m_store = ShippedStore.start(m_folder.newFolder("unindexed"));
		} finally {
			System.clearProperty(Catwiesel.CATWIESEL_CONFIGURATION_FILENAME_KEY);
		}
		Document lion = m_store.addRootCategory("Animals").addNewDocument("The lion sleeps");
		assertTrue(lion.addAttribute(AttributeURIs.DESCRIPTION, "a big cat"));
		assertEquals("a big cat", m_store.getDocument(lion.getURI()).getValue(AttributeURIs.DESCRIPTION));
		// The value can be read back, but a search on it finds nothing, because DESCRIPTION is
		// marked unindexed.
		assertTrue(m_store.simpleSearch(AttributeURIs.DESCRIPTION, "cat").isEmpty());
	}

	@Test
	public void forbiddenAttributesAreRefused() throws Exception {
		Document lion = m_animals.addNewDocument("The lion sleeps");
		// For each protected attribute, both adding and removing report false, and the values
		// checked after the loop stay unchanged.
		for (org.ontoware.rdf2go.model.node.URI forbidden : Arrays.asList(AttributeURIs.MY_URI, AttributeURIs.ENTRY_TYPE, AttributeURIs.CONTENT)) {
			assertFalse(lion.addAttribute(forbidden, "changed"));
			assertFalse(lion.removeAttribute(forbidden));
		}
		assertEquals("The lion sleeps", lion.getValue(AttributeURIs.CONTENT));
		assertEquals(lion.getURI().toString(), lion.getValue(AttributeURIs.MY_URI));
	}

	@Test
	public void typicalItemsAreFrequentHereAndRareElsewhere() throws Exception {
		Document lion = m_animals.addNewDocument("The lion roars. A lion hunts. The savanna is dry and the savanna is wide.");
		m_animals.addNewDocument("The zebra grazes on the savanna");
		m_animals.addNewDocument("The elephant drinks");
		m_animals.addNewDocument("The giraffe eats leaves");

		// Lion and savanna each occur twice in the lion text. Savanna also appears in the zebra
		// text while lion appears nowhere else, which fits lion ranking first. The list is
		// expected to hold exactly these two words.
		List<RankedItem> typical = lion.getTypicalItems(AttributeURIs.CONTENT);
		assertEquals("lion", typical.get(0).getItem());
		assertEquals(2, typical.size());
		assertEquals("savanna", typical.get(1).getItem());
	}
}
