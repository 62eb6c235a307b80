package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.inquisition.collections.ConfigurationException;

import java.util.Map;

import org.ontoware.rdf2go.model.node.URI;

/**
 * The Importer interface is used by objects responsible for importing objects
 * into the index. An Importer is supposed to process one (possibly complex)
 * object that is to appear in the index. It creates EnhancedRawData objects
 * (with URIs obtained through the ImporterHelper) and shifts them to the
 * ImporterInputQueue, that will hand them to the Importer registered for
 * their import type.
 * 
 * Every Importer is registered at the ImporterInputQueue by calling
 * {@link ImporterInputQueue#addImporter(String, Importer)}.
 */
public interface Importer {

	/**
	 * Processes a single EnhancedRawData Object. Pre-processing such as
	 * creating an EnhancedRawData object from a file shall have taken
	 * place before calling this method.
	 * 
	 * @param enhancedRawData
	 *            The one {@link EnhancedRawData} that is to be processed by the
	 *            Importer.
	 * @return If the Importer has processed the enhancedRawData, it returns
	 *         <code>true</code>. If the Importer has not processed
	 *         enhancedRawData, it returns <code>false</code>.
	 * @throws FatalImporterException
	 *             if a fatal error occurred that requires a stop of import.
	 * @throws ImporterException 
	 *             if the process has to be stopped
	 */
	public boolean process(EnhancedRawData enhancedRawData)
			throws FatalImporterException, ImporterException;


	/**
	 * This triggers the Importer start import from the source given by the
	 * importConfiguration. 
	 * 
	 * @param importConfiguration The configuration to be used when reading
	 *                            the resource the Importer.
	 */
	public URI startImport(ImportConfiguration importConfiguration)
			throws ImporterException, ConfigurationException;


	/**
	 * Returns an Map with all configurations that the importer supports. The
	 * importType is mapped to a configuration describing the importType. If a
	 * importType within this map is used by the import process, the attributes
	 * given in the configuration are expected by the startImport method.
	 * 
	 * @return a Map.
	 */
	public Map<String, ImportConfiguration> getImportCapabilities();

	/**
	 * Convenience method, it returns a ImportConfiguration for
	 * a requested import type.
	 * @param importType
	 * @return the ImportConfiguration for the import type
	 */
	public ImportConfiguration getImportCapabilities(String importType);


	/**
	 * Requests a stop of the current import performed by the given Thread.
	 * The internal mechanisms for doing so are entirely up to the Importer's
	 * implementation-logic.
	 * 
	 * @param threadToStop	The Thread performing the import that shall stop.
	 */
	public void stopImport(Thread threadToStop);
	/**
	 * Removes a stop request for the given {@link Thread}, which allows new
	 * imports using the same {@link Thread}.
	 * 
	 * @param threadThatStopsImport {@link Thread} to be removed
	 */
	public void reset(Thread threadThatStopsImport);
}
