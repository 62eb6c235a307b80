/*
 * Hands out Lucene readers, searchers and writers for one index directory through IndexAccessor,
 * with a matching release call for each. The directory comes from the required "directory"
 * configuration key. The constructor opens and immediately releases a reader, so an index that
 * cannot be opened fails at construction. In write-only mode a single writer is created on first
 * demand and reused by every getIndexWriter call, and releases are ignored until the mode is
 * switched off or close runs. Searchers are released by releasing their underlying reader.
 */
package de.dfki.catwiesel.index.lucene;

import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.index.IndexSynchronizationException;
import de.dfki.catwiesel.util.FileHandling;
import de.dfki.inquisition.collections.MultiValueConfiguration;
import de.dfki.inquisition.lucene.IndexAccessor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;

/**
 * Handles the access to the Lucene index, especially the writer.
 */
public class ReadWriteCoordinator 
{

    // --------------------------------------------------------------------------
    // public constants
    /**
     * key for a required property. has the directory in which the index shall be located
     */
    public static final String DIRECTORY_KEY = "directory";

    // --------------------------------------------------------------------------
    // private fields
    /**
     * The directory in which the index is located
     */
    private String m_indexDirectoryPath;

    /**
     * While true, releaseIndexWriter does nothing and getIndexWriter returns the shared m_writer.
     */
    private boolean m_writeonlyMode = false;

    /**
     * Non-null only after getIndexWriter has run in write-only mode, and cleared when that mode is
     * switched off.
     */
    private IndexWriter m_writer = null;

    // --------------------------------------------------------------------------
    // static logger

    private static Logger m_logger = Logger.getLogger( ReadWriteCoordinator.class.getName() );

    /**
     * statically get the logger 
     */
    public static Logger getLogger()
    {
        return m_logger;
    }

    /**
     * Constructor. Creates the interface to the index depending
     * on the given properties.
     * 
     * @param multiValueConfiguration The configuration of the coordinator.
     * @param analyzer 
     */
    public ReadWriteCoordinator(MultiValueConfiguration multiValueConfiguration, Analyzer analyzer) throws IndexSynchronizationException
    {
        String indexDirectoryAsString = multiValueConfiguration.getUniqueAsString( DIRECTORY_KEY );
        IndexReader temporaryReader = null;
        try
        {
            getLogger().info( "Will use '" + indexDirectoryAsString + "' as index directory" );
            m_indexDirectoryPath = FileHandling.getNormalizedPath( indexDirectoryAsString );
            temporaryReader = IndexAccessor.getFreshIndexReader( m_indexDirectoryPath, true );
        }
        catch (IOException e)
        {
            getLogger().log( Level.WARNING, "IOException when trying to open Lucene index", e );
            // The I/O failure is rethrown as the unchecked IndexManagerException, not as the
            // declared IndexSynchronizationException.
            throw new IndexManagerException( "IOException when trying to open Lucene index", e );
        }
        finally
        {
            // Runs even when opening failed, because releaseIndexReader ignores a null reader.
            releaseIndexReader( temporaryReader );
        }
    }

    public String getIndexDirectory()
    {
        return m_indexDirectoryPath;
    }

    public IndexReader getIndexReader() 
    {
        try
        {
            // Each reader obtained here must be handed back through releaseIndexReader or
            // releaseIndexSearcher.
            return IndexAccessor.getFreshIndexReader( m_indexDirectoryPath );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new IndexManagerException("Error while trying to get an index searcher" ,e);
        }
    }

    public void releaseIndexReader(IndexReader reader) 
    {
        if ( reader != null )
        {
            IndexAccessor.releaseIndexReader( reader );
        }
    }

    public IndexSearcher getIndexSearcher()
    {
        IndexReader reader = getIndexReader();
        // Every call wraps a fresh reader in a new IndexSearcher object, so two calls never return
        // the same instance.
        return new IndexSearcher( reader );
    }

    public void releaseIndexSearcher(IndexSearcher searcher)
    {
        if ( searcher != null )
        {
            // The searcher itself is not closed here; only its reader goes back to IndexAccessor.
            IndexReader reader = searcher.getIndexReader();
            IndexAccessor.releaseIndexReader( reader );
        }
    }

    public IndexWriter getIndexWriter( Analyzer analyzer )
    {
        try
        {
            IndexWriter writer;
            if ( m_writeonlyMode )
            {
                if ( m_writer == null )
                {
                    // The analyzer matters only on this first call. Later calls in write-only mode
                    // get the same writer whatever analyzer they pass.
                    writer = IndexAccessor.getIndexWriter( m_indexDirectoryPath, analyzer );
                    m_writer = writer;
                }
                else
                {
                    writer = m_writer;
                }

            }
            else
            {
                // Outside write-only mode, every call fetches a writer from IndexAccessor, and the
                // caller must release it.
                writer = IndexAccessor.getIndexWriter( m_indexDirectoryPath, analyzer );
            }
            return writer;
        }
        catch ( IOException e )
        {
            throw new IndexManagerException("Error while trying to get an index writer", e);
        }
    }


    public void releaseIndexWriter( IndexWriter writer )
    {
        // In write-only mode callers' releases are ignored, so the shared writer stays open for
        // the next caller.
        if ( ! m_writeonlyMode )
        {
            if ( writer != null )
            {
                IndexAccessor.releaseIndexWriter( writer );
            }
        }
    }

    public void close()
    {
        // releases the shared writer of write-only mode, if one is open
        setWriteonlyMode( false );
    }

    public void setWriteonlyMode( boolean yesOrNo )
    {
        // The flag must be cleared before releaseIndexWriter is called, because that method
        // releases only when write-only mode is off. Switching the mode on does not open a writer.
        m_writeonlyMode = yesOrNo;
        if ( ! yesOrNo && m_writer != null )
        {
            releaseIndexWriter( m_writer );
            // Cleared so that the next write-only session creates a new writer instead of reusing
            // the released one.
            m_writer = null;
        }
    }


}
