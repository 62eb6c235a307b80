package de.dfki.catwiesel;

import de.dfki.catwiesel.util.RatedDocument;
import de.dfki.catwiesel.util.ResultList;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for looking at intermediate results while testing or debugging.
 */
public class TestUtils {

	/**
	 * Logs a title and then each document of a result list with its rating, if the logger
	 * logs the given level.
	 * 
	 * @param resultList the results to log
	 * @param title the title to log first
	 * @param logger the logger to log to
	 * @param level the level to log at
	 */
	public static void printResult(ResultList resultList, String title, Logger logger, Level level) {
		if (!logger.isLoggable(level)) {
			return;
		}
		logger.log(level, title + " (" + resultList.size() + " results)");
		for (int i = 0; i < resultList.size(); i++) {
			RatedDocument ratedDocument = resultList.getDocument(i);
			logger.log(level, i + ": " + ratedDocument.getDocument().getURI() + " rating " + ratedDocument.getRating());
		}
	}
}
