package de.dfki.catwiesel.index.lucene;

import de.dfki.catwiesel.index.IndexSynchronizationException;

/**
 * Access tokens are granted per request and released per calling thread. Every get must therefore
 * be followed by the matching release from the same thread. A modifying reader moves to a writer
 * token through releaseModifyingReaderAndGetPrioritizedWriterToken instead of releasing and
 * requesting anew.
 */
public interface LuceneSynchronizer
{
    /**
     * asks for a reader token for the given request.
     */
    void getReaderToken(Request request) throws IndexSynchronizationException;

    /**
     * asks for a writer token for the given request.
     */
    void getWriterToken(Request request) throws IndexSynchronizationException;

    /**
     * releases the modifying reader token of the current thread and asks for a prioritized writer token.
     */
    void releaseModifyingReaderAndGetPrioritizedWriterToken() throws IndexSynchronizationException;

    /**
     * releases the prioritized writer token of the current thread.
     */
    void releasePrioritizedWriterToken() throws IndexSynchronizationException;

    /**
     * releases the reader or searcher token of the current thread.
     */
    void releaseIndexReaderOrSearcherToken() throws IndexSynchronizationException;

    /**
     * releases the writer token of the current thread.
     */
    void releaseIndexWriterToken() throws IndexSynchronizationException;

    /**
     * shuts down the LuceneSynchronizer and frees any acquired resources. after the call to this method, there can be no more
     * requests for read or write tokens again
     */
    void close() throws IndexSynchronizationException;

    /**
     * for debugging and error recovery mostly: release all locks from current thread. subsequent calls to the get-methods
     * can give unexpected results.
     */
    void clearAllRequestsOfCurrentThread() throws IndexSynchronizationException;
    
    boolean isIdle();
    
    String getCurrentState();

}
