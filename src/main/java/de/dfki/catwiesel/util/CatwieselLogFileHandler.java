/*
 * A FileHandler whose log file pattern is adjusted before use. The constructors taking a pattern
 * pass it through FileHandling.getNormalizedPath, while the no-argument constructor, which
 * LogManager calls when the class is named in the logging properties, reads
 * java.util.logging.FileHandler.pattern and expands a leading %catwieselBaseDirectory.
 */
package de.dfki.catwiesel.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatwieselLogFileHandler extends FileHandler {
    
    private static final String FILE_HANDLER_PATTERN = "java.util.logging.FileHandler.pattern";

    public CatwieselLogFileHandler(String pattern, boolean append) throws IOException, SecurityException {
        super(FileHandling.getNormalizedPath(pattern), append);
    }

    public CatwieselLogFileHandler(String pattern, int limit, int count,    boolean append) throws IOException, SecurityException {
        super(FileHandling.getNormalizedPath(pattern), limit, count, append);
    }

    public CatwieselLogFileHandler(String pattern, int limit, int count) throws IOException, SecurityException {
        super(FileHandling.getNormalizedPath(pattern), limit, count);
    }

    public CatwieselLogFileHandler(String pattern) throws IOException, SecurityException {
        super(FileHandling.getNormalizedPath(pattern));
    }

    public CatwieselLogFileHandler() throws IOException, SecurityException {
        super(translateLogPattern(LogManager.getLogManager().getProperty(FILE_HANDLER_PATTERN)));
    }
    
    /**
     * Replaces %catwieselBaseDirectory only at the start of the pattern: base /opt/cw and
     * %catwieselBaseDirectory/logs/c%u.log give /opt/cw/logs/c%u.log, and other patterns are
     * returned unchanged. quoteReplacement stops $ or \ in the directory from being read as group
     * references.
     */
    private static String translateLogPattern(String pattern) {
        String toReturn = pattern;
        if (pattern == null) {
            // FileHandler's own default pattern
            return "%h/java%u.log";
        }
        
        String regularExpressionPatternFront = "%catwieselBaseDirectory(.*)";
        String catwieselBaseDirectory = FileHandling.getCatwieselBaseDirectory();
        
        Pattern patternFront = Pattern.compile(regularExpressionPatternFront);
        Matcher matcher = patternFront.matcher(pattern);
        if (matcher.matches()) {
            String replacementString = Matcher.quoteReplacement(catwieselBaseDirectory) + "$1";
            toReturn = matcher.replaceFirst(replacementString);
        }
        return toReturn;
    }
}
