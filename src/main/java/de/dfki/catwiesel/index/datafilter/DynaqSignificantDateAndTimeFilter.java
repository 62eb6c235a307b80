/*
 * Adds a significant date and an hour-minute time string to a document attribute map, in place,
 * choosing the source attribute through MetaData.getMostSignificantDynaqDate. The returned list
 * holds the same map instance, so the caller and later chain stages see the added values. Maps
 * with no such attribute, or whose entry type includes "category", pass through unchanged. A
 * creation date must be a single value, while other attributes contribute their newest value. A
 * non-Date value, or a missing value, raises IndexManagerException.
 */
package de.dfki.catwiesel.index.datafilter;

import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.catwiesel.index.IndexManagerException;
import de.dfki.catwiesel.util.MetaData;
import de.dfki.catwiesel.vocabulary.AttributeURIs;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.ontoware.rdf2go.model.node.URI;

public class DynaqSignificantDateAndTimeFilter implements DataFilter
{
    /**
     * @param config configuration regarding this filter
     */
    public DynaqSignificantDateAndTimeFilter( MultiValueConfiguration config )
    {
        //currently not needed
    }

    /**
     * {@inheritDoc}
     */
    public List< AllTypesMultiValueMap > apply( AllTypesMultiValueMap in_documentInfo )
    {
        List< AllTypesMultiValueMap > toReturn = new LinkedList< AllTypesMultiValueMap >();
        // The list holds the input object itself, and the add calls below change that object after
        // it has been placed here.
        toReturn.add( in_documentInfo );

        // first step: identify most significant date
        URI mostSignificantDynaqDateAttribute = MetaData.getMostSignificantDynaqDate( in_documentInfo );
        // With no significant date attribute there is nothing to derive, so the map is passed on
        // unchanged.
        if ( mostSignificantDynaqDateAttribute == null )
        {
            return toReturn;
        }

        //ignore categories for the moment
        if ( in_documentInfo.get( "text", AttributeURIs.ENTRY_TYPE ).contains( "category" ) )
        {
            return toReturn;
        }

        // then : get the values
        Set< Object > dateCandidates = in_documentInfo.get( "text", mostSignificantDynaqDateAttribute );

        // the creation date must be unique, for other attributes the newest date is taken
        if ( mostSignificantDynaqDateAttribute.equals( AttributeURIs.CREATION_DATE ) )
        {
            // The set must hold exactly one value, so both an empty set and several values fail
            // here.
            if ( dateCandidates.size() != 1 )
            {
                throw new IndexManagerException( "Found more than one creation date in given data" );
            }

            final Object dateCandidate = dateCandidates.iterator().next();
            if ( ! ( dateCandidate instanceof Date ) )
            {
                throw new IndexManagerException(
                        "Values for " + mostSignificantDynaqDateAttribute + " are not an instance of class Date" );
            }
            final Date theDate = (Date) dateCandidate;
            in_documentInfo.add( AttributeURIs.DYNAQ_SIGNIFICANT_DATE, theDate );
            // The "HHmm" pattern gives four digits, for example 9:05 becomes "0905". The formatter
            // has no time zone set, so it uses the JVM default.
            in_documentInfo.add( AttributeURIs.DYNAQ_SIGNIFICANT_TIME, new SimpleDateFormat("HHmm").format( theDate ) );
        }
        else
        {
            // Starts empty so that the first value always becomes the current candidate.
            Date foundDate = null;
            for ( Object object : dateCandidates )
            {
                if ( ! ( object instanceof Date ) )
                {
                    throw new IndexManagerException(
                            "Values for " + mostSignificantDynaqDateAttribute + " are not an instance of class Date" );
                }
                final Date currentDate = (Date) object;
                if ( foundDate == null )
                {
                    foundDate = currentDate;
                }
                else
                {
                    // Only a strictly later date replaces the candidate. Of two dates the later
                    // one wins, and an equal date keeps the value seen first.
                    if ( currentDate.compareTo( foundDate ) > 0 )
                    {
                        // found newer date
                        foundDate = currentDate;
                    }
                }
            }

            // Reached only when the value set was empty, since any non-Date value has already
            // thrown inside the loop.
            if ( foundDate == null )
            {
                throw new IndexManagerException(
                        "Could not find a valid date attribute in " + mostSignificantDynaqDateAttribute );
            }

            // then : add the values
            in_documentInfo.add( AttributeURIs.DYNAQ_SIGNIFICANT_DATE, foundDate );
            in_documentInfo.add( AttributeURIs.DYNAQ_SIGNIFICANT_TIME, new SimpleDateFormat("HHmm").format( foundDate ) );
        }

        return toReturn;
    }

}
