/*
 * Formats each log record as one line of thread id, time of day, short class name, method, level
 * and message, followed by the thrown exception and each of its causes with full stack traces.
 */
package de.dfki.catwiesel.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class CatwieselLogFormatter extends Formatter {
    
    /**
     * Reused for every record: format overwrites m_date and formats it with this single
     * SimpleDateFormat, so one instance must not format records concurrently.
     */
    Date m_date = new Date();
    SimpleDateFormat m_format = new SimpleDateFormat("HH:mm:ss.SSS");
    
    @Override
    public String format(LogRecord record) {
        // formatMessage applies the record's resource bundle and parameters; a result line looks
        // like Thread-1 14:03:07.250 Importer run INFO: started.
        String preformattedMessage = super.formatMessage(record);
        m_date.setTime(record.getMillis());
        Throwable throwable = record.getThrown();
        String throwableString = "";
        if (throwable != null) {
            throwableString = getContentOfThrowable(throwable, "");
            Throwable cause = throwable.getCause();
            // Each cause gets its own full trace under a Caused by prefix, with no elision of
            // frames shared with the enclosing exception.
            while (cause != null) {
                throwableString += getContentOfThrowable(cause, "Caused by ");
                cause = cause.getCause();
            }
        }
        return
            "Thread-" + record.getThreadID() + " " +
            m_format.format(m_date) + " " +
            shortifyClassname(record.getSourceClassName()) + " " +
            record.getSourceMethodName() + " " +
            record.getLevel() + ": " +
            preformattedMessage +
            "\n" +
            throwableString;
    }

    private String getContentOfThrowable(Throwable throwable, String prefix) {
        String toReturn = "";
        if (throwable != null) {
            toReturn = prefix;
            
            // A null message prints as nothing after the colon, and each stack frame follows on
            // its own line indented by two spaces.
            String message = throwable.getMessage() == null ? "" : throwable.getMessage();
            toReturn += throwable.getClass().getName() + ": " + message + "\n";
            Object[] stackTrace = throwable.getStackTrace();
            for (int i = 0; i < stackTrace.length; i++) {
                toReturn += "  " + stackTrace[i] + "\n";
            }
        }
        return toReturn;
    }
    
    /**
     * Keeps the text after the last dot. a.b.Outer$Inner gives Outer$Inner, and a name with no dot
     * (or null) is returned unchanged.
     */
    private String shortifyClassname(String classname) {
        String toReturn = classname;
        int lastDot = classname == null ? -1 : classname.lastIndexOf(".");
        if (lastDot != -1) {
            toReturn = classname.substring(lastDot+1);
        }
        return toReturn;
    }
}
