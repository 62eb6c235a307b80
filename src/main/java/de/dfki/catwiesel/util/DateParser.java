package de.dfki.catwiesel.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Parses the date strings found in imported data: ISO-8601 / xsd:dateTime with a zone
 * (2008-01-02T10:11:12Z, 2008-01-02T10:11:12+01:00), without a zone (local time), and xsd:date
 * (2008-01-02, the start of that day in local time).
 */
public class DateParser {

	private static Logger m_logger = Logger.getLogger(DateParser.class.getName());

	/**
	 * @param dateString the string to parse
	 * @return the date, or null if the string is no date of a known form
	 */
	public static Date parseDateString(String dateString) {
		if (dateString == null) {
			return null;
		}
		String trimmed = dateString.trim();
		try {
			return Date.from(OffsetDateTime.parse(trimmed).toInstant());
		} catch (DateTimeParseException e) {
			// not a date and time with zone, try the next form
		}
		try {
			return Date.from(LocalDateTime.parse(trimmed).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			// not a local date and time, try the next form
		}
		try {
			return Date.from(LocalDate.parse(trimmed).atStartOfDay(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			m_logger.fine("Could not parse date string '" + dateString + "'");
			return null;
		}
	}
}
