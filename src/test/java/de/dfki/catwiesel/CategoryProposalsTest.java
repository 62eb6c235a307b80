/*
 * Checks the category proposals for a single document. Before each test a store is built with
 * Nature holding Animals and Plants, plus an Inbox holding one text about lions, zebras and
 * savanna. That text is the only one containing "share", so the search finds it. Proposals must
 * name Animals first, which holds the similar texts, and then its parent Nature. The flag and the
 * bound passed to proposals must narrow this list, and proposals for a result list of two
 * documents must be refused.
 */
package de.dfki.catwiesel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.util.ResultList;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CategoryProposalsTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	private Category m_nature;

	private Category m_animals;

	private Category m_inbox;

	private ResultList m_newDocument;

	@Before
	public void fillStore() throws Exception {
		m_store = ShippedStore.start(m_folder.getRoot());
		m_nature = m_store.addRootCategory("Nature");
		m_animals = m_nature.addNewCategory("Animals");
		Category plants = m_nature.addNewCategory("Plants");
		m_animals.addNewDocument("The lions hunt zebras in the savanna");
		m_animals.addNewDocument("Zebras graze the savanna grass");
		plants.addNewDocument("Oak trees grow slowly in forests");
		plants.addNewDocument("Pine trees stay green in forests");
		m_inbox = m_store.addRootCategory("Inbox");
		m_inbox.addNewDocument("Lions and zebras share the savanna");
		m_newDocument = m_store.search(new StringQuery("share"));
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	private List<Document> proposals(boolean onlyFirstLevel, int upperBound) {
		// The inbox is passed as the last argument, and none of the expected lists contains it.
		return m_store.getCategoryProposals(m_newDocument, onlyFirstLevel, upperBound, Arrays.asList(m_inbox)).getDocuments();
	}

	@Test
	public void categoriesOfSimilarDocumentsAreProposed() {
		assertEquals(Arrays.asList(m_animals, m_nature), m_store.getCategoryProposals(m_newDocument).getDocuments());
		assertEquals(Arrays.asList(m_animals, m_nature), proposals(false, 10));
		// With onlyFirstLevel true, the parent Nature is dropped and only Animals remains.
		assertEquals(Arrays.asList(m_animals), proposals(true, 10));
		// An upper bound of 1 cuts the list to its best entry, Animals.
		assertEquals(Arrays.asList(m_animals), proposals(false, 1));
	}

	@Test
	public void proposalsAreMadeForOneDocumentOnly() {
		// "forests" occurs in both plant texts, so the search yields two documents, which must be
		// rejected with an IllegalArgumentException.
		ResultList two = m_store.search(new StringQuery("forests"));
		assertEquals(2, two.size());
		try {
			m_store.getCategoryProposals(two);
			fail("proposals for two documents");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
