/*
 * Exercises the category tree of a store that is started fresh in a temporary folder before each
 * test and shut down after it. The setup builds one root category, Animals, with a sub-category
 * Cats that holds two documents. Each test changes or reads that tree through Category, Document
 * and store calls. Objects are often re-read from the store, so the checks cover what was
 * persisted and not only the state of the objects returned.
 */
package de.dfki.catwiesel.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.CatwieselException;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.util.Path;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class CategoryTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	private Category m_animals;

	private Category m_cats;

	private Document m_lion;

	private Document m_tiger;

	@Before
	public void startStore() throws Exception {
		m_store = ShippedStore.start(m_folder.getRoot());
		// The root gets an explicit URI here; the other roots in these tests let the store choose
		// one.
		m_animals = m_store.addRootCategory("Animals", new URIImpl("urn:test:animals"));
		m_cats = m_animals.addNewCategory("Cats");
		m_lion = m_cats.addNewDocument("The lion roars");
		m_tiger = m_cats.addNewDocument("The tiger swims");
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	/**
	 * Builds a HashSet, so assertions compare membership and ignore order and duplicates.
	 */
	@SafeVarargs
	private static <T> Set<T> set(T... elements) {
		return new HashSet<T>(Arrays.asList(elements));
	}

	/**
	 * Passes only if the lookup throws CatwieselException; returning any category, even a wrong
	 * one, fails the test.
	 */
	private void assertRefused(URI uri) {
		try {
			m_store.getCategory(uri);
			fail("got a category for " + uri);
		} catch (CatwieselException e) {
			// expected
		}
	}

	@Test
	public void storeKeepsRootCategoriesAcrossARestart() throws Exception {
		Category plants = m_store.addRootCategory("Plants");
		assertEquals(set(m_animals, plants), m_store.getRootCategories());
		assertEquals(set(m_animals, m_cats, plants), m_store.getAllCategories());
		assertEquals("Cats", m_store.getCategory(m_cats.getURI()).getName());
		assertRefused(new URIImpl("urn:test:unknown"));
		// A document URI is refused as well, so getCategory does not accept every existing entry.
		assertRefused(m_lion.getURI());
		try {
			m_store.getDocument(new URIImpl("urn:test:unknown"));
			fail("got a document for an unknown URI");
		} catch (CatwieselException e) {
			// expected
		}

		// Restarting on the same folder reopens what was written. The sets below compare objects
		// from before the restart with ones read after it, so they rely on an equality that is not
		// object identity.
		m_store.shutDown();
		m_store = ShippedStore.start(m_folder.getRoot());
		assertEquals(set(m_animals, plants), m_store.getRootCategories());
		assertEquals(set(m_lion, m_tiger), m_store.getCategory(m_cats.getURI()).getDocuments());

		// Removing the Plants root leaves the document under Animals in place.
		assertTrue(m_store.removeRootCategory(plants.getURI()));
		assertEquals(set(m_animals), m_store.getRootCategories());
		assertTrue(m_store.exists(m_lion.getURI()));
	}

	@Test
	public void categoryHoldsDocumentsAndSubCategories() throws Exception {
		Category wild = m_animals.addNewCategory("Wild");
		assertTrue(wild.add(m_lion.getURI()));
		// addAll takes the documents of Cats, lion and tiger. Lion is already in Wild, yet the
		// count below is 2, so the duplicate is not stored twice.
		wild.addAll(m_cats.getURI());
		assertEquals(set(m_lion, m_tiger), wild.getDocuments());
		assertEquals(2, m_store.getCategory(wild.getURI()).getChildDocumentCount());

		assertEquals(set(m_cats, wild), m_animals.getSubCategories());
		assertEquals(2, m_animals.getSubCategoryCount());
		// Wild is a direct child of Animals here, so the underlying categories equal the direct
		// sub-categories.
		assertEquals(set(m_cats, wild), m_animals.getAllUnderlyingCategories());
		// Both documents sit in both Cats and Wild, and each appears once.
		assertEquals(set(m_lion, m_tiger), m_animals.getAllUnderlyingDocuments());

		assertTrue(wild.removeDocument(m_tiger.getURI()));
		assertEquals(set(m_lion), m_store.getCategory(wild.getURI()).getDocuments());
		assertTrue(m_animals.removeSubCategory(wild.getURI()));
		assertEquals(set(m_cats), m_store.getCategory(m_animals.getURI()).getSubCategories());

		// Deleting Cats also removes it from the sub-categories of Animals, as the re-read parent
		// shows.
		m_cats.delete();
		assertFalse(m_store.exists(m_cats.getURI()));
		assertTrue(m_store.getCategory(m_animals.getURI()).getSubCategories().isEmpty());
	}

	@Test
	public void documentsMoveAndAreDeleted() throws Exception {
		Category big = m_animals.addNewCategory("Big");
		// move takes the source category first, then the target; afterwards Big is the lion's only
		// parent.
		assertTrue(m_lion.move(m_cats.getURI(), big.getURI()));
		assertEquals(set(big), m_store.getDocument(m_lion.getURI()).getParentCategories());
		assertEquals(set(m_tiger), m_store.getCategory(m_cats.getURI()).getDocuments());

		m_tiger.delete();
		assertFalse(m_store.exists(m_tiger.getURI()));
		// A deleted document no longer turns up in searches or in its former category.
		assertEquals(0, m_store.search(new StringQuery("tiger")).size());
		assertTrue(m_store.getCategory(m_cats.getURI()).getDocuments().isEmpty());
	}

	@Test
	public void pathsLeadFromADocumentToTheRoot() throws Exception {
		// The lion is now in Cats and directly in Animals, so two paths lead to the root. Each
		// path string names its categories from the document's side up to the root, joined by
		// '->'.
		m_animals.add(m_lion.getURI());
		Collection<Path> paths = m_lion.getPathsToRoot();
		assertEquals(set("Cats->Animals", "Animals"), set(paths.stream().map(Object::toString).toArray(String[]::new)));
	}
}
