/*
 * Enriches an attribute map in place with derived date and time subdivision values so that a date
 * can be matched at any granularity, from decade down to minute. apply walks a snapshot of the
 * map's attributes and sends significant-time strings to addInternalTimeAttributes and Date values
 * to addInternalDateAttributes. The one-argument helper variants write fixed internal attribute
 * URIs, while the origin variants ask AttributeURIs.getTimeSubdivision for URIs specific to the
 * source attribute. Each helper builds one growing string, so every subdivision value is a prefix
 * of the next finer one.
 */
package de.dfki.catwiesel.index.lucene.util;

import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.datafilter.DataFilter;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

/**
 * filter that adds a set of attributes, derived from the considered internal date stamp.
 * 
 */
public class InternalDateAttributesCreator implements DataFilter {
    /**
     * constructor. No config parameters at this time
     */
    public InternalDateAttributesCreator(
        final MultiValueConfiguration config) {
        super();
    }

    /**
     * adds the internal date and time subdivision attributes for the significant date and time values
     * 
     * @see de.dfki.catwiesel.index.datafilter.DataFilter#apply(de.dfki.catwiesel.index.AllTypesMultiValueMap)
     */
    @Override
    public List<AllTypesMultiValueMap> apply(
        final AllTypesMultiValueMap data) {
        // The result always holds just the input map, because all derived attributes are added to
        // that same map rather than to a new one.
        final List<AllTypesMultiValueMap> toReturn = new LinkedList<AllTypesMultiValueMap>();
        toReturn.add(data);

        // The loop runs over a copy, so attributes added by the helpers during iteration are
        // neither visited nor able to disturb the iteration.
        final Set<URI> attributes = new HashSet<URI>(data.getAttributes());

        for (final URI attributeUri : attributes) {
            final Set<Object> values = data.get("text", attributeUri);

            for (final Object value : values) {
                if (attributeUri.equals(AttributeURIs.DYNAQ_SIGNIFICANT_TIME)) {
                    // Significant-time values are cast to String, so any other value type under
                    // this attribute fails with a ClassCastException.
                    addInternalTimeAttributes(data, (String) value);
                } else if (value instanceof Date) {
                    if (attributeUri.equals(AttributeURIs.DYNAQ_SIGNIFICANT_DATE)) {
                        // Only the significant-date attribute gets the fixed internal date
                        // subdivisions; other Date attributes fall through to the pen-annotation
                        // check alone.
                        addInternalDateAttributes(data, (Date) value);
                    }
                    // Called for every Date value whatever its attribute, but only the one
                    // attribute compared below produces output.
                    addInternalPeekDateAttributes(attributeUri, data, (Date) value);
                }
            }
        }

        return toReturn;
    }


    // special case: adds the subdivision attributes only for the pen annotation modification time
    @Deprecated
    private void addInternalPeekDateAttributes(
        final URI attributeUri,
        final AllTypesMultiValueMap map,
        final Date date) {
        final URI ofInterest = new URIImpl("http://www.dfki.de/peek/penannotation#annotationModifiedTime");
        if (attributeUri.equals(ofInterest)) {
            // Passing the attribute itself as origin gives subdivision URIs derived from it, not
            // the fixed internal significant-date URIs.
            addInternalDateAttributes(ofInterest, map, date);
        }
    }

    /**
     * annotate the original data with internal date time information.
     * 
     * @param map
     * @param date
     */
    public static void addInternalDateAttributes(
        final AllTypesMultiValueMap map,
        final Date date) {
        // The calendar uses the default time zone, so the hour and day derived from the same Date
        // depend on the machine's zone setting.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        final int decade = calendar.get(Calendar.YEAR) / 10;
        final int yearOfDecade = calendar.get(Calendar.YEAR) % 10;
        final int month = calendar.get(Calendar.MONTH) + 1;
        // Days 30 and 31 would form a fourth third, so they are folded into third 2, which then
        // covers days 20 to 31.
        int thirdOfMonth = calendar.get(Calendar.DAY_OF_MONTH) / 10;
        if (thirdOfMonth == 3) {
            thirdOfMonth = 2;
        }
        // dayOfThird is 1 to 9 in third 0, 0 to 9 in third 1 and 0 to 11 in third 2, so it fits
        // two digits after padding.
        final int dayOfThird = calendar.get(Calendar.DAY_OF_MONTH) - 10 * thirdOfMonth;

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int quarterOfHour = calendar.get(Calendar.MINUTE) / 15;
        final int minuteOfQuarter = calendar.get(Calendar.MINUTE) % 15;

        // For 2009-03-31 14:47 the prefixes are 200, 2009, 200903, 2009032, 200903211,
        // 20090321114, 200903211143 and 20090321114302, one per attribute below.
        final StringBuilder dateString = new StringBuilder();

        dateString.append(decade);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_DECADE, dateString.toString());

        dateString.append(yearOfDecade);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_YEAR_OF_DECADE, dateString.toString());

        // Zero-padding keeps every field at a fixed width (month, day of third, hour and minute of
        // quarter at two digits, the others at one), so a prefix at a coarser level never collides
        // with a different finer value.
        if (month < 10) {
            dateString.append(0);
        }
        dateString.append(month);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_MONTH, dateString.toString());

        dateString.append(thirdOfMonth);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_THIRD_OF_MONTH, dateString.toString());

        if (dayOfThird < 10) {
            dateString.append(0);
        }
        dateString.append(dayOfThird);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_DAY_OF_THIRD, dateString.toString());

        if (hour < 10) {
            dateString.append(0);
        }
        dateString.append(hour);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_HOUR, dateString.toString());

        dateString.append(quarterOfHour);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_QUARTER_OF_HOUR, dateString.toString());

        if (minuteOfQuarter < 10) {
            dateString.append(0);
        }
        dateString.append(minuteOfQuarter);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_DATE_MINUTE_OF_QUARTER, dateString.toString());
    }


    /**
     * annotate the original data with internal time information.
     * 
     * @param map
     * @param timeValue time string starting with two digits hour and two digits minute
     */
    public static void addInternalTimeAttributes(
        final AllTypesMultiValueMap map,
        final String timeValue) {

        // Only the first four characters are read; a shorter string throws
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        final int hour = Integer.parseInt(timeValue.substring(0, 2));
        final int minute = Integer.parseInt(timeValue.substring(2, 4));
        final int quarterOfHour = minute / 15;
        final int minuteOfQuarter = minute % 15;

        final StringBuilder timeString = new StringBuilder();
        // parseInt drops the leading zero of values like "09", so it is put back to keep the hour
        // two digits wide.
        if (hour < 10) {
            timeString.append(0);
        }
        timeString.append(hour);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_TIME_HOUR, timeString.toString());

        // For "0930" the values become 09, then 092 with quarter 2, then 09200 with minute of
        // quarter 0.
        timeString.append(quarterOfHour);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_TIME_QUARTER_OF_HOUR, timeString.toString());

        if (minuteOfQuarter < 10) {
            timeString.append(0);
        }
        timeString.append(minuteOfQuarter);
        map.add(AttributeURIs.INTERNAL_DYNAQ_SIGNIFICANT_TIME_MINUTE_OF_QUARTER, timeString.toString());
    }


    /**
     * annotate the original data with internal date time information.
     * 
     * @param origin
     * @param map
     * @param date
     */
    public static void addInternalDateAttributes(
        final URI origin,
        final AllTypesMultiValueMap map,
        final Date date) {
        // Same computation as the two-argument overload, so a change to the derivation must be
        // made in both methods to keep the values consistent.
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        final int decade = calendar.get(Calendar.YEAR) / 10;
        final int yearOfDecade = calendar.get(Calendar.YEAR) % 10;
        final int month = calendar.get(Calendar.MONTH) + 1;
        int thirdOfMonth = calendar.get(Calendar.DAY_OF_MONTH) / 10;
        if (thirdOfMonth == 3) {
            thirdOfMonth = 2;
        }
        final int dayOfThird = calendar.get(Calendar.DAY_OF_MONTH) - 10 * thirdOfMonth;

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int quarterOfHour = calendar.get(Calendar.MINUTE) / 15;
        final int minuteOfQuarter = calendar.get(Calendar.MINUTE) % 15;

        final StringBuilder dateString = new StringBuilder();

        dateString.append(decade);
        // Attribute URIs come from the origin attribute, so subdivisions of different source dates
        // are stored under separate attributes.
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.decade, origin), dateString.toString());

        dateString.append(yearOfDecade);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.year_of_decade, origin), dateString
            .toString());

        if (month < 10) {
            dateString.append(0);
        }
        dateString.append(month);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.month, origin), dateString.toString());

        dateString.append(thirdOfMonth);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.third_of_month, origin), dateString
            .toString());

        if (dayOfThird < 10) {
            dateString.append(0);
        }
        dateString.append(dayOfThird);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.day_of_third, origin), dateString
            .toString());

        if (hour < 10) {
            dateString.append(0);
        }
        dateString.append(hour);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.hour, origin), dateString.toString());

        dateString.append(quarterOfHour);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.quarter_of_hour, origin), dateString
            .toString());

        if (minuteOfQuarter < 10) {
            dateString.append(0);
        }
        dateString.append(minuteOfQuarter);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.minute_of_quarter, origin), dateString
            .toString());
    }


    /**
     * annotate the original data with internal time information.
     * 
     * @param origin
     * @param map
     * @param timeValue time string starting with two digits hour and two digits minute
     */
    public static void addInternalTimeAttributes(
        final URI origin,
        final AllTypesMultiValueMap map,
        final String timeValue) {

        // Same parsing and preconditions as the two-argument time overload, with attribute URIs
        // derived from origin instead of fixed internal ones.
        final int hour = Integer.parseInt(timeValue.substring(0, 2));
        final int minute = Integer.parseInt(timeValue.substring(2, 4));
        final int quarterOfHour = minute / 15;
        final int minuteOfQuarter = minute % 15;

        final StringBuilder timeString = new StringBuilder();
        if (hour < 10) {
            timeString.append(0);
        }
        timeString.append(hour);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.hour, origin), timeString.toString());

        timeString.append(quarterOfHour);
        map.add(
            AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.quarter_of_hour, origin),
            timeString.toString());

        if (minuteOfQuarter < 10) {
            timeString.append(0);
        }
        timeString.append(minuteOfQuarter);
        map.add(AttributeURIs.getTimeSubdivision(AttributeURIs.Subdivision.minute_of_quarter, origin), timeString
            .toString());
    }
}
