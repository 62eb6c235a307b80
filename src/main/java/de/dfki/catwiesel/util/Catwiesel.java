package de.dfki.catwiesel.util;

import de.dfki.catwiesel.synchronizer.importer.ImporterException;
import de.dfki.inquisition.collections.ConfigurationException;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.logging.Logger;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * Class providing some static methods and constants to be used by Catwiesel, and providing access to the configuration object of Catwiesel
 * 
 */
public class Catwiesel {

	/**
	 * Placeholder root that deliberately names no real node. Code comparing against it by string
	 * and code comparing by URI must use these two constants so the two forms stay equal.
	 */
	public static final String VIRTUAL_ROOT_STRING = "virtual:nonexistentRootNode";

	public static final URI VIRTUAL_ROOT_URI = new URIImpl(VIRTUAL_ROOT_STRING);

    public static final String CATWIESEL_CONFIGURATION_FILENAME_KEY = "de.dfki.catwiesel.configurationFile";
    public static final String CATWIESEL_CONFIGURATION_DEFAULT_FILENAME = "config/catwiesel.conf";

	public static final Logger m_logger = Logger.getLogger(Catwiesel.class.getPackage().getName());

	/**
	 * Return the logger named after the package of this class
	 * @return the logger named after the package of this class
	 */
	public static Logger getLogger() {
		return m_logger;
	}
	
	/**
	 * Sets the base directory for Catwiesel
	 * @param newBaseDirectory the new base directory for Catwiesel
	 */
	public static void setCatwieselBaseDirectory(String newBaseDirectory) {
	    FileHandling.setBaseDirectory(newBaseDirectory);
	}
	
    /**
     * Rereads the logging properties, adding system properties if specified
     * 
     */
	public static void enableAdjustableLogging() {
	    LoggingReconfigurator.rereadLoggingPropertiesAndAddSystemPropertiesIfSpecified();
	}

	/**
	 * Builds a fresh configuration on every call by reading from disk. The file name comes from
	 * the system property named by CATWIESEL_CONFIGURATION_FILENAME_KEY, or the default relative
	 * path. It is resolved through FileHandling.getNormalizedPath.
	 */
	public static final MultiValueConfiguration getConfiguration () throws IOException, ConfigurationException {
		String configurationFilename = System.getProperty(CATWIESEL_CONFIGURATION_FILENAME_KEY, CATWIESEL_CONFIGURATION_DEFAULT_FILENAME);
		MultiValueConfiguration toReturn = new MultiValueConfiguration();
        toReturn.loadFromFile(FileHandling.getNormalizedPath(configurationFilename));
        // Must run after loadFromFile so that a system property wins over a value from the file.
        ConfigurationManager.overwriteWithSystemProperties(toReturn); // allow overriding values by system properties
        return toReturn;
	}

    /**
     * Returns a human readable URI from a URI (if it is a file URI with an unicode path this would be a way to receive that
     * @param sourceUri the uri to convert
     * @return the part of the uri making up the path and thus referencing the actual source
     */
    public static String getHumanReadableSourceString(URI sourceUri) {
        String toReturn = "";
        // A string that is not a valid java.net.URI makes create throw IllegalArgumentException.
        java.net.URI newSourceUri = java.net.URI.create(sourceUri.toString());
        String schema = newSourceUri.getScheme();
        if ("file".equals(schema)) {
            // we do not want to have %20 etc inside our uri if we work with file uris
            toReturn = new File(newSourceUri).getAbsolutePath();
        } else {
            // we build up a uri as the naive one would do it
            String authority = newSourceUri.getAuthority();
            if (authority != null) {
                toReturn += authority;
            }
            String path = newSourceUri.getPath();
            if (path != null) {
                toReturn += path;
            }
            String query = newSourceUri.getQuery();
            if (query != null) {
                toReturn += "?" + query;
            }
            String fragment = newSourceUri.getFragment();
            if (fragment != null) {
                toReturn += "#" + fragment;
            }
        }
        return toReturn;
    }
    

    public static URI createUriFromBaseUriString(String baseUriString, String addOn) {
        URI toReturn = null;
    
        java.net.URI baseUri = java.net.URI.create(baseUriString);
        String scheme = baseUri.getScheme();
        if (scheme == null) {
            // TODO use logger
            throw new IllegalArgumentException("Base URI " + baseUri + "' did not contain a scheme or fragment part");
        }
        String authority = baseUri.getAuthority();
        if (authority == null) {
            // TODO use logger
            throw new IllegalArgumentException("Base URI " + baseUri + "' did not contain an authority");
        }
        String path = baseUri.getPath();
        if (path == null) {
            path = "";
        }
        String query = baseUri.getQuery();
        String fragment = baseUri.getFragment();
        if (query != null || fragment != null) {
            // TODO use logger
            throw new IllegalArgumentException("Base URI '" + baseUri + "' did contain a query or fragment part");
        }
        
        try {
            java.net.URI newUri = new java.net.URI(scheme, authority, path + "/" + addOn, null, null);
            toReturn = new URIImpl(newUri.toString());
        } catch (URISyntaxException e) {
            // TODO use logger
            throw new IllegalArgumentException("Base URI '" + baseUri + "' has illegal syntax");
        }
        
        return toReturn;
    }
    
    
    /**
     * Parses various attributes and translates them into native java attributes for ease of later use 
     * e.g. dates become java Date objects
     * If it is a date, then the string is parsed and returned as a Date typed object
     */
    public static Object createAttributeValuesFromString(URI attribute, String stringValue) throws ImporterException {
        Object toReturn = null;
        if (MetaData.isRepresentingADateObject(attribute)) {
            // special handling of dates
            Date date = DateParser.parseDateString(stringValue);
            if (date == null) {
            	getLogger().warning("Could not parse date attribute value '" + stringValue + "' of attribute " + attribute);
            	throw new ImporterException("Could not parse date attribute value '" + stringValue + "' of attribute " + attribute);
            } else {
                toReturn = date;
            }
        } else {
            toReturn = stringValue;
        }
        return toReturn;
    }
}
