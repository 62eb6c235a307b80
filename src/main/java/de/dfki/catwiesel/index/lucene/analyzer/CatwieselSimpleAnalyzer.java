package de.dfki.catwiesel.index.lucene.analyzer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;

/**
 * Simple Lucene analyzer that splits text into alphanumeric tokens,
 * puts them into lower case and removes the stopwords given to the
 * constructor (none for the default constructor).
 *
 */
public class CatwieselSimpleAnalyzer extends Analyzer {
	
	/**
	 * The current set of stopwords
	 */
	private Set<String> m_stopWordSet;
	
	/**
	 * Creates a new instance of this Analyzer with no stopword filtering
	 */
	public CatwieselSimpleAnalyzer()
	{
		m_stopWordSet = new HashSet<String>();
	}
	
	/**
	 * Creates a new instance of this Analyzer with the stopwords given in the 
	 * supplied file
	 */
	public CatwieselSimpleAnalyzer(File stopwords) throws IOException
	{
		m_stopWordSet = WordlistLoader.getWordSet(stopwords);
	}
	
	/**
	 * Creates a new instance of this Analyzer with the stopwords given in the 
	 * supplied reader.
	 */
	public CatwieselSimpleAnalyzer(Reader stopwords) throws IOException
	{
		m_stopWordSet = WordlistLoader.getWordSet(stopwords);
	}
	
	/**
	 * Creates a new instance of this Analyzer with the supplied stopwords
	 */
	public CatwieselSimpleAnalyzer(Set stopWords)
	{
		m_stopWordSet = stopWords;
	}
	
	/**
	 * Creates a new instance of this Analyzer with the supplied stopwords
	 */
	public CatwieselSimpleAnalyzer(String[] stopWords)
	{
		m_stopWordSet = StopFilter.makeStopSet(stopWords);
	}
	
	/**
	 * Puts all characters into lower case and removes any stopwords that were
	 * passed to the constructor.
	 * @param	fieldName		is ignored
	 * @param	reader			the reader to analyze
	 * @return					a simple token stream containing no stop words 
	 *							and only lowercase words
	 */
	public TokenStream tokenStream(String fieldName, Reader reader)
	{
		// instantiate the tokenstream, based on the tokenizing class given
		TokenStream result = new CatwieselSimpleTokenizer(reader);
		// now do the lowercase filter and then remove all stopwords, if any
		// have been given
		result = new LowerCaseFilter(result);
		result = new StopFilter(result, m_stopWordSet);
		
		return result;
	}
}
