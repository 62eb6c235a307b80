/*
 * Builds three short texts, two on one subject and one on another, and checks that the store's
 * single similarity measure, a term-vector measure on CONTENT, rates them accordingly. It also
 * checks fixed scores for identical texts, unrelated texts and two repetitive texts.
 */
package de.dfki.catwiesel.index.lucene.similarity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TermVectorSimilarityMeasureTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void documentsOnOneSubjectAreMoreSimilar() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.getRoot());
		Category notes = store.addRootCategory("Notes");
		Document lion = notes.addNewDocument("The lion hunts zebras in the savanna");
		Document zebra = notes.addNewDocument("Zebras fear the lion in the savanna");
		Document oak = notes.addNewDocument("Oak trees grow in the forest");

		assertEquals(1, store.getSimilarityMeasures().size());
		SimilarityMeasure measure = store.getSimilarityMeasures().iterator().next();
		assertTrue(measure instanceof TermVectorSimilarityMeasure);
		assertTrue(measure.getSupportedAttributes().contains(AttributeURIs.CONTENT));
		// The attribute must be set before getSimilarity, which then compares the CONTENT of two
		// documents.
		measure.setAttribute(AttributeURIs.CONTENT);

		double sameSubject = measure.getSimilarity(lion.getURI(), zebra.getURI());
		assertTrue(sameSubject > measure.getSimilarity(lion.getURI(), oak.getURI()));
		// The zebra and oak texts share only 'in' and 'the', and a score of exactly zero is
		// expected, so such words add nothing.
		assertEquals(0.0, measure.getSimilarity(zebra.getURI(), oak.getURI()), 0.0);
		// A document compared with itself scores exactly 1.
		assertEquals(1.0, measure.getSimilarity(lion.getURI(), lion.getURI()), 0.0);
		Document football = notes.addNewDocument("football football football football match");
		Document match = notes.addNewDocument("football match match match match");
		// Both texts use the same two words with the counts swapped, four and one; the expected
		// score is 0.25 within 1e-9.
		assertEquals(0.25, measure.getSimilarity(football.getURI(), match.getURI()), 1e-9);
		store.shutDown();
	}
}
