/*
 * Applies synchronization events to a CatwieselDocumentStore. A changed element and a new element
 * are both handled by running the store's import with the given ImportConfiguration. A change
 * first looks up the stored document whose SOURCE attribute equals the given source, and does
 * nothing when none exists. Import failures of either kind are logged and rethrown as
 * SynchronizerException.
 */
package de.dfki.catwiesel.synchronizer;

import de.dfki.catwiesel.CatwieselDocumentStore;
import de.dfki.catwiesel.document.Document;
import de.dfki.catwiesel.synchronizer.importer.FatalImporterException;
import de.dfki.catwiesel.synchronizer.importer.ImportConfiguration;
import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.catwiesel.vocabulary.AttributeURIs;

import java.util.Set;
import java.util.logging.Logger;

public class DefaultSynchronizationManager implements DataSynchronizationManager {

	private CatwieselDocumentStore m_store;

	private static Logger m_logger = Logger.getLogger(DefaultSynchronizationManager.class.getName());
	
	/**
	 * @param store
	 */
	public DefaultSynchronizationManager(CatwieselDocumentStore store) {
		m_store = store;
	}

	@Override
	public void elementDeleted(String source) throws SynchronizerException {
		throw new UnsupportedOperationException("Sorry element movement is not yet implemented");
	}

	/**
	 * Returns the single document whose SOURCE attribute matches, or null when none does; more
	 * than one match raises SynchronizerException instead of picking one. Example: two stored
	 * documents with source "a.txt" make this throw, one makes it return that document.
	 */
	private Object getElementBySource(String source) throws SynchronizerException {
		Object toReturn = null;

		Set<Document> results = m_store.simpleSearch(AttributeURIs.SOURCE, source);

		if (results.size() == 0) {
			getLogger().warning("Could not find element for source '" + source + "'");
			return toReturn;
		} else if (results.size() > 1) {
			getLogger().warning("Found more than one element for source '" + source + "'");
			throw new SynchronizerException("Found more than one element for source '" + source + "'");
		} else {
			toReturn = results.iterator().next();
		}

		return toReturn;
	}

	@Override
	public void elementChanged(String source, ImportConfiguration importConfiguration) throws SynchronizerException {
		Object element = getElementBySource(source);

		// An unknown source means there is nothing to update, so the call returns quietly after
		// getElementBySource has already logged a warning.
		if (element == null) {
			return;
		}

		// TODO: probably force removal;
		
		try {
			// The found document is not passed on; the import configuration alone decides what
			// gets imported again.
			m_store.importData(importConfiguration);
		} catch (ImporterException e) {
			getLogger().warning("Error when trying to re-import source '" + source);
			throw new SynchronizerException("Error when trying to re-import source '" + source, e);
		} catch (FatalImporterException e) {
			getLogger().warning("Error when trying to re-import source '" + source);
			throw new SynchronizerException("Error when trying to re-import source '" + source, e);
		}
		
	}

	@Override
	public void elementMoved(String oldParentSource, String oldSource, String newParentSource, String newSource)
			throws SynchronizerException {
		throw new UnsupportedOperationException("Sorry element movement is not yet implemented");
	}

	@Override
	public void newElement(ImportConfiguration importConfiguration) throws SynchronizerException {
		try {
			m_store.importData(importConfiguration);
		} catch (ImporterException e) {
			getLogger().warning("Error when trying to import new document");
			throw new SynchronizerException("Error when trying to import new document");
		} catch (FatalImporterException e) {
			getLogger().warning("Error when trying to import new document");
			throw new SynchronizerException("Error when trying to import new document");
		}
	}
	
	/**
	 * @return the m_logger
	 */
	public static Logger getLogger() {
		return m_logger;
	}

}
