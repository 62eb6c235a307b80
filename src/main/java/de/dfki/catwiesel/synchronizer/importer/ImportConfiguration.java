package de.dfki.catwiesel.synchronizer.importer;

import de.dfki.inquisition.collections.MultiValueConfiguration;

/**
 * This is a special Configuration class (a MultiValueConfiguration class) tailored
 * for the purpose of importing files (or rather data represented by EnhancedRawData). 
 * An ImportConfiguration object encapsulates all parameters required to import a single
 * resource (i.e. a single object unit). The configuration must use well known keys
 * known on the one hand by the GUI and on the other hand by the importer. Besides
 * any arbitrary keys may be added "on the fly".
 */
public class ImportConfiguration extends MultiValueConfiguration {

	/**
	 * Keep this value stable: it identifies the serialized form of the class.
	 */
	private static final long serialVersionUID = -2606161804672919626L;

	/**
	 * The type of data that is subject to import (i.e. the type of data that
	 * the ImportConfiguration is going to import. This {@link String}	value
	 * shall be used to find the right importer to handle the import.
	 */
	private String m_importType;
	
	/**
	 * Key used to access the URI of the node among the previously imported nodes,
	 * which shall serve as the parent node of the data subject to import.
	 */ 
	public static final String PARENT_URI_KEY = "parentUri";
	
	/**
	 * Key to access the attribute serving as the source of the object the
	 * configuration holds. The type of data this source refers about depends
	 * completely on the importer used for import.
	 */
	public static final String SOURCE_KEY = "source";
	/**
	 * In capability maps each key maps to a human-readable description of its expected value, not
	 * to a real value.
	 */
	public static final String ADDITIONAL_FIX_ATTRIBUTE = "additionalFixAttribute";

	/**
	 * This constructor creates an empty object ready for receiving the
	 * values specific for the importer type given.
	 * 
	 * @param importType The import type this configuration is meant for.
	 */
	public ImportConfiguration(String importType) {
		m_importType = importType;
	}

	public String getImportType() {
		return m_importType;
	}

    /**
     * Call this on every capability configuration that accepts fixed attributes, so the key
     * appears with its description.
     */
    public void addDefaultImportAttributes() {
        add(ImportConfiguration.ADDITIONAL_FIX_ATTRIBUTE, "A fix meta " +
        		"attribute key to add to each imported document. The value " +
        		"is expected to represent a configuration containing one " +
        		"or more plain key-value-pairs");
    }

}
