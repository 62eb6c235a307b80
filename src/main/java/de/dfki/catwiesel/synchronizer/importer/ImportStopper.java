/*
 * A single callback through which a running import is asked to stop.
 */
package de.dfki.catwiesel.synchronizer.importer;

public interface ImportStopper {

	public void stopImport();
}
