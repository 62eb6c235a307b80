package de.dfki.catwiesel.index.lucene;

/**
 * Describes one index access request: read or write, whether it modifies the index, and the thread
 * it belongs to. Fields are set only in the constructor.
 */
public class Request {
    
    /**
     * Request for either reading or writing the index.
     */
    private boolean m_isWriteRequest;
    
    /**
     * Iff m_isWriteRequest == FALSE, then
     * this says if the request needs to write 
     * the index.
     */
    private boolean m_isModifying;
    
    /**
     * The requesting thread.
     */
    private Thread m_requestingThread;
    
    /**
     * New Request object. Private! To create a new instance
     * use one of the static creation methods.
     * 
     * @param isWriteRequest
     * @param isModifying
     * @param requestingThread
     */
    private Request(boolean isWriteRequest, boolean isModifying, Thread requestingThread) {
        m_isWriteRequest = isWriteRequest;
        m_isModifying = isModifying;
        m_requestingThread = requestingThread;
    }
    
    
    /**
     * Create a new write access request. Those requests will
     * always write the index, so it needs no such parameter
     * as "isModifying", which is only needed for read access requests.
     * 
     * @param requester
     */
    public static Request createWriteRequest(Thread requester) {
        // Write requests are always modifying, so isModifying is true for them.
        return new Request(true, true, requester);
    }
    
    /**
     * Create a new read access request. 
     * 
     * @param requester
     * @param needsWriting
     */
    public static Request createReadRequest(Thread requester, boolean needsWriting) {
        // needsWriting marks a read request that will later write the index.
        return new Request(false, needsWriting, requester);
    }
    
    
    public boolean isWriteRequest() {
        return m_isWriteRequest;
    }
    
    /**
     *  <br>TRUE:  Means this request will write the index.
     *  <br>FALSE: Means this request does not write the index.
     */
    public boolean isModifying() {
        return m_isModifying;
    }
    
    
    public Thread getRequester()
    {
        return m_requestingThread;
    }
    
    
    @Override
    public String toString() {
        // e.g. "'modifying read request' for thread Thread[main,5,main]".
        String type = (m_isWriteRequest) ? "write" : "read";
        String modifyPrefix = (m_isModifying) ? "modifying " : "";
        return "'" + modifyPrefix + type + " request' for thread " + m_requestingThread;
    }
}
