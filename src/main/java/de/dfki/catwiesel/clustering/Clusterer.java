package de.dfki.catwiesel.clustering;

import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.similarity.SimilarityException;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.Set;

/**
 * Interface for implementing clustering algorithms. Classes implementing the
 * Clusterer interface should use Category.addNewCategory() to create the
 * clustering. Note that clusters which should be taken into account should not
 * be above the _root_ (the parent category on top of all clusters)! If
 * different clusters with the same parent category should be created, which
 * should be taken into account, but not be connected to each other, a new empty
 * category has to be created that is used as a root category for controlling
 * the clustering.
 */
public interface Clusterer {
    /**
     * Creates a clustering of the given documents.
     * 
     * @param documents
     *            All the documents which need to be clustered.
     * @param config
     *            The configuration for the clustering algorithm to use.
     * @param measure
     *            The similarity measure to use for the clustering.
     * @throws ConfigurationException
     *             Thrown if some parameter necessary for clustering is missing.
     *             The missing parameters can also be requested using
     *             getRequiredConfigs().
     * @throws SimilarityException
     *             Thrown if the similarity measure fails.
     */
    public void createClustering(Set<Document> documents,
            MultiValueConfiguration config, SimilarityMeasure measure)
            throws ConfigurationException, SimilarityException;

    /**
     * Returns a list of parameter necessary for clustering using that algorithm.
     * 
     * @return returns the parameters necessary for clustering using that
     *         algorithm.
     */
    public MultiValueConfiguration getRequiredConfigs();
}
