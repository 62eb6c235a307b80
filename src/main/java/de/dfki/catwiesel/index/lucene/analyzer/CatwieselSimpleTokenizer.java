package de.dfki.catwiesel.index.lucene.analyzer;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * A very simple tokenizer that splits on any non-alphanumeric character.
 * Unlike the LetterTokenizer, digits also belong to words.
 *
 */
public class CatwieselSimpleTokenizer extends CharTokenizer
{
	
	/**
	 * Initialises a new CatwieselSimpleTokenizer
	 * @param	input			the input reader that will be tokenized
	 */
	public CatwieselSimpleTokenizer(Reader input)
	{
		super(input);
	}
	
	/**
	 * Reports all alphanumeric characters as belonging to words 
	 */
	protected boolean isTokenChar(char c)
	{
		return Character.isLetterOrDigit(c);
	}
}
