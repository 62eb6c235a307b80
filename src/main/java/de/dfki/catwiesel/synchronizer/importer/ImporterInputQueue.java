package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.inquisition.collections.ConfigurationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;

/**
 * The ImporterInputQueue class dispatches EnhancedRawData objects to the
 * registered Importers. System-wide only one instance of the class will
 * exist. Thus it is implemented as a singleton. The Importer that will perform
 * the actual Import is chosen based on the importType of the EnhancedRawData
 * object.
 */
public class ImporterInputQueue {

	private Map<String, Importer> m_importers = new HashMap<String, Importer>();
	private ImporterHelper m_importerHelper;
	/**
	 * Created lazily by getInstance from the static importerHelper. destroy() clears it; the
	 * helper stays set.
	 */
	private static ImporterInputQueue instance;
	private static ImporterHelper importerHelper;
	private static Logger m_logger = Logger.getLogger(ImporterInputQueue.class.getName());


	/**
	 * Constructs the singleton ImporterInputQueue object
	 * 
	 * @param importerHelper
	 *            for benefit of ImporterHelper operations provided
	 */
	private ImporterInputQueue(ImporterHelper importerHelper) {

		this.m_importerHelper = importerHelper;
	}


	/**
	 * @return The one and only instance of the class ImporterInputQueue or created
	 *         a new one, if none has been already instantiated.
	 */
	public static synchronized ImporterInputQueue getInstance() {

		if (ImporterInputQueue.instance == null) {
			// setImporterHelper must run before the first getInstance. A helper set later only
			// reaches an instance created after destroy().
			if (ImporterInputQueue.importerHelper == null) {
				m_logger.severe("ImporterHelper is not set!");
				throw new IllegalStateException("ImporterHelper is not set!");
			}
			ImporterInputQueue.instance = new ImporterInputQueue(importerHelper);
		} 
		return ImporterInputQueue.instance;
		
	}

	/**
	 * Sets the ImporterHelper object for for benefit of ImporterHelper operations provided
	 * 
	 * @param importerHelper
	 *            the ImporterHelper object
	 */
	public static void setImporterHelper(ImporterHelper importerHelper) {
		
		ImporterInputQueue.importerHelper = importerHelper;
	}
	
	/**
	 * Adds an {@link Importer} to the hash. From this time on this
	 * {@link Importer} will handle the given import type.
	 * 
	 * @param importType the import type handled by the importer
	 * @param importer
	 * 
	 */
	public void addImporter(String importType, Importer importer) {
		getLogger().finest("adding Importer " + importer.getClass() + " for import type " + importType);
		// One importer per type: registering a type again replaces the previous importer.
		m_importers.put(importType, importer);
	}
	
	public URI startImport(ImportConfiguration importConfiguration) throws FatalImporterException, ImporterException, ConfigurationException {
		Importer importer = m_importers.get(importConfiguration.getImportType());
		// Clears stop requests for the calling thread on every importer. Without this, a stop from
		// an earlier import on this thread would end the new one at once.
		resetImporters();
		
		if (importer != null) {
			URI returned = importer.startImport(importConfiguration);
			if (returned != null) {
				// The URI counter is persisted only after an import that returns a URI.
				m_importerHelper.saveMaxURINumber();
				return returned;
			} else {
				return null;
			}
		} else {
			getLogger().warning("No importer for import type '" + importConfiguration.getImportType() + "'.");
			throw new ImporterException("No importer for import type '" + importConfiguration.getImportType() + "'.");
		}
	}

	/**
	 * Stops the current import {@link Importer}s by calling their method
	 * stopImport() for the given {@link Thread}.
	 * 
	 * @param threadThatStopsImport
	 */
	public void stopImport(Thread threadThatStopsImport) {
		// A stop is sent to every importer, because one import can pass through several importers
		// on the same thread.
		Iterator<Importer> iterator = m_importers.values().iterator();		
		while (iterator.hasNext()) {
			Importer importer = iterator.next();
			importer.stopImport(threadThatStopsImport);
		}
		
	}
	
	/**
	 * Resets every {@link Importer} to run with the calling {@link Thread},
	 * even if a stop was requested.
	 */
	public void resetImporters() {
		Iterator<Importer> iterator = m_importers.values().iterator();		
		while (iterator.hasNext()) {
			Importer importer = iterator.next();
			importer.reset(Thread.currentThread());
		}
	}


	/**
	 * Hands an EnhancedRawData object to the right Importer, which performs
	 * the import. If there is no Importer, the data will not be indexed and
	 * a message is logged.
	 * 
	 * @param data Holds the EnhancedRawData to be processed
	 */
	public void process(EnhancedRawData data) throws FatalImporterException {
		Importer importer = m_importers.get(data.getImportType());

		if (importer != null) {
				try {
					// An ImporterException from one item is logged and swallowed, so sibling items
					// keep importing. A FatalImporterException propagates to the caller.
					if (importer.process(data) == false) {
					
						// importer did not process data 
						getLogger().warning("Could not import file '" + data.getSource() + "'. Will proceed.");
					}
				} catch (ImporterException e) {
					getLogger().warning("Caught exception from importer " + importer.getClass()
											.getName() + " while importing file '" + data.getSource() + "'. Will proceed.");
				}			
		} else {
			getLogger().info("No importer for import type '"
							+ data.getImportType()
							+ "'. '"
							+ data.getSource() + "' will not be indexed.");
		}
	}


	/**
	 * @return the import capabilities of all registered importers.
	 */
	public Map<String, ImportConfiguration> getImportCapabilities() {
		Map<String, ImportConfiguration> importCapabilities = new HashMap<String, ImportConfiguration>();
		Iterator<Importer> iterator = m_importers.values().iterator();
		
		while (iterator.hasNext()) {
			
			Importer importer = iterator.next();
			
			// If two importers list the same type, the last one iterated wins. HashMap iteration
			// order is unspecified.
			importCapabilities.putAll(importer.getImportCapabilities());
		}
		
		return importCapabilities;
	}


	/**
	 * Kills the instance of this class (to enable new instance creation)
	 */
	public static void destroy() {
		
		ImporterInputQueue.instance = null;
	}


	/**
	 * @return the Logger for this class.
	 */
	public static Logger getLogger() {
		return m_logger;
	}
}
