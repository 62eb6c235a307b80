package de.dfki.catwiesel.index.datafilter;

import de.dfki.catwiesel.index.AllTypesMultiValueMap;
import de.dfki.inquisition.collections.MultiValueConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * this is a dummy filter which simply returns the data as is.
 */
public class DummyDataFilter implements DataFilter
{

    /**
     * @param config configuration regarding this filter
     */
    public DummyDataFilter( MultiValueConfiguration config )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    public List< AllTypesMultiValueMap > apply( AllTypesMultiValueMap in_documentInfo )
    {
        // A new one-element list holding the same map object, so the chain passes the document on
        // unchanged.
        List< AllTypesMultiValueMap > toReturn = new LinkedList< AllTypesMultiValueMap >();
        toReturn.add( in_documentInfo );
        return toReturn;
    }

}
