package de.dfki.catwiesel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Copies settings from system properties to logging configuration file. Filters through all system properties and extracts relevant
 * logging properties. If file path is set for <code>FileHandler.pattern</code>, it is normalized.<br>
 * <br>
 * If you specify a class in "java.util.logging.config.class", this class does nothing.
 */
public class LoggingReconfigurator {
    /**
     * Only the key name is compared; when the key is present, its value is never read.
     */
    public final static String LOGGING_CONFIGURATION_CLASS = "java.util.logging.config.class";

    public final static String LOGGING_CONFIGURATION_FILE = "java.util.logging.config.file";

    public final static String LOGGING_OUTPUT_FILE = "java.util.logging.FileHandler.pattern";

    /**
     * Interprets system properties as logging properties and reconfigures the logging system accordingly. System properties that start
     * with <code>java.util.logging</code> or end with <code>.level</code> are taken into account.<br>
     * <br>
     * If you specify a class in "java.util.logging.config.class", this method does nothing.
     */
    public static void rereadLoggingPropertiesAndAddSystemPropertiesIfSpecified() {
        String loggingConfigurationFileName;
        Properties systemProperties;
        Properties loggingPropertiesLoadedFromFile;
        Iterator<Object> setIterator;
        File loggingConfigurationFile;
        systemProperties = System.getProperties();
        // A configuration class replaces LogManager's file-based setup, so rereading a file here
        // would overwrite what that class configured.
        if (systemProperties.get(LOGGING_CONFIGURATION_CLASS) != null) {
            // a configuration class is specified in properties, leave logging as it is
            return;
        } else {
            // logging configuration class is not in system properties
            loggingConfigurationFileName = (String) systemProperties.get(LOGGING_CONFIGURATION_FILE);
            if (loggingConfigurationFileName == null) {
                // Falls back to the JRE default file under java.home, the same file LogManager
                // reads when no file is named.
                loggingConfigurationFileName = getDefaultLoggingConfigurationFileName();
                if (loggingConfigurationFileName == null) {
                    return;
                }
            }
        }
        // normalize path
        loggingConfigurationFileName = FileHandling.getNormalizedPath(loggingConfigurationFileName);
        loggingConfigurationFile = new File(loggingConfigurationFileName);
        // load logging properties from file
        loggingPropertiesLoadedFromFile = new Properties();
        try (FileInputStream input = new FileInputStream(loggingConfigurationFile)) {
            // Any failure to read the file ends the method with the current logging untouched;
            // system properties are then not applied either.
            loggingPropertiesLoadedFromFile.load(input);
        } catch (Exception e) {
            return;
        }
        if (loggingPropertiesLoadedFromFile.containsKey(LOGGING_OUTPUT_FILE)) {
            // output file name is present, grab and repair
            String givenDirectory = loggingPropertiesLoadedFromFile.getProperty(LOGGING_OUTPUT_FILE);
            // The handler's output pattern is passed through the same normalization as the
            // configuration file path before LogManager sees it.
            loggingPropertiesLoadedFromFile.setProperty(LOGGING_OUTPUT_FILE, FileHandling.getNormalizedPath(givenDirectory));
        }
        setIterator = systemProperties.keySet().iterator();
        // set system properties as well
        while (setIterator.hasNext()) {
            String currentProperty = (String) setIterator.next();
            // Put after loading, so system properties override keys of the same name from the
            // file, the config.file key itself included.
            if (currentProperty.startsWith("java.util.logging")) {
                // it is a logging property
                loggingPropertiesLoadedFromFile.put(currentProperty, systemProperties.get(currentProperty));
            }
            // Only values that Level.parse accepts are copied, so unrelated system properties
            // ending in ".level" stay out. A key matching both checks is put twice with the same
            // value.
            if (currentProperty.endsWith(".level")) {
                // it might be a level specification for a class' logging
                String levelValue = (String) systemProperties.get(currentProperty);
                try {
                    // see if it can be parsed
                    Level.parse(levelValue);
                    // it can be parsed, so add it
                    loggingPropertiesLoadedFromFile.put(currentProperty, systemProperties.get(currentProperty));
                } catch (IllegalArgumentException e) {
                    // the property does not represent a level
                }
            }
        }
        // LogManager.readConfiguration only takes a stream, so the merged properties are written
        // to memory first. Reading resets existing handlers and levels before the new ones are
        // applied.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            // store properties to byte array
            loggingPropertiesLoadedFromFile.store(byteStream, null);
            byte[] propertiesByteArray = byteStream.toByteArray();
            // give logging properties back to log manager
            LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(propertiesByteArray));
        } catch (IOException e) {
            // logging configuration stays unchanged
        }
    }

    /**
     * @return the path to the logging configuration in the conf directory of the Java home, or null if the Java home is not set
     */
    private static String getDefaultLoggingConfigurationFileName() {
        String userHomeDirectory;
        String toReturn = null;
        // Java home directory
        userHomeDirectory = System.getProperty("java.home");
        // Null only when java.home is unset; whether the file exists is settled by the caller's
        // load attempt.
        if (userHomeDirectory != null) {
            // Java home plus standard logging file (in conf/ since Java 9)
            toReturn = userHomeDirectory + "/" + "conf/logging.properties";
        }
        return toReturn;
    }
}
