/*
 * Fills a fresh store with two animal and two plant documents, gives the lion document a title,
 * and checks how queries over them behave. The queries cover single terms, AND, OR and inverted
 * queries, restriction to a category, similarity and relevance feedback, simple attribute search,
 * and query strings parsed into queries. The found helper turns a result list into a set, so most
 * checks ignore ranking; the ranked checks read positions of the ResultList directly.
 */
package de.dfki.catwiesel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.search.query.ANDQuery;
import de.dfki.catwiesel.search.query.ORQuery;
import de.dfki.catwiesel.search.query.Query;
import de.dfki.catwiesel.search.query.QueryBuilder;
import de.dfki.catwiesel.search.query.SimilarityQuery;
import de.dfki.catwiesel.search.query.StringQuery;
import de.dfki.catwiesel.search.query.StringSimilarityQuery;
import de.dfki.catwiesel.util.QueryParserReversePolishNotation;
import de.dfki.catwiesel.util.QueryParserReversePolishNotation.InvalidQueryStringException;
import de.dfki.catwiesel.util.RatedDocument;
import de.dfki.catwiesel.util.ResultList;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private CatwieselDocumentStore m_store;

	private Category m_animals;

	private Category m_plants;

	private Document m_lion;

	private Document m_zebra;

	private Document m_oak;

	private Document m_pine;

	@Before
	public void fillStore() throws Exception {
		m_store = ShippedStore.start(m_folder.getRoot());
		m_animals = m_store.addRootCategory("Animals");
		m_plants = m_store.addRootCategory("Plants");
		m_lion = m_animals.addNewDocument("The lion hunts zebras in the savanna. Every lion sleeps long after the hunt.");
		m_zebra = m_animals.addNewDocument("Zebras graze in the savanna and fear the lion.");
		m_oak = m_plants.addNewDocument("Oak trees grow slowly in the forest.");
		m_pine = m_plants.addNewDocument("Pine trees grow in the cold forest and keep their needles.");
		// TITLE is set after creation, and only the lion has one.
		m_lion.addAttribute(AttributeURIs.TITLE, "King of beasts");
	}

	@After
	public void shutDown() {
		m_store.shutDown();
	}

	/**
	 * Drops order and ratings so the result can be compared with set.
	 */
	private Set<Document> found(Query query) {
		return new HashSet<Document>(m_store.search(query).getDocuments());
	}

	private static Set<Document> set(Document... documents) {
		return new HashSet<Document>(Arrays.asList(documents));
	}

	@Test
	public void stringQueryOnContentAndAttributeRanksBestFirst() {
		// 'lion' matches the lion and zebra texts. The lion text names it twice and is expected
		// first, with a strictly higher rating.
		ResultList lion = m_store.search(new StringQuery("lion"));
		assertEquals(2, lion.size());
		assertEquals(m_lion, lion.getDocument(0).getDocument());
		assertTrue(lion.getDocument(0).getRating() > lion.getDocument(1).getRating());
		assertEquals(set(m_lion), found(new StringQuery("beasts", AttributeURIs.TITLE)));
		// 'beasts' occurs only in TITLE, and a query without an attribute finds nothing, so such a
		// query does not cover the title.
		assertEquals(set(), found(new StringQuery("beasts")));
	}

	@Test
	public void andOrAndInvertedQueries() {
		assertEquals(set(m_lion, m_zebra), found(new ANDQuery(new StringQuery("savanna"), new StringQuery("lion"))));
		assertEquals(set(), found(new ANDQuery(new StringQuery("lion"), new StringQuery("forest"))));
		assertEquals(set(m_oak, m_pine), found(new ORQuery(new StringQuery("oak"), new StringQuery("needles"))));
		StringQuery notTrees = new StringQuery("trees");
		// Inverted, the query returns the documents without 'trees', here the two animals.
		notTrees.setInvert(true);
		assertEquals(set(m_lion, m_zebra), found(notTrees));

		// The second part names an attribute and a further argument, which is enough to make any
		// AND or OR around it non-uniform.
		Query mixed = new ANDQuery(new StringQuery("lion"), new StringQuery("lion", AttributeURIs.CONTENT, "other"));
		assertFalse(new ORQuery(mixed, new StringQuery("oak")).isUniform());
		assertFalse(new ANDQuery(mixed, new StringQuery("oak")).isUniform());
	}

	@Test
	public void resultListContainsItsHitAfterTheHitChanged() {
		ResultList grazing = m_store.search(new StringQuery("graze"));
		m_zebra.addAttribute(AttributeURIs.TITLE, "Striped horse");
		// The list was built before the zebra got a title, yet it still contains the zebra. The
		// rating 1 differs from the real one, so containment is expected to ignore both the rating
		// and the changed attribute.
		assertTrue(grazing.contains(new RatedDocument(m_zebra, 1)));
		assertFalse(grazing.contains(new RatedDocument(m_oak, 1)));
	}

	@Test
	public void categoryRestrictionAndOnlyCategories() {
		Query savannaOrForest = new ORQuery(new StringQuery("savanna"), new StringQuery("forest"));
		// Restricting to Plants drops the savanna hits and keeps the forest ones.
		assertEquals(set(m_oak, m_pine), found(QueryBuilder.restrictToCategory(savannaOrForest, m_plants, false)));
		// onlyCategories returns categories, not documents, and the lowercase 'plants' is expected
		// to match the name Plants.
		assertEquals(set(m_plants), found(QueryBuilder.onlyCategories(new StringQuery("plants", AttributeURIs.CATEGORY_NAME))));
	}

	@Test
	public void similarityAndFeedback() {
		ResultList similarToLion = m_store.search(new SimilarityQuery(m_lion));
		// The two best hits for the lion are the lion itself and the zebra, in either order.
		assertEquals(set(m_lion, m_zebra), new HashSet<Document>(similarToLion.getDocuments().subList(0, 2)));
		assertEquals(m_pine, m_store.search(new StringSimilarityQuery("cold needles of the pine")).getDocument(0).getDocument());

		// Both plant texts contain 'trees'; positive feedback for pine is expected to put pine
		// first.
		assertEquals(m_pine, m_store.search(QueryBuilder.withPositiveFeedback(new StringQuery("trees"), m_pine)).getDocument(0).getDocument());
		Query savannaOrForest = new ORQuery(new StringQuery("savanna"), new StringQuery("forest"));
		// Negative feedback for pine removes both forest hits, oak as well as pine, and leaves the
		// savanna ones.
		assertEquals(set(m_lion, m_zebra), found(QueryBuilder.withNegativeFeedback(savannaOrForest, m_pine)));
	}

	@Test
	public void simpleSearchFindsByAttributeValue() {
		assertEquals(set(m_lion), m_store.simpleSearch(AttributeURIs.TITLE, "beasts"));
		// The full title given as one value finds nothing, while a single word from it does.
		assertEquals(set(), m_store.simpleSearch(AttributeURIs.TITLE, "King of beasts"));
		// MY_URI holds each document's URI string, so searching it finds exactly that document.
		assertEquals(set(m_zebra), m_store.simpleSearch(AttributeURIs.MY_URI, m_zebra.getURI().toString()));
	}

	@Test
	public void parsedQueryStrings() throws Exception {
		// A leading minus negates a term: savanna texts without 'hunts' leave only the zebra.
		assertEquals(set(m_zebra), found(QueryParserReversePolishNotation.parseQuery("savanna and -hunts", false)));
		assertEquals(set(m_oak, m_pine, m_lion), found(QueryParserReversePolishNotation.parseQuery("(oak or pine) or \"lion hunts\"", false)));
		// An attribute URI followed by a colon limits the term to that attribute.
		assertEquals(set(m_pine), found(QueryParserReversePolishNotation.parseQuery("trees and " + AttributeURIs.CONTENT + ":cold", false)));
		// Terms with no operator between them are combined by OR. Here (lion and savanna) gives
		// lion and zebra, and oak adds the oak document; reading it as lion and (savanna or oak)
		// would not return oak.
		assertEquals(set(m_lion, m_zebra, m_oak), found(QueryParserReversePolishNotation.parseQuery("lion and savanna oak", false)));
		assertEquals(set(m_zebra), found(QueryParserReversePolishNotation.parseQuery("savanna and -\"lion hunts\"", false)));
		// An unclosed bracket, a trailing operator and an unclosed quote each raise
		// InvalidQueryStringException.
		for (String malformed : new String[] {"(oak or pine", "oak or", "\"oak"}) {
			try {
				QueryParserReversePolishNotation.parseQuery(malformed, false);
				fail("parsed " + malformed);
			} catch (InvalidQueryStringException e) {
				// expected
			}
		}
	}
}
