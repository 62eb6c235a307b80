package de.dfki.catwiesel.index.lucene;

import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.util.FileHandling;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;

/**
 * Creates Lucene analyzers by class name, with a stop word file where one is configured.
 */
public class LuceneAnalyzerFactory {

	private static Logger m_logger = Logger.getLogger(LuceneAnalyzerFactory.class.getName());

	/**
	 * Creates an analyzer through its constructor taking a stop word file, or its constructor
	 * without arguments when no stop word file is given.
	 * 
	 * @param className the class of the analyzer
	 * @param stopWordFileName the stop word file (resolved against the base directory), or null
	 * @return the new analyzer
	 * @throws IndexManagerException if the analyzer cannot be created
	 */
	public Analyzer createAnalyzer(String className, String stopWordFileName) {
		try {
			Class<?> analyzerClass = Class.forName(className);
			if (stopWordFileName == null) {
				return (Analyzer) analyzerClass.getConstructor().newInstance();
			}
			File stopWordFile = new File(FileHandling.getNormalizedPath(stopWordFileName));
			return (Analyzer) analyzerClass.getConstructor(File.class).newInstance(stopWordFile);
		} catch (Exception e) {
			m_logger.log(Level.SEVERE, "Could not create analyzer " + className, e);
			throw new IndexManagerException("Could not create analyzer " + className, e);
		}
	}
}
