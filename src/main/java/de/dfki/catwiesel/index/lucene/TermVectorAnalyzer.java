/*
 * Supplies an analyzer whose token streams ignore the field name and the reader text and instead
 * replay a fixed term-to-count map.
 */
package de.dfki.catwiesel.index.lucene;

import java.io.Reader;
import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 *
 * Custom Analyzer which analyzes a given term vector.
 *
 */
public class TermVectorAnalyzer extends Analyzer {

  private HashMap<String, Integer> m_termFrequencies;

  public TermVectorAnalyzer(HashMap<String, Integer> termFrequencies) {
      m_termFrequencies = termFrequencies;
  }

  @Override
  public TokenStream tokenStream(String fieldName, Reader reader) {
      // Each call returns a new stream that walks the same map from its start.
      return new TermVectorTokenStream(m_termFrequencies);
  }
}
