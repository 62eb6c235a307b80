package de.dfki.catwiesel.index.lucene.similarity;

import de.dfki.catwiesel.index.lucene.ReadWriteCoordinator;
import de.dfki.catwiesel.similarity.SimilarityException;
import de.dfki.catwiesel.similarity.SimilarityMeasure;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * This calculates the similarity between two textual attributes of two 
 * documents that are both already indexed
 */
public class TermVectorSimilarityMeasure implements SimilarityMeasure {

	// the coordinator that hands out index searchers and readers
	private ReadWriteCoordinator m_coordinator;
	
	// the attribute for which we offer similarity checks
	private URI m_attribute;
	
	/**
	 * The standard logging mechanism
	 */
	private static Logger logger = Logger.getLogger(TermVectorSimilarityMeasure.class.getName());

	/**
	 * Creates a new TermVectorSimilarityMeasure that will use the given
	 * coordinator
	 * @param coordinator the coordinator that synchronizes reading and writing
	 * from and to the index
	 */
	public TermVectorSimilarityMeasure(ReadWriteCoordinator coordinator)
	{
		m_coordinator = coordinator;
	}

	/**
	 * Calculates the similarity between the two given documents for the
	 * given attribute that was previously set with setAttribute()
	 * 
	 * @param entity1 first parameter for similarity calculation
	 * @param entity2 second parameter for similarity calculation
	 * @return the similarity 
	 * @throws SimilarityException if there was a problem
	 * while calculating the similarity or if there were not exactly two
	 * documents with the same URI as entity1 and entity2, respectively
	 */
	@Override
	public double getSimilarity(URI entity1, URI entity2)
			throws SimilarityException {
		
		logger.finest("calculating similarity between "+entity1+" and "+entity2);
		if (entity1.equals(entity2)) {
			return 1.0;
		}

		// get the index searcher to search the index and find documents
		IndexSearcher indexSearcher = m_coordinator.getIndexSearcher();
		// Get two references to documents with uris equal to entity1 and entity2
		BooleanQuery query = new BooleanQuery();
		query.add(
			new BooleanClause(
				new TermQuery(
					new Term(AttributeURIs.MY_URI.toString(), entity1.toString())), 
				BooleanClause.Occur.SHOULD));
		query.add(
			new BooleanClause(
				new TermQuery(
					new Term(AttributeURIs.MY_URI.toString(), entity2.toString())), 
				BooleanClause.Occur.SHOULD));
		
		try {
			TopDocs topDocs = indexSearcher.search(query, null, 2);
			// no results or more than two results is a problem, and so are two copies of one
			// entity
			if (topDocs.totalHits != 2
					|| indexSearcher.doc(topDocs.scoreDocs[0].doc).get(AttributeURIs.MY_URI.toString()).equals(
							indexSearcher.doc(topDocs.scoreDocs[1].doc).get(AttributeURIs.MY_URI.toString()))) {
				logger.severe("Either one of "+entity1+" and "+entity2+" does not exist or does exist twice.");
				throw new SimilarityException("Either one of "+entity1+" and "+entity2+" does not exist or does exist twice.");
			}

			int docid1 = topDocs.scoreDocs[0].doc;
			int docid2 = topDocs.scoreDocs[1].doc;

			IndexReader indexReader = indexSearcher.getIndexReader();
			// get two term vector
			TermFreqVector tfv1 = 
				indexReader.getTermFreqVector(docid1, m_attribute.toString());
			TermFreqVector tfv2 = 
				indexReader.getTermFreqVector(docid2, m_attribute.toString());
			double result = 0;
			
			if (tfv1 == null) {
				logger.warning("Attribute "+m_attribute+" is missing in document "+entity1+". Will set similarity to 0.");
				result = 0;
				
			} else if (tfv2 == null) {
				logger.warning("Attribute "+m_attribute+" is missing in document "+entity2+". Will set similarity to 0.");
				result = 0;
			} else {
				// now calculate the similarity between the two term frequency
				// vectors
				result = getSimilarity(tfv1, tfv2);
			}
			return result;
		} catch (IOException e)	{
			logger.log(Level.WARNING, 
					"Error when reading from index",
					e);
			throw new SimilarityException("Error when reading from index", e);
		} finally {
			m_coordinator.releaseIndexSearcher(indexSearcher);
		}
	}

	/**
	 * Calculates the similarity between two term frequency vectors
	 * @param tfv1 the first TermFreqVector
	 * @param tfv2 the second TermFreqVector
	 * @return the sum of the min/max ratios of the normalized frequencies of
	 * the shared terms, divided by the number of distinct terms in both vectors
	 */
	private double getSimilarity(TermFreqVector tfv1, TermFreqVector tfv2) {
		// this is implemented as:
		// 1/t * sum(min(tfi(v1)/size(v1),tfi(v2)/size(v2))/
		//          max(tfi(v1)/size(v1),tfi(v2)/size(v2)))
		// where t is the number of terms in v1 and v2 combined
		//       the sum runs over the terms occurring in both vectors
		//       size(vi) is the sum of all term frequencies in vector vi
		double result = 0;
		
		String[] terms1 = tfv1.getTerms();
		int[] frequencies1 = tfv1.getTermFrequencies();
		int[] frequencies2 = tfv2.getTermFrequencies();
		// n= size(v1)
		int n= 0;
		for (int freq : frequencies1) {
			n+= freq;
		}
		// m= size(v2)
		int m= 0;
		for (int freq : frequencies2) {
			m+= freq;
		}
		int numberOfTermsInBoth = 0;
		// Strategy: for each term in v1, look up its position in v2
		// and calculate the ratio of the normalized frequencies
		for (int i=0; i<terms1.length; i++) {
			// i-th: tfi(v1)/size(v1)
			// ... check the position of term1[i] in v2
			int positionInV2 = tfv2.indexOf(terms1[i]);
			if (positionInV2 != -1) {
				double normalizedFrequency1 = ((double)frequencies1[i])/n;
				double normalizedFrequency2 = ((double)frequencies2[positionInV2])/m;
				double max = Math.max(normalizedFrequency1,normalizedFrequency2);
				double min = Math.min(normalizedFrequency1,normalizedFrequency2);
				result += min/max;

				// count the terms that occur in both vectors
				numberOfTermsInBoth += 1;
			}
		}
		// number of distinct terms in both vectors combined
		int numberOfTerms = terms1.length + tfv2.size() - numberOfTermsInBoth;
		return result / numberOfTerms;
	}
	
	/**
	 * Retrieves all attributes that are supported, i.e. the fields of the
	 * index that have a term vector
	 * @return a set of URIs that are supported for this similarity measure
	 */
	@Override
	public Set<URI> getSupportedAttributes() {
		// all fields that have a term vector are supported; the index manager stores every term
		// vector with positions and offsets
		IndexReader indexReader = m_coordinator.getIndexReader();
		Collection<?> fieldnames = 
			indexReader.getFieldNames(IndexReader.FieldOption.TERMVECTOR_WITH_POSITION_OFFSET);
		m_coordinator.releaseIndexReader(indexReader);
		
		Set<URI> attributeUris = new HashSet<URI>();
		for (Object fieldname : fieldnames) {
			URI attributeUri = new URIImpl((String)fieldname);
			attributeUris.add(attributeUri);
		}
		return attributeUris;
	}

	/**
	 * Gets the currently set attribute for this similarity measure 
	 */
	@Override
	public URI getAttribute() {
		return m_attribute;
	}

	/**
	 * Sets a new attribute for this similarity measure
	 * @param attribute the attribute for which similarity can now be checked
	 */
	@Override
	public void setAttribute(URI attribute) {
		m_attribute = attribute;
	}

}
