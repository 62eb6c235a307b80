/*
 * Clusters seven inbox documents, four about the savanna and three about the forest, with the
 * store's clusterer and its first similarity measure set to the content attribute. The
 * configuration carries maxK, alpha, beta and the URI of a Clusters root category. The result is
 * read back as the document sets of the subcategories under that root. The test expects exactly
 * the two subject groups, with the inbox still holding every document.
 */
package de.dfki.catwiesel.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.ShippedStore;
import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DoublingClustererTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** Two documents of the same text: the clustering must still end. */
	@Test(timeout = 30000)
	public void clustersGroupDocumentsOnOneSubject() throws Exception {
		CatwieselDocumentStore store = ShippedStore.start(m_folder.getRoot());
		Category inbox = store.addRootCategory("Inbox");
		// the documents are clustered in the order of their creation, the same in every run
		Set<Document> savanna = new LinkedHashSet<Document>(Arrays.asList(
				inbox.addNewDocument("lion zebra savanna grass"),
				inbox.addNewDocument("lion zebra savanna grass"),
				inbox.addNewDocument("zebra lion savanna water"),
				inbox.addNewDocument("lion savanna zebra hunt")));
		Set<Document> forest = new LinkedHashSet<Document>(Arrays.asList(
				inbox.addNewDocument("oak pine forest moss"),
				inbox.addNewDocument("pine oak forest rain"),
				inbox.addNewDocument("forest oak pine wood")));
		Category clusters = store.addRootCategory("Clusters");

		Clusterer clusterer = store.getClusterer();
		MultiValueConfiguration configuration = new MultiValueConfiguration();
		// The clusterer must ask for exactly these four keys; their values are then given as
		// strings.
		assertEquals(new HashSet<String>(Arrays.asList("maxK", "alpha", "beta", "root")), clusterer.getRequiredConfigs().keySet());
		configuration.add(DoublingClusterer.MAX_K_KEY, "2");
		configuration.add(DoublingClusterer.ALPHA_KEY, "1.2");
		configuration.add(DoublingClusterer.BETA_KEY, "2");
		// The root is the URI string of the Clusters category; its subcategories are read back
		// below as the clusters.
		configuration.add(DoublingClusterer.ROOT_KEY, clusters.getURI().toString());
		// Takes whatever measure the iterator yields first and points it at the content attribute
		// before clustering.
		SimilarityMeasure measure = store.getSimilarityMeasures().iterator().next();
		measure.setAttribute(AttributeURIs.CONTENT);
		// A LinkedHashSet keeps the savanna documents ahead of the forest documents, so the input
		// order matches creation order.
		Set<Document> all = new LinkedHashSet<Document>(savanna);
		all.addAll(forest);
		clusterer.createClustering(all, configuration, measure);

		// Comparing a set of sets makes the check ignore the order and names of the clusters; only
		// which documents share a cluster counts.
		Set<Set<Document>> groups = new HashSet<Set<Document>>();
		for (Category cluster : store.getCategory(clusters.getURI()).getSubCategories()) {
			groups.add(cluster.getDocuments());
		}
		assertEquals(new HashSet<Set<Document>>(Arrays.asList(savanna, forest)), groups);
		// Clustering must add documents to the cluster categories without taking them out of the
		// inbox.
		assertTrue(inbox.getDocuments().containsAll(all));
		store.shutDown();
	}
}
