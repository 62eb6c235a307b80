package de.dfki.catwiesel.similarity;

import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

/**
 * Compares two resources on one chosen attribute. Valid results lie in 0.0 to 1.0, so callers must
 * treat -1.0 as "not applicable", not as a low score.
 */
public interface SimilarityMeasure {
	/**
	 * Get the similarity of two URIs based upon attributes of those
	 * 
	 * @param resource1
	 *            The first object to compare the other with
	 * @param resource2
	 *            The second object
	 * @return The similarity between 0.0 and 1.0, or -1.0 if this similarity
	 *         measure isn't applicable on these two resources
	 * @throws SimilarityException
	 *             Thrown if one of the resources isn't an URI or it's null
	 */
	public double getSimilarity(URI resource1, URI resource2) throws SimilarityException;
	
	/**
	 * Sets the main attribute, used for similarity comparision
	 * @param attributeURI The attribute used for comparing two instances
	 */
	public void setAttribute(URI attributeURI);
	
	/**
	 * Counterpart of setAttribute: the attribute currently used for comparison.
	 */
	public URI getAttribute();
	
	/**
	 * Returns all end-user understandable attributes, the current measure supports
	 * @return
	 * A set of these attributes
	 */
	public Set<URI> getSupportedAttributes();
}
