package de.dfki.catwiesel.synchronizer;

import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;

/**
 * Receives change notifications for elements, each identified by a plain source string, and passes
 * them on to the persistent store. Every notification reports failure as a SynchronizerException.
 */
public interface DataSynchronizationManager {
	
	/**
	 * Tell the persistent store, that an element was deleted
	 * 
	 * @param source
	 * 
	 * @throws SynchronizerException
	 */
	public void elementDeleted(String source) throws SynchronizerException;
	
	/**
	 * Tell the persistent store, that an element was changed TODO we're right
	 * now a bit vague about the import/configuration/source thing...
	 * 
	 * @param source
	 * @param importConfiguration
	 * @throws SynchronizerException
	 */
	public void elementChanged(String source, ImportConfiguration importConfiguration) throws SynchronizerException;
	
	/**
	 * Tell the persistent store, that an element was moved. We do allow
	 * renaming here.
	 * 
	 * @param oldParentSource
	 * @param oldSource
	 * @param newParentSource
	 * @param newSource
	 * @throws SynchronizerException
	 */
	public void elementMoved(String oldParentSource, String oldSource, String newParentSource, String newSource)
			throws SynchronizerException;
	
	/**
	 * Tell the persistent store, that an element was created.
	 * 
	 * @param importConfiguration
	 * 
	 * @throws SynchronizerException
	 */
	public void newElement(ImportConfiguration importConfiguration) throws SynchronizerException;
	
}
