/*
 * Turns a term-to-count map into an old-style Lucene token stream that emits each term as many
 * times in a row as its count. Terms come out in the map's iteration order, and next returns null
 * after the last one.
 */
package de.dfki.catwiesel.index.lucene;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class TermVectorTokenStream extends TokenStream
{

    private Iterator<Map.Entry<String, Integer>> m_iterator;

    /**
     * Tokens already emitted for the current term.
     */
    private int m_currentFreq;

    /**
     * Target count for the current term. For an entry "a"=2, next returns "a", "a", and then moves
     * on.
     */
    private int m_currentMaxFreq;

    private String m_currentString;

    private static Logger m_logger = Logger.getLogger( TermVectorTokenStream.class.getName() );

    public static Logger getLogger()
    {
        return m_logger;
    }

    public TermVectorTokenStream( Map< String, Integer > termFrequencies )
    {
        m_iterator = termFrequencies.entrySet().iterator();
        if( m_iterator.hasNext() )
        {
            setNextTerm();
        }
        else
        {
            // With an empty map, the first next call finds 0 < 0 false and no further entry, so it
            // returns null at once.
            m_currentMaxFreq = 0;
        }
    }

    public Token next() throws IOException
    {
        if( m_currentFreq < m_currentMaxFreq ) { /* nothing to do, same term */
        }
        else
        {
            if( m_iterator.hasNext() )
            {
                setNextTerm();
            }
            else
            { /* no more input */
                return null;
            }
        }

        m_currentFreq++;
        getLogger().finest( "Added token containing " + m_currentString );
        // Offsets are both zero, so the tokens carry no position in any source text.
        Token toReturn = new Token( 0, 0 );
        toReturn.setTermBuffer( m_currentString );
        return toReturn;
    }

    private void setNextTerm()
    {
        Map.Entry<String, Integer> entry = m_iterator.next();

        m_currentString = entry.getKey();
        m_currentMaxFreq = entry.getValue().intValue();
        // Resetting the counter here lets the increment in next count the new term from zero.
        m_currentFreq = 0;
    }
}
