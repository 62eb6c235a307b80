/*
 * Implements LuceneSynchronizer with no coordination at all: every token request, release and
 * close returns at once without throwing, and the state never changes.
 */
package de.dfki.catwiesel.index;

import de.dfki.catwiesel.index.lucene.LuceneSynchronizer;
import de.dfki.catwiesel.index.lucene.Request;

/**
 * 
 * Dummy synchronizer, which does not provide any functionality.
 * 
 */
public class DummySynchronizer implements LuceneSynchronizer {

	@Override
	public void getReaderToken(final Request r) throws IndexSynchronizationException {
	}

	@Override
	public void getWriterToken(final Request r) throws IndexSynchronizationException {
	}

	@Override
	public void releaseModifyingReaderAndGetPrioritizedWriterToken() throws IndexSynchronizationException {
	}

	@Override
	public void releasePrioritizedWriterToken() throws IndexSynchronizationException {
	}

	@Override
	public void releaseIndexReaderOrSearcherToken() throws IndexSynchronizationException {
	}

	@Override
	public void releaseIndexWriterToken() throws IndexSynchronizationException {
	}

	@Override
	public void close() throws IndexSynchronizationException {
	}

	@Override
	public void clearAllRequestsOfCurrentThread() {
	}

	/**
	 * Always true, so any caller waiting for the synchronizer to become idle proceeds immediately.
	 */
	@Override
	public boolean isIdle() {
		return true;
	}

	@Override
	public String getCurrentState() {
		// A fixed message stands in for a state report, since no requests are tracked.
		return "Sorry! Dummy synchronizer has no state information available";
	}
}
