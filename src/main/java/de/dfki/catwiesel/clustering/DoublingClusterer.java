package de.dfki.catwiesel.clustering;

import de.dfki.catwiesel.document.Category;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.document.DocumentFactory;
import de.dfki.catwiesel.similarity.SimilarityException;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * A class for clustering Documents using a doubling approach.
 */
public class DoublingClusterer implements Clusterer {
    public static final String MAX_K_KEY = "maxK";

    public static final String ALPHA_KEY = "alpha";

    public static final String BETA_KEY = "beta";

    public static final String ROOT_KEY = "root";

    private DocumentFactory m_documentFactory;

    private boolean m_initState = true;

    private int m_maxK;

    private Category m_root;

    private double m_d;

    private double m_alpha;

    private double m_beta;

    private SimilarityMeasure m_measure;

    private static Logger logger = Logger.getLogger(DoublingClusterer.class
            .getName());

    /**
     * Creates a DoublingClusterer with a given DocumentFactory.
     * 
     * @param documentFactory
     *            A DocumentFactory, which is used to create the Categories.
     */
    public DoublingClusterer(DocumentFactory documentFactory) {
        m_documentFactory = documentFactory;
    }

    @Override
    public void createClustering(Set<Document> documents,
            MultiValueConfiguration config, SimilarityMeasure measure)
            throws ConfigurationException, SimilarityException {
        m_measure = measure;
        // Each value is parsed from its text form. A non-numeric value throws
        // NumberFormatException, which is unchecked and is not one of the declared exceptions.
        m_maxK = Integer.parseInt(config.getFirstAsString(MAX_K_KEY));
        m_alpha = Double.parseDouble(config.getFirstAsString(ALPHA_KEY));
        m_beta = Double.parseDouble(config.getFirstAsString(BETA_KEY));
        // The root must already exist as a category, or getCategory throws
        // DocumentFactoryException. Clusters are created as its direct subcategories.
        m_root = m_documentFactory.getCategory(new URIImpl(config.getFirstAsString(ROOT_KEY)));

        // Resetting the state makes every run start with one singleton cluster per document until
        // the count first exceeds m_maxK.
        m_initState = true;

        logger.info("starting clustering");

        // cluster documents
        for (Document document : documents) {
            add(document);
        }
    }

    /**
     * Adds a new document to an already existing clustering.
     * 
     * @param document
     *            The document to be added to the clustering.
     * @throws SimilarityException
     *             Thrown if the similarity measure fails.
     */
    public void add(Document document) throws SimilarityException {
        logger.fine("adding document " + document + " to clustering");

        // add document according to current state
        if (!m_initState) { // normal state
            // get nearest cluster
            double minDistance = Double.POSITIVE_INFINITY;
            Category nearestCluster = null;
            // Distance is 1 minus similarity. Only the strictly smallest distance replaces the
            // current best, so on a tie the cluster seen first in set order wins.
            for (Category category : m_root.getSubCategories()) {
                // Centers are stored as URI strings and turned back into URIs here. getValue
                // throws IndexManagerException if a cluster has more than one center value.
                URI center = new URIImpl((String) category.getValue(AttributeURIs.CLUSTER_CENTER));
                double distance = 1 - m_measure.getSimilarity(document.getURI(), center);
                if (distance < minDistance) {
                    minDistance = distance;
                    nearestCluster = category;
                }
            }
            // add document to nearest cluster if it is close enough
            if (minDistance <= m_alpha * m_d) {
                nearestCluster.add(document.getURI());
            } else {
                // otherwise create a new cluster containing the document
                System.err.println("new cluster");
                Category category = m_root.addNewCategory("cluster_"
                        + document.getURI().toString());
                category.add(document.getURI());
                category.addAttribute(AttributeURIs.CLUSTER_CENTER, document.getURI().toString());

                // merge if necessary
                if (m_root.getSubCategoryCount() > m_maxK) {
                    merge();
                }
            }
        } else {
            // create a new cluster containing the document
            Category category = m_root.addNewCategory("cluster_"
                    + document.getURI().toString());
            category.add(document.getURI());
            category.addAttribute(AttributeURIs.CLUSTER_CENTER, document.getURI().toString());

            // if threshold is reached, switch to normal state
            if (m_root.getSubCategoryCount() > m_maxK) {
                // setInitialD must run before merge, because merge scales m_d by beta first. It
                // must also run before m_initState flips, so later documents use a finite
                // threshold.
                setInitialD();
                m_initState = false;
                merge();
            }
        }
    }

    /**
     * Sets m_d to the smallest distance above zero between any two cluster centers. Each pair is measured
     * twice, once in each order. With fewer than two clusters m_d stays at positive infinity.
     */
    private void setInitialD() throws SimilarityException {
        // detect minimum distance; zero is passed over, as m_d only grows by multiplication
        m_d = Double.POSITIVE_INFINITY;
        for (Category cluster1 : m_root.getSubCategories()) {
            for (Category cluster2 : m_root.getSubCategories()) {
                if (!cluster1.equals(cluster2)) {
                    URI center1 = new URIImpl((String) cluster1
                            .getValue(AttributeURIs.CLUSTER_CENTER));
                    URI center2 = new URIImpl((String) cluster2
                            .getValue(AttributeURIs.CLUSTER_CENTER));
                    double distance = 1 - m_measure.getSimilarity(center1, center2);
                    if (distance > 0 && distance < m_d) {
                        m_d = distance;
                    }
                }
            }
        }
    }

    private void merge() throws SimilarityException {
        logger.fine("merging");

        // increase d
        m_d = m_beta * m_d;

        // create neighbourhoods
        Map<Category, Set<Category>> connections = new HashMap<Category, Set<Category>>();
        // Every cluster gets an entry, even one with no neighbours, so the lookups below never
        // return null.
        for (Category cluster : m_root.getSubCategories()) {
            connections.put(cluster, new HashSet<Category>());
        }
        for (Category cluster1 : m_root.getSubCategories()) {
            for (Category cluster2 : m_root.getSubCategories()) {
                if (!cluster1.equals(cluster2)) {
                    URI center1 = new URIImpl((String) cluster1.getValue(AttributeURIs.CLUSTER_CENTER));
                    URI center2 = new URIImpl((String) cluster2.getValue(AttributeURIs.CLUSTER_CENTER));
                    double distance = 1 - m_measure.getSimilarity(center1, center2);
                    // The neighbour relation is made symmetric by adding both directions.
                    if (distance <= m_d) {
                        connections.get(cluster1).add(cluster2);
                        connections.get(cluster2).add(cluster1);
                    }
                }
            }
        }

        // merge neighbourhoods
        List<Category> clusters = new ArrayList<Category>(m_root.getSubCategories());
        Random random = new Random();
        do {
            // select cluster
            Category cluster = clusters.get(random.nextInt(clusters.size()));
            Set<Category> connected = connections.get(cluster);
            // The chosen cluster joins its own group. It is always still in the list, so no group
            // is empty.
            connected.add(cluster);

            // select free clusters
            for (Iterator<Category> iterator = connected.iterator(); iterator
                    .hasNext();) {
                Category cat = iterator.next();
                if (clusters.contains(cat)) {
                    clusters.remove(cat);
                } else {
                    iterator.remove();
                }
            }

            // merged!
            URI center = new URIImpl((String) cluster.getValue(AttributeURIs.CLUSTER_CENTER));
            // The chosen cluster's center becomes the center of the merged cluster.
            merge(connected, center);
        } while (!clusters.isEmpty());

        // if there are still too many clusters: merge next level
        if (m_root.getSubCategoryCount() > m_maxK) {
            merge();
        }
    }

    /**
     * Replaces every cluster in the set with one new cluster under m_root. A lone cluster is also
     * replaced by a fresh copy. Only direct documents are moved, not subcategories.
     */
    private void merge(Set<Category> connected, URI center) {
        // create a Category to contain all the merged Clusters and the center
        Category newCluster = m_root.addNewCategory("cluster_"
                + center.toString());
        // The center is always a document URI, since centers start as the URI of the document that
        // opened a cluster.
        newCluster.add(center);
        newCluster.addAttribute(AttributeURIs.CLUSTER_CENTER, center.toString());

        // empty old clusters and add the Documents to the new one
        for (Category category : connected) {
            Set<Document> documents = category.getDocuments();
            for (Document document : documents) {
                newCluster.add(document.getURI());
            }
            // The old cluster is deleted only after its documents have been copied into the new
            // one.
            category.delete();
        }
    }

    /**
     * Returns the alpha parameter scaling the sensibility for adding documents.
     * Documents are only added to a category if their distance to the category
     * center is at most alpha*d, where d is the current threshold for
     * merging.
     * 
     * @return the alpha parameter
     */
    public double getAlpha() {
        return m_alpha;
    }

    /**
     * Returns the beta parameter scaling the increase of d. On merging, d
     * will be multiplied by beta. Note that 'alpha/(alpha-1) <= beta' must be
     * satisfied.
     * 
     * @return the beta parameter
     */
    public double getBeta() {
        return m_beta;
    }

    /**
     * The maximal number of clusters. If the maximal number of clusters is
     * exceeded, the clusters are merged.
     * 
     * @return the maximal number of cluster
     */
    public int getMaxK() {
        return m_maxK;
    }

    @Override
    public MultiValueConfiguration getRequiredConfigs() {
        MultiValueConfiguration config = new MultiValueConfiguration();
        config.add(MAX_K_KEY, "The maximum number of clusters.");
        config
                .add(ALPHA_KEY,
                        "The alpha parameter. Note that 'alpha/(alpha-1) <= beta' must be satisfied.");
        config
                .add(BETA_KEY,
                        "The beta parameter. Note that 'alpha/(alpha-1) <= beta' must be satisfied.");
        config
                .add(ROOT_KEY,
                        "The URI of an empty category, where the clustering should be created.");
        return config;
    }
}
